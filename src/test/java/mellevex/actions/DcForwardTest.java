/*
 * Tests the forward action against targets in Dctarget. The page lists the choosable targets,
 * saving keeps the report-only flag, and a run copies objects into DEVICES folders. initRun sorts
 * unknown targets into SKIP or FAILED, and a run answers FAIL or RETRY by what the study and
 * device have. A db-only server forwards through the servers of the site.
 */
package mellevex.actions;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class DcForwardTest extends CourierTestBase
{
    private DcForward fwd;

    @Before
    public void setUpStudyAndDevices() throws Exception
    {
        // PACS1 and PACS2 are type D, WS1 is W and HOST1 is H; only PACS1 has a Dcdevserv row and
        // a DEVICES folder. Study 1.4 holds one image object and one report object.
        sql( "INSERT INTO Dctarget VALUES ('PACS1','D'),('PACS2','D'),('WS1','W'),('HOST1','H')",
             "INSERT INTO Dcdevserv VALUES ('PACS1','StrP')",
             "INSERT INTO Dcobject VALUES ('1.4','im',1,512,512,'image'),('1.4','rep',1,0,0,'report')" );
        file( "DEVICES/PACS1/.keep", "" );
        file( "DATA/1.4/im", "pixels" );
        file( "DATA/1.4/rep", "report" );
        fwd = action( new DcForward(), "alice", "new" );
    }

    @Test
    public void runSendsTheReportOnlyToTheDevice() throws Exception
    {
        // The cTarget key is sent twice so both targets end up selected; report-only is saved as
        // NOUPDATES "yes".
        String html = page( fwd, "cTarget", "PACS1", "cTarget", "WS1", "cReportOnly", "yes" );
        assertTrue( html.contains( "name=cTarget>\n<OPTION  SELECTED>PACS1</OPTION>\n<OPTION  SELECTED>WS1</OPTION>\n</SELECT>" ) );
        assertEquals( "yes", saved( fwd ).getProperty( "NOUPDATES" ) );
        // Saved settings are reloaded so that initRun sees what the form stored.
        fwd.loadProp();
        assertEquals( DcAction.InitStatus.OK, fwd.initRun() );
        assertEquals( DcAction.RunResult.OK, fwd.runAction1( session, "1.4" ) );
        assertEquals( "report", read( "DEVICES/PACS1/1.4/rep" ) );
        // With report-only set, only the object of type report reaches the device.
        assertFalse( exists( "DEVICES/PACS1/1.4/im" ) );
    }

    @Test
    public void initRunSkipsForwardTargetsAndFailsWithoutDevices() throws Exception
    {
        // An unknown name beside WS1 gives SKIP; an unknown name alone gives FAILED and logs that
        // the device was not found.
        fwd.m_prop.setProperty( "TARGET", "WS1 NOSUCH" );
        assertEquals( DcAction.InitStatus.SKIP, fwd.initRun() );
        fwd.m_prop.setProperty( "TARGET", "NOSUCH" );
        assertEquals( DcAction.InitStatus.FAILED, fwd.initRun() );
        assertTrue( log.toString().contains( "Device 'NOSUCH' was not found" ) );
    }

    @Test
    public void studyWithoutFolderFailsAndUnreachableDeviceRetries() throws Exception
    {
        // Study 9.9 has no DATA folder, which makes the result FAIL rather than RETRY.
        assertEquals( DcAction.RunResult.FAIL, fwd.checkFailedOrRetryCondition( session, "9.9" ) );
        fwd.m_prop.setProperty( "TARGET", "PACS2" );
        fwd.initRun();
        // PACS2 has neither a DEVICES folder nor a Dcdevserv row, so the run answers RETRY.
        assertEquals( DcAction.RunResult.RETRY, fwd.runAction1( session, "1.4" ) );
    }

    @Test
    public void dbOnlyServerForwardsThroughTheSitesServers() throws Exception
    {
        // With DBONLY true, the list holds the DEVICES folders in sorted order plus WS1, HOST1 is
        // not shown, the report-only option is gone, and the whole study, image included, is
        // forwarded.
        System.setProperty( "DBONLY", "true" );
        file( "DEVICES/LOCAL2/.keep", "" );
        String html = page( fwd );
        assertTrue( html.contains( "<OPTION >LOCAL2</OPTION>\n<OPTION >PACS1</OPTION>\n<OPTION >WS1</OPTION>\n</SELECT>" ) );
        assertFalse( html.contains( "cReportOnly" ) );
        fwd.m_prop.setProperty( "TARGET", "PACS1" );
        fwd.initRun();
        assertEquals( DcAction.RunResult.OK, fwd.runAction1( session, "1.4" ) );
        assertEquals( "pixels", read( "DEVICES/PACS1/1.4/im" ) );
    }
}
