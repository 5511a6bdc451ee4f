/*
 * Base class for the action tests. Before each test it points every folder setting at a fresh
 * temporary folder, empties the database tables, adds the users alice and bob, and sends standard
 * error into a buffer so log lines can be checked. Helpers write and read files in that folder,
 * run SQL, set an action's user and list, print an action's page and read an action's saved
 * properties.
 */
package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Points the settings at a new folder, empties the tables and collects the page and the log. */
public abstract class CourierTestBase
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File root;
    protected final StringWriter page = new StringWriter();
    protected final ByteArrayOutputStream log = new ByteArrayOutputStream();
    protected IMSession session;
    /**
     * The real standard error is captured at construction so that restoreErr can put it back after
     * each test.
     */
    private final PrintStream m_err = System.err;

    @Before
    public void setUpCourier() throws Exception
    {
        root = tmp.getRoot();
        // Each setting is a system property naming a subfolder of the temporary root, so files
        // found through these settings are kept apart between tests.
        for ( String key : new String[] { "USERS_DATA", "CONF", "CASES_HOME", "DATA", "ARCHIVE", "DEVICES", "FRAMES", "STORESTATE", "LOGDIR" } )
        {
            System.setProperty( key, new File( root, key ).getPath() );
            new File( root, key ).mkdir();
        }
        System.setProperty( "DBONLY", "false" );
        // The stub script is read from a path relative to the working directory, so tests must run
        // from the project root.
        Files.copy( Path.of( "stubs/printrep.sh" ), root.toPath().resolve( "CASES_HOME/printrep.sh" ) );
        // Tables are emptied rather than recreated, so rows left by earlier tests in the same
        // database do not carry over.
        for ( String table : new String[] { "Dcstudy", "Dcobject", "Dcaccess", "Dctarget", "Dcdevserv", "Dcreferrer", "Dcreference" } )
        {
            sql( "DELETE FROM " + table );
        }
        // alice's row holds CF where bob's holds an empty string; DcActionTest relies on bob
        // lacking right F.
        sql( "INSERT INTO Dcaccess VALUES ('alice','Doe^Alice','alice@example.org','CF','radiology'),('bob','Roe^Bob',NULL,'','radiology')" );
        session = new IMSession( "alice", new PrintWriter( page, true ), "S" );
        // Redirected last, so output from setup still reaches the console; Helper's Syslog prints
        // to System.err at each call, so its lines land in log.
        System.setErr( new PrintStream( log, true ) );
    }

    @After
    public void restoreErr()
    {
        System.setErr( m_err );
    }

    protected static void sql( String... statements ) throws SQLException
    {
        try ( Statement st = IMEnv.getDB().createStatement() )
        {
            for ( String s : statements )
            {
                // Statements run in order on one Statement; the first failure stops the rest and
                // propagates.
                st.executeUpdate( s );
            }
        }
    }

    protected File file( String path, String content ) throws IOException
    {
        File f = new File( root, path );
        // Parent folders are created, so a test can name a nested path such as
        // USERS_DATA/alice/filters/new.copy directly.
        f.getParentFile().mkdirs();
        Files.writeString( f.toPath(), content );
        return f;
    }

    protected String read( String path ) throws IOException
    {
        return Files.readString( root.toPath().resolve( path ) );
    }

    protected boolean exists( String path )
    {
        return Files.exists( root.toPath().resolve( path ) );
    }

    protected static <A extends DcAction> A action( A action, String user, String list )
    {
        // Sets the user and list fields directly, so a test can call an action without going
        // through main.
        action.m_user = user;
        action.m_list = list;
        return action;
    }

    /** Prints the action's page as the page's GET does, or, given form fields as name, value..., its POST. */
    protected String page( DcAction action, String... fields ) throws IOException
    {
        Map<String, String[]> params = new HashMap<String, String[]>();
        // Fields come as name and value pairs, and a repeated name collects several values, so (a,
        // 1, a, 2) gives a -> [1, 2]. An odd count throws ArrayIndexOutOfBoundsException.
        for ( int i = 0; i < fields.length; i += 2 )
        {
            String[] old = params.getOrDefault( fields[ i ], new String[ 0 ] );
            String[] values = java.util.Arrays.copyOf( old, old.length + 1 );
            values[ old.length ] = fields[ i + 1 ];
            params.put( fields[ i ], values );
        }
        // With no fields, the parameters are null, which stands for the GET. page collects all
        // output, so the text returned includes earlier pages of the same test.
        action.printPage( session, fields.length == 0 ? null : params );
        return page.toString();
    }

    protected static Properties saved( DcAction action ) throws IOException
    {
        Properties p = new Properties();
        // The saved properties are in the study file name followed by .prop.
        try ( FileReader in = new FileReader( action.getStudyFileName() + ".prop" ) )
        {
            p.load( in );
        }
        return p;
    }
}
