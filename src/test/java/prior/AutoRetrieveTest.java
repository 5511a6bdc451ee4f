/*
 * Tests prior-study retrieval. The retrieve action fetches a patient's two newest earlier studies
 * from ARCHIVE unless DATA already holds them. The AutoRetrieve task parses a study option,
 * answers a status per study from the DB and STORESTATE, and its cleanup releases its own
 * Dcreference row.
 */
package prior;

import static org.junit.Assert.*;

import mellevex.actions.CourierTestBase;
import mellevex.actions.DcRetrieve;
import mellevex.taskd.IMScriptContext;

import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class AutoRetrieveTest extends CourierTestBase
{
    private final AutoRetrieve task = new AutoRetrieve();

    @Before
    public void setUpPriors() throws Exception
    {
        // Study 1.5 is the current one; 1.5.2, 1.5.1 and 1.5.0 are its priors, newest first; 2.1
        // belongs to another patient and 3.1 has no patient id.
        sql( "INSERT INTO Dcstudy (STYIUID, PATID, STYDATE, NOOFIMAGES) VALUES ('1.5','P1','2026-12-01',1),('1.5.2','P1','2026-10-01',1),"
             + "('1.5.1','P1','2026-05-01',1),('1.5.0','P1','2026-01-01',1),('2.1','P2','2026-12-01',1),('3.1',NULL,'2026-12-01',1)" );
        for ( String prior : new String[] { "1.5.2", "1.5.1", "1.5.0" } )
        {
            file( "ARCHIVE/" + prior + "/im", prior );
        }
        // Prior 1.5.1 is already in DATA, so it counts but needs no retrieval.
        file( "DATA/1.5.1/im", "1.5.1" );
    }

    /**
     * Parsing must succeed; the exit code of runCommand is returned.
     */
    private int run( String... args )
    {
        Properties props = new Properties();
        assertTrue( task.parseArguments( args, props ) );
        return task.runCommand( props, 0, new IMScriptContext() );
    }

    @Test
    public void retrieveActionFetchesTheTwoNewestPriorsMissingInData() throws Exception
    {
        DcRetrieve ret = new DcRetrieve();
        // The two newest priors are 1.5.2 and 1.5.1; only 1.5.2 is copied, and the third, 1.5.0,
        // is left alone.
        assertEquals( 0, ret.runAction1( session, "1.5" ).getIntVal() );
        assertEquals( "1.5.2", read( "DATA/1.5.2/im" ) );
        assertFalse( exists( "DATA/1.5.0" ) );
        assertEquals( "Priors of 1.5: 2, retrieved: [1.5.2], missing: []\n", page.toString() );
    }

    @Test
    public void taskRetrievesThePriorsAndReleasesItsReference() throws Exception
    {
        // Two holders reference 1.5; after cleanup only the viewer's row remains.
        sql( "INSERT INTO Dcreference VALUES ('STUDYDB','1.5','autoretrieve'),('STUDYDB','1.5','viewer')" );
        Properties props = new Properties();
        assertTrue( task.parseArguments( new String[] { "-s", "1.5" }, props ) );
        assertEquals( 0, task.runCommand( props, 0, new IMScriptContext() ) );
        assertTrue( exists( "DATA/1.5.2/im" ) );
        task.cleanup( props );
        ResultSet rs = mellevex.imsession.IMEnv.getDB().createStatement().executeQuery( "SELECT HOLDER FROM Dcreference" );
        assertTrue( rs.next() );
        assertEquals( "viewer", rs.getString( 1 ) );
        assertFalse( rs.next() );
    }

    @Test
    public void runCommandAnswersEachStudyStatus() throws Exception
    {
        // No arguments gives -1. A study is answered 0 when it is obsolete, deleted, lacks a
        // patient id, or is unrecorded and gone from DATA. It is answered 1 when it is in DATA or
        // stored but not yet recorded, or when a prior is not in ARCHIVE.
        assertEquals( -1, run() );
        file( "STORESTATE/1.5.properties", "Obsolete=true\n" );
        assertEquals( "obsolete", 0, run( "-s", "1.5" ) );
        assertEquals( "no patient id", 0, run( "-s", "3.1" ) );
        assertEquals( "not recorded, gone from DATA", 0, run( "-s", "4.1" ) );
        file( "DATA/4.1/im", "" );
        assertEquals( "not recorded yet", 1, run( "-s", "4.1" ) );
        file( "STORESTATE/4.2.properties", "ProcessMode=Deleted\n" );
        assertEquals( "deleted", 0, run( "-s", "4.2" ) );
        file( "STORESTATE/4.3.properties", "ProcessMode=Stored\n" );
        assertEquals( "stored, not recorded yet", 1, run( "-s", "4.3" ) );
        sql( "INSERT INTO Dcstudy (STYIUID, PATID, STYDATE) VALUES ('2.0','P2','2026-01-01')" );
        assertEquals( "prior not in the archive", 1, run( "-s", "2.1" ) );
    }

    @Test
    public void onlyTheStudyOptionWithItsArgumentIsAccepted()
    {
        Properties props = new Properties();
        // The argument may be attached to -s; an extra option, a missing argument or a null array
        // is refused.
        assertTrue( task.parseArguments( new String[] { "-s1.5" }, props ) );
        assertEquals( "1.5", props.getProperty( "study" ) );
        assertFalse( task.parseArguments( new String[] { "-s", "1.5", "-x" }, props ) );
        assertFalse( task.parseArguments( new String[] { "-s" }, props ) );
        assertFalse( task.parseArguments( null, props ) );
    }
}
