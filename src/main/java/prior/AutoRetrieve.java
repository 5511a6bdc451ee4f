/*
 * Runs as a task script that fetches prior studies for the study given by the -s option.
 * runCommand first rejects obsolete studies and waits until PriorToolbox reports the study as
 * ready. When the study is not yet in the database, it checks the stored study state and the
 * repository. It then opens a session and collects up to two relevant priors, which a
 * single-retrieve manager processes and PriorToolbox.doRetrieve fetches; the integer value of that
 * result is returned. Tasks for one study share a duplicate key, and cleanup drops the study's
 * STUDYDB reference held under the autoretrieve name.
 */
package prior;

import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.PriorToolbox;
import mellevex.tables.TableParams;
import mellevex.taskd.Collapsible;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskDuplicate;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * AutoRetrieve retrieves the relevant prior studies of a given study,
 * after checking that the study is available for auto retrieve.
 *
 */
public class AutoRetrieve extends IMScript implements Collapsible
{
    /**
     * Sets the child IDs for QueryRetrieve dependencies.
     *
     * @param context script context
     */
    static void setChildIDs(IMScriptContext context)
    {
        // Registers numeric IDs for three child operation kinds in the context; runCommand calls
        // this after its argument and obsolescence checks and before examining the study status.
        context.setChildID("ARCHIVE_GET_STUDY", 3);
        context.setChildID("QR_RETRIEVE", 1);
        context.setChildID("FORWARD_OBJECT", 2);
    }

    /**
     * Reads command line arguments from the command line.
     * The property "study" will be set.
     */
    protected boolean parseArguments(String[] arguments, Properties properties)
    {
        // Only -s with an argument is accepted; any other option or a GetOpt error makes the
        // result false, though a study seen before that is still stored. Null arguments return
        // false at once.
        boolean res = true;
        if (arguments == null)
        {
            return false;
        }
        try
        {
            String curOpt = null;
            GetOpt go = new GetOpt(arguments, "s:");
            while (null != (curOpt = go.getNextOption()))
            {
                if ("s".equals(curOpt))
                {
                    properties.setProperty("study", go.getArgument());
                }
                else
                {
                    res = false;
                }
            }
            if (0 != go.getError())
            {
                res = false;
            }
        }
        catch (Throwable t)
        {
            // Any throwable during parsing, errors included, becomes a failed parse instead of
            // propagating.
            res = false;
        }
        return res;
    }

    /**
     * Run the operation for the given properties, using the supplied
     * context. See <code>StepDaemon</code> for possible return values.
     */
    protected int runCommand(Properties properties, int forcedCount,
                             IMScriptContext context)
    {
        // Return codes here: -1 for a missing study, 0 when nothing more is to be done, 1 when the
        // study cannot be handled yet or a check fails, otherwise the retrieve result.
        String study = properties.getProperty("study");
        if (study == null)
        {
            Helper.ERRORLOG("AutoRetrieve", "Missing Argument");
            // Fatal argument error
            return -1;
        }
        // An obsolete study ends the task with 0, the same code as a completed run.
        if (ObsolescenceInfo.isStudyObsolete(study))
        {
            Helper.ERRORLOG("AutoRetrieve", "The study " + study + " is nuked/obsolete");
            return 0;
        }

        setChildIDs(context); // associate children

        try
        {
            // make sure the input manager has inserted the record into the database
            PriorToolbox.AutoRetrieveStatus rStat = PriorToolbox.checkStudyStatus(study);
            // A study not enabled for auto retrieve ends with 0; any status other than the two
            // checked here falls through to the retrieval below.
            if (rStat == PriorToolbox.AutoRetrieveStatus.NO_AUTORETRIEVE)
            {
                return 0;
            }
            if (rStat == PriorToolbox.AutoRetrieveStatus.NOT_IN_DB)
            {
                StoreState ss = new StoreState(study);
                // If the stored state cannot be loaded, a repository status of 4, logged as not
                // found, ends the task with 0; any other status returns 1.
                if (!ss.load())
                {
                    int stat = RepositoryHandler.checkResourceStatus(RepositoryHandler.DATA, study);
                    if (stat == 4)
                    {
                        Helper.INFOLOG("AutoRetrieve: The study " + study + " was not found in the repository, assuming the study has been deleted from the server");
                        return 0;
                    }
                    return 1;
                }
                String processMode = ss.getAttribute("ProcessMode");
                    // check for deleted studies
                if ("Deleted".equals(processMode))
                {
                    Helper.ERRORLOG("AutoRetrieve", "The study " + study + " is deleted from the server");
                    return 0;
                }
                // A state that loads and is not Deleted still returns 1, because the study is not
                // yet in the database.
                return 1;
            }
        }
        catch (Exception e)
        {
            Helper.ERRORLOG("AutoRetrieve", "An error occured while checking study " + study + " for auto retrieve " +
                "[" + Helper.throwable2String(e) + "]");
            // Any exception from the status checks is logged with its trace and also returns 1.
            return 1;
        }

        // Two is passed as the prior limit to getPriorResult, together with the NIMG and SSUI
        // column names.
        int maxPriors = 2;
        // The session is opened under the autoretriever name and feeds the table parameters, the
        // retrieve manager and the prior lookup.
        IMSession session = new IMSession("autoretriever", null, "S");
        TableParams tableparams = PriorToolbox.createTableParams(session);
        PriorRetrieveManager.SinglePriorRetrieveManager prManager = PriorRetrieveManager.createSingleRetrieveManager(session, study);
        RelevantResult rr = PriorToolbox.getPriorResult(session, study, tableparams, maxPriors,
            new String[] {"NIMG", "SSUI"}, false);
        // A non-null message from process means collecting priors failed; the task returns 1
        // without retrieving anything.
        String message = prManager.process(rr, session);
        if (message != null)
        {
            Helper.ERRORLOG("AutoRetrieve", "An error occured while collecting prior studies for " + study + " (" + message + ")");
            return 1;
        }
        // The same RelevantResult already given to the manager is retrieved, and its RunResult is
        // turned into the integer return code.
        return PriorToolbox.doRetrieve(session, context, study, rr).getIntVal();
    }

    /** Implements <code>Collapsible</code> */
    public TaskDuplicate getDuplicateID(Properties properties)
    {
        String study = properties.getProperty("study");
        // Every task for one study gets the key AutoRetrieve_ plus the study with 0, so tasks for
        // the same study share it; a missing study yields AutoRetrieve_null.
        return new TaskDuplicate("AutoRetrieve_" + study, 0);
    }

    /** Implements <code>Collapsible</code> Removes global studydb references */
    protected void cleanup(Properties properties)
    {
        String study = properties.getProperty("study");
        if (study != null)
        {
            // The reference is removed under the owner tag autoretrieve; with no study, nothing is
            // released.
            ReferenceCounter.removeReference("STUDYDB", study, "autoretrieve");
        }
    }

    /** Implements <code>IMScript</code> */
    protected String getDisplayName(Properties properties)
    {
        return "Auto-retrieving prior studies";
    }

    /** Implements <code>IMScript</code> */
    protected String getProperty(String propertyname, Properties properties)
    {
        String study = properties.getProperty("study");
        // Only 1PST is answered here, with the study UID; for any other name, or when the study is
        // missing, the superclass answers.
        if ("1PST".equals(propertyname))
        {
            if (study != null)
            {
                return study;
            }
        }
        return super.getProperty(propertyname, properties);
    }

    /** Implements <code>Collapsible</code> */
    protected List<String> getResources(Properties properties)
    {
        List<String> resources = new ArrayList<String>(1);
        // Lists System.NET and System.CPU as the task's resources, the same for every study.
        resources.add("System.NET");
        resources.add("System.CPU");
        return resources;
    }

    /** Implements <code>Collapsible</code> */
    protected String toPrintString(Properties properties)
    {
        String study = properties.getProperty("study");
        // A missing study prints as null.
        return "Autoretrieving prior studies for " + study;
    }

}
