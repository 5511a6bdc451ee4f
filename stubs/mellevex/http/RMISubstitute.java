/* Stand-in for the calls to the other servers of a multi-server site: this machine is the only server. */
package mellevex.http;

import mellevex.imsession.IMSession;

public class RMISubstitute
{
    /** The servers a call goes to: this one. */
    public static String[] getContext( IMSession session )
    {
        return new String[] { session.http_server };
    }
}
