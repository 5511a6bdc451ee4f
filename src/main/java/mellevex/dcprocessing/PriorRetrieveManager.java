package mellevex.dcprocessing;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.util.RepositoryHandler;

import java.util.Map;

/** Finds out which prior studies must be retrieved. */
public class PriorRetrieveManager
{
    public static SinglePriorRetrieveManager createSingleRetrieveManager( IMSession session, String study )
    {
        return new SinglePriorRetrieveManager( study );
    }

    /** For the priors of one study. */
    public static class SinglePriorRetrieveManager
    {
        private final String m_study;

        SinglePriorRetrieveManager( String study )
        {
            m_study = study;
        }

        /** Marks the priors that are not in the DATA repository; returns a message when that cannot be found out. */
        public String process( RelevantResult rr, IMSession session )
        {
            if ( rr == null )
            {
                return "the prior studies of " + m_study + " could not be read";
            }
            for ( Map<String, String> prior : rr.m_priors )
            {
                int status = RepositoryHandler.checkResourceStatus( RepositoryHandler.DATA, prior.get( "SSUI" ) );
                if ( status == 4 )
                {
                    rr.m_toRetrieve.add( prior.get( "SSUI" ) );
                }
                else if ( status != 0 )
                {
                    return "the DATA repository cannot be read (status " + status + ")";
                }
            }
            return null;
        }
    }
}
