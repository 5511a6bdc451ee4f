/*
 * Checks the fax report action. The form shows the number prefix from CONF/fax.conf and a grouped
 * list of fields that can supply the phone. Saving stores the number and the field. A run loads
 * the fax settings and then fails at the licence check without spooling anything.
 */
package mellevex.actions;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

public class DcFaxRepTest extends CourierTestBase
{
    @Test
    public void savingStoresTheNumberAndTheStudyField() throws Exception
    {
        file( "CONF/fax.conf", "faxnumberprefix=0\n" );
        DcFaxRep fax = action( new DcFaxRep(), "alice", "new" );
        String html = page( fax );
        assertTrue( html.contains( "name=cPrefix size=16 value=\"0\"" ) );
        assertTrue( html.contains( "<OPTION value=\"RPPH\">Referring Physician Phone</OPTION>\n<OPTGROUP>\n<OPTION value=\"ACNO\">" ) );
        assertFalse( html.contains( "cReferrer" ) );
        // An empty prefix leaves PREFIX unset, and IMGSIZE is saved as "None" although the form
        // never sends it.
        page( fax, "cPhone", "5551234", "cTelField", "RPPH", "cPrefix", "" );
        Properties p = saved( fax );
        assertEquals( "None", p.getProperty( "IMGSIZE" ) );
        assertEquals( "5551234", p.getProperty( "PHONE" ) );
        assertEquals( "RPPH", p.getProperty( "TELFIELD" ) );
        assertNull( p.getProperty( "PREFIX" ) );
    }

    @Test
    public void runEndsAtTheLicenceCheck() throws Exception
    {
        // Both fax.conf files are read and merged: faxnumberprefix comes out as 2 from CONF,
        // overriding the 1 in CASES_HOME, while drivername, found only in the CASES_HOME file, is
        // kept.
        file( "CASES_HOME/cfg/fax.conf", "faxnumberprefix=1\ndrivername=fax2\n" );
        file( "CONF/fax.conf", "faxnumberprefix=2\n" );
        DcFaxRep fax = action( new DcFaxRep(), "alice", "new" );
        fax.m_prop.setProperty( "PHONE", "5551234" );
        assertEquals( DcAction.InitStatus.OK, fax.initRun() );
        assertEquals( "2", fax.m_faxProps.getProperty( "faxnumberprefix" ) );
        assertEquals( "fax2", fax.m_faxProps.getProperty( "drivername" ) );
        // The failed licence check is logged, and the spool file is never created.
        assertEquals( DcAction.RunResult.FAIL, fax.runAction1( session, "1.7" ) );
        assertTrue( log.toString().contains( "No license for fax action" ) );
        assertFalse( exists( "CASES_HOME/printrep.spool" ) );
    }
}
