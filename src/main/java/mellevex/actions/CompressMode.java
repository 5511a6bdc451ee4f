package mellevex.actions;

/** The compression modes; m_extension ends the names of the frame files. */
public enum CompressMode
{
    CW1( "cw1" ), CW2( "cw2" ), LOSSLESS( "lsl" );

    public final String m_extension;

    CompressMode( String extension )
    {
        m_extension = extension;
    }
}
