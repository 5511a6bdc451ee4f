package mellevex.imsession;

import java.io.PrintWriter;

/**
 * A user's session: out is the page's response, or stdout for a background session given null.
 * The registration id names the user whose layouts are used; it starts as the session's user.
 */
public class IMSession
{
    public PrintWriter out;
    public String http_server = "localhost";
    public final String user;
    private String m_regID;

    public IMSession( String user, PrintWriter out, String mode )
    {
        this.user = user;
        this.out = ( out != null ) ? out : new PrintWriter( System.out, true );
        m_regID = user;
    }

    public String getRegID()
    {
        return m_regID;
    }

    public void setRegID( String regID )
    {
        m_regID = regID;
    }
}
