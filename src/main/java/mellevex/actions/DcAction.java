package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Base of the digital courier actions. An action is set up for a user's (or group's, id #group) study
 * list; the settings and the list's pending new studies are kept in USERS_DATA/USER/filters.
 * main is the courier: USER LIST STUDYUID...
 */
public abstract class DcAction
{
    /** The actions, for the settings page and the courier. */
    public static final List<Supplier<DcAction>> ACTIONS = List.of( DcCopy::new, DcRetrieve::new, DcCompress::new,
        DcForward::new, DcPrintRep::new, DcFaxRep::new, DcNotify::new );

    /** Studies handed to runActions at once by actions that support chunks. */
    private static final int CHUNKSIZE = 20;

    /** A study's result: OK and FAIL are done with, RETRY is run again; getInfo tells more. */
    public static final class RunResult
    {
        public static final RunResult OK = new RunResult( 0, "OK" );
        public static final RunResult RETRY = new RunResult( 1, "RETRY" );
        public static final RunResult FAIL = new RunResult( -1, "FAIL" );

        private final int m_val;
        private final String m_info;

        private RunResult( int val, String info )
        {
            m_val = val;
            m_info = info;
        }

        /** This result with the given info. */
        public RunResult withInfo( String info )
        {
            return new RunResult( m_val, info );
        }

        public int getIntVal()
        {
            return m_val;
        }

        public String getInfo()
        {
            return m_info;
        }
    }

    public enum InitStatus { OK, FAILED, SKIP }

    protected IMProperties m_prop = new IMProperties();
    protected String m_user;
    protected String m_list;
    protected boolean m_isGroupAction;
    protected Syslog m_infolog = new Syslog( "DcAction", 0, IMEnvBase.getEnv( "LOG_FACILITY" ) );

    public abstract String getExtension();

    public abstract String getName();

    public abstract String getFID();

    /** Prints the page's scripts: doSubmit submits the form, checkForAmount lets digits and editing keys through. */
    public void printScripts( IMSession session ) throws IOException
    {
        session.out.println( "<SCRIPT>" );
        session.out.println( "function doSubmit() { document.forms.operForm.submit(); }" );
        session.out.println( "function checkForAmount(event, name) { var k = event.keyCode;" );
        session.out.println( "return (k >= 48 && k <= 57) || (k >= 96 && k <= 105) || k == 8 || k == 9 || k == 46 || (k >= 35 && k <= 40); }" );
        session.out.println( "</SCRIPT>" );
    }

    /** Prints the rows of the settings form; an action without settings shows none. */
    public void printParamInput( IMSession session ) throws IOException
    {
    }

    /** Takes the settings from the submitted form into m_prop. */
    public void processParamInput( Map<String, String[]> params, IMSession session )
    {
    }

    /** Starts the user's settings empty. */
    public void initProp( String user )
    {
        m_prop = new IMProperties();
        m_user = user;
    }

    public InitStatus initRun() throws Exception
    {
        return InitStatus.OK;
    }

    public RunResult checkFailedOrRetryCondition( IMSession session, String study ) throws Exception
    {
        return RunResult.OK;
    }

    /** Runs the action for one study; actions that override runActions need not. */
    public RunResult runAction1( IMSession session, String study ) throws IOException
    {
        return RunResult.OK;
    }

    /** The rights, any of them, that a user needs for the action; null for none. */
    public String getReqRights()
    {
        return null;
    }

    protected boolean supportsChunks()
    {
        return true;
    }

    /** Runs the action for each study; returns those done with, and leaves in lst those to retry. */
    public StudyList runActions( IMSession session, StudyList lst )
    {
        StudyList done = new StudyList( false );
        StudyList retry = new StudyList( false );
        for ( Iterator<String> it = lst.getIterator(); it.hasNext(); )
        {
            String study = it.next();
            RunResult result;
            try
            {
                result = checkFailedOrRetryCondition( session, study );
                if ( result == RunResult.OK )
                {
                    result = runAction1( session, study );
                }
            }
            catch ( Exception e )
            {
                Helper.EXCEPTIONLOG( e );
                result = RunResult.RETRY;
            }
            ( ( result.getIntVal() == RunResult.RETRY.getIntVal() ) ? retry : done ).add( study );
        }
        lst.clear();
        lst.appendTo( retry );
        return done;
    }

    /** The file of the pending new studies of the user's list for this action; the settings are beside it. */
    public String getStudyFileName()
    {
        return IMEnvBase.getEnv( "USERS_DATA" ) + "/" + m_user + "/filters/" + m_list + "." + getExtension();
    }

    /** Sets the action up for a member of a group, with the member's own settings and studies. */
    public void setGroupList( String user, String list, String group )
    {
        m_user = user;
        m_list = list;
        m_isGroupAction = true;
    }

    /** Runs the action on the list's pending studies, if the user has the rights and initRun says OK; keeps those to retry. */
    public void checkAction( IMSession session ) throws Exception
    {
        loadProp();
        if ( getReqRights() != null && !IMAdminToolbox.hasRightForUser( m_user, getReqRights() ) )
        {
            m_infolog.syslog( 4, m_user + " has none of the rights " + getReqRights() + " for " + getName() );
            return;
        }
        InitStatus status = initRun();
        if ( status != InitStatus.OK )
        {
            m_infolog.syslog( 4, getName() + " for " + m_user + "'s \"" + m_list + "\" list not run: " + status );
            return;
        }
        StudyList left = new StudyList( true );
        Iterator<String> it = readStudies().getIterator();
        while ( it.hasNext() )
        {
            StudyList chunk = new StudyList( true );
            while ( it.hasNext() && ( !supportsChunks() || chunk.size() < CHUNKSIZE ) )
            {
                chunk.add( it.next() );
            }
            runActions( session, chunk );
            left.appendTo( chunk );
        }
        writeStudies( left );
        session.out.flush();
    }

    /** Returns the action with the given extension, set up for the user's list; null for none. */
    public static DcAction forExtension( String extension, String user, String list )
    {
        for ( Supplier<DcAction> s : ACTIONS )
        {
            DcAction action = s.get();
            if ( action.getExtension().equals( extension ) )
            {
                action.m_user = user;
                action.m_list = list;
                return action;
            }
        }
        return null;
    }

    /**
     * Prints the settings page with the saved settings. Given the parameters of the submitted form, it
     * first makes the settings anew from them and saves them.
     */
    public void printPage( IMSession session, Map<String, String[]> params ) throws IOException
    {
        loadProp();
        session.out.println( "<HTML><HEAD><TITLE>" + Helper.htmlEncode( getName() ) + "</TITLE>" );
        printScripts( session );
        session.out.println( "</HEAD><BODY><H3>" + Helper.htmlEncode( getName() + " for " + m_user + "'s " + m_list + " list" ) + "</H3>" );
        if ( params != null )
        {
            initProp( m_user );
            processParamInput( params, session );
            saveProp();
            session.out.println( "<P>Saved.</P>" );
        }
        session.out.println( "<FORM name=operForm method=post><TABLE>" );
        printParamInput( session );
        session.out.println( "</TABLE><INPUT type=button value=Save onclick=\"doSubmit()\"></FORM></BODY></HTML>" );
    }

    boolean hasProp()
    {
        return new File( getStudyFileName() + ".prop" ).exists();
    }

    void loadProp() throws IOException
    {
        initProp( m_user );
        if ( hasProp() )
        {
            try ( FileReader in = new FileReader( getStudyFileName() + ".prop" ) )
            {
                m_prop.load( in );
            }
        }
    }

    void saveProp() throws IOException
    {
        new File( getStudyFileName() ).getAbsoluteFile().getParentFile().mkdirs();
        try ( FileWriter out = new FileWriter( getStudyFileName() + ".prop" ) )
        {
            m_prop.store( out, getName() + " for " + m_user + "'s " + m_list + " list" );
        }
    }

    StudyList readStudies() throws IOException
    {
        StudyList studies = new StudyList( true );
        Path file = Path.of( getStudyFileName() );
        if ( Files.exists( file ) )
        {
            for ( String line : Files.readAllLines( file ) )
            {
                if ( !line.isBlank() )
                {
                    studies.add( line.trim() );
                }
            }
        }
        return studies;
    }

    void writeStudies( StudyList studies )
    {
        StringBuilder sb = new StringBuilder();
        for ( Iterator<String> it = studies.getIterator(); it.hasNext(); )
        {
            sb.append( it.next() ).append( '\n' );
        }
        Helper.writeTextFile( getStudyFileName(), sb.toString() );
    }

    /** The courier: adds the studies to the pending ones of each action set up for the user's list, and runs it. */
    public static void main( String[] args )
    {
        if ( args.length < 2 )
        {
            System.err.println( "usage: DcAction USER LIST STUDYUID..." );
            System.exit( 2 );
        }
        IMSession session = new IMSession( args[ 0 ], null, "S" );
        for ( Supplier<DcAction> s : ACTIONS )
        {
            DcAction action = s.get();
            action.m_user = args[ 0 ];
            action.m_list = args[ 1 ];
            if ( action.hasProp() )
            {
                try
                {
                    StudyList pending = action.readStudies();
                    for ( int i = 2; i < args.length; i++ )
                    {
                        pending.add( args[ i ] );
                    }
                    action.writeStudies( pending );
                    session.out.println( action.getName() + ": " + pending.size() + " pending studies" );
                    action.checkAction( session );
                    session.out.println( action.getName() + ": " + action.readStudies().size() + " studies left to retry" );
                }
                catch ( Exception e )
                {
                    session.out.println( action.getName() + " failed: " + e );
                    Helper.EXCEPTIONLOG( e );
                }
            }
        }
        session.out.flush();
    }
}
