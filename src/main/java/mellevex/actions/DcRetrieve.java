package mellevex.actions;

import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.IMScriptContext;

import java.io.IOException;

/**
 * Handles the digital courier action "Retrieve", i.e. retrieves
 * the prior studies of a new study.
 *
 */

public class DcRetrieve extends DcAction
{
    public DcRetrieve()
    {
    }

    /** Returns action extension. */
    public String getExtension()
    {
        return "ret";
    }

    /** Returns action name. */
    public String getName()
    {
        return "Retrieve";
    }

    /** Returns the FID for this operation. */
    public String getFID()
    {
        return "ARET";
    }

    /** Retrieves the prior studies of the given study. */
    public DcAction.RunResult runAction1(IMSession s, String styiuid)
            throws java.io.IOException
    {
        m_infolog.syslog (6, "running " + getName ()
                          + " for " + m_user
                          + "'s \"" + m_list
                          + "\" list with new study: "
                          + styiuid );

        // Priors are chosen by getPriorResultForAutoRetrieve. The result info goes to the session
        // output, and the result is returned so the caller sees its status.
        DcAction.RunResult result = PriorToolbox.doRetrieve( s,
                                                 new IMScriptContext(), 
                                                 styiuid,
                                                 PriorToolbox.getPriorResultForAutoRetrieve( s, styiuid ) );
        s.out.println( result.getInfo() );
        return result;
    }
}
