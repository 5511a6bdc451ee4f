package mellevex.util;

/**
 * Reads options in the manner of getopt(3): optString lists the option letters, a letter followed by
 * ':' takes an argument. Reading stops at the first argument that is no option, or after "--".
 */
public class GetOpt
{
    private final String[] m_args;
    private final String m_optString;
    private int m_index;
    private String m_argument;
    private int m_error;

    public GetOpt( String[] args, String optString )
    {
        m_args = args;
        m_optString = optString;
    }

    /** Returns the next option letter, "?" for an unknown option or a missing argument, null at the end. */
    public String getNextOption()
    {
        m_argument = null;
        if ( m_index >= m_args.length || !m_args[ m_index ].startsWith( "-" ) || m_args[ m_index ].length() < 2 )
        {
            return null;
        }
        String arg = m_args[ m_index++ ];
        if ( "--".equals( arg ) )
        {
            return null;
        }
        String opt = arg.substring( 1, 2 );
        int idx = m_optString.indexOf( opt );
        if ( opt.equals( ":" ) || idx < 0 )
        {
            m_error++;
            return "?";
        }
        if ( m_optString.startsWith( ":", idx + 1 ) )
        {
            if ( arg.length() > 2 )
            {
                m_argument = arg.substring( 2 );
            }
            else if ( m_index < m_args.length )
            {
                m_argument = m_args[ m_index++ ];
            }
            else
            {
                m_error++;
                return "?";
            }
        }
        return opt;
    }

    public String getArgument()
    {
        return m_argument;
    }

    public int getError()
    {
        return m_error;
    }
}
