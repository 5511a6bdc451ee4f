/* Stand-in for the forward call that runs on the server holding a study: this machine is the only server. */
package com.erad.rmisubstitute.call.studybatch;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.exception.IMException;

import java.util.List;

public class StudyForwarderExecutable
{
    private final String[] m_devices;
    private final String m_user;
    private final boolean m_sendUpdates;
    private final boolean m_reportOnly;

    public StudyForwarderExecutable( String[] devices, String user, boolean sendUpdates, boolean reportOnly )
    {
        m_devices = devices;
        m_user = user;
        m_sendUpdates = sendUpdates;
        m_reportOnly = reportOnly;
    }

    /** Forwards the study to each device; throws when one fails. */
    public void execute( String study ) throws IMException
    {
        for ( String device : m_devices )
        {
            if ( !StudyForwarder.forwardStudy( null, study, device, m_user, m_sendUpdates, m_reportOnly ? List.of( "report" ) : null ) )
            {
                throw new IMException( "forwarding " + study + " to " + device + " failed" );
            }
        }
    }
}
