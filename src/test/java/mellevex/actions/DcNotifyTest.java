/*
 * Tests the notify action. Its page fills in the user's own address, HTML-escaped with the display
 * name in quotes. Saving stores EMAIL. A group whose name begins with '#' lists the members who
 * have no address. A run fails at the licence check.
 */
package mellevex.actions;

import static org.junit.Assert.*;

import org.junit.Test;

public class DcNotifyTest extends CourierTestBase
{
    @Test
    public void pageShowsTheUsersAddressOrTheGroupsMembersWithoutOne() throws Exception
    {
        DcNotify notify = action( new DcNotify(), "alice", "new" );
        assertTrue( page( notify ).contains( "value=\"&quot;Doe, Alice&quot; &lt;alice@example.org&gt;\"" ) );
        page( notify, "cEmail", "ward@example.org" );
        assertEquals( "ward@example.org", saved( notify ).getProperty( "EMAIL" ) );

        // The shared page buffer is emptied so that the absence check on the group page sees only
        // that page.
        page.getBuffer().setLength( 0 );
        String html = page( action( new DcNotify(), "#radiology", "new" ) );
        assertTrue( html.contains( "&nbsp;bob<BR>" ) );
        assertFalse( html.contains( "alice" ) );
    }

    @Test
    public void runEndsAtTheLicenceCheckWithEveryStudyDone() throws Exception
    {
        StudyList studies = new StudyList( false );
        studies.add( "1.8" );
        studies.add( "1.9" );
        // Both studies are moved from the input list to the returned list even though the licence
        // check fails.
        StudyList done = action( new DcNotify(), "alice", "new" ).runActions( session, studies );
        assertEquals( 2, done.size() );
        assertEquals( 0, studies.size() );
        assertTrue( log.toString().contains( "No license for the notify action" ) );
    }
}
