/* Stand-in for the batch calls to the other servers of a multi-server site: runs the call on this machine. */
package mellevex.http.rmi;

import com.erad.rmisubstitute.call.studybatch.StudyForwarderExecutable;

public class BatchStudyCallerFacade
{
    public static void makeCallWithSession( String[] studies, StudyForwarderExecutable executable ) throws Exception
    {
        for ( String study : studies )
        {
            executable.execute( study );
        }
    }
}
