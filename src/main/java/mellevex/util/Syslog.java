/*
 * Writes each log line to standard error as facility, name, bracketed level and message, with no
 * filtering by level.
 */
package mellevex.util;

/** Writes log lines, "facility name[level]: message", to stderr. */
public class Syslog
{
    private final String m_name;
    private final String m_facility;

    public Syslog( String name, int options, String facility )
    {
        m_name = name;
        m_facility = facility;
    }

    public void syslog( int level, String msg )
    {
        // System.err is read at each call, so a redirected stream receives these lines.
        System.err.println( m_facility + " " + m_name + "[" + level + "]: " + msg );
    }
}
