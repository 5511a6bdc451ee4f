package mellevex.actions;

import mellevex.util.LocalizedMessage;

/** A compression mode as the page shows it: with its display name, ordered by it. */
public class CompressModeRuntime implements Comparable<CompressModeRuntime>
{
    public final CompressMode m_enum;
    public final String m_dispName;

    public CompressModeRuntime( DcAction action, CompressMode mode )
    {
        m_enum = mode;
        m_dispName = LocalizedMessage.getSimpleMessage( "ACTIONS_COMPRESS_MODE_" + mode.name() );
    }

    public int compareTo( CompressModeRuntime other )
    {
        return m_dispName.compareTo( other.m_dispName );
    }
}
