/*
 * Tests DcAction.main on a user's list. Studies found in DATA are acted on and dropped from the
 * pending file, while studies not found are kept for a retry. An action needing a right the user
 * lacks leaves its studies pending and logs why.
 */
package mellevex.actions;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class DcActionTest extends CourierTestBase
{
    @Test
    public void courierRunsTheListsActionsAndKeepsTheStudiesToRetry() throws Exception
    {
        file( "DATA/1.1/im", "x" );
        file( "USERS_DATA/alice/filters/new.copy.prop", "" );
        // 1.0 is already pending from an earlier run, and the command line adds 1.1 and 1.9.
        file( "USERS_DATA/alice/filters/new.copy", "1.0\n" );
        DcAction.main( new String[] { "alice", "new", "1.1", "1.9" } );
        // 1.1 is done; 1.0 and 1.9 are not in DATA, so they are tried again next time
        assertTrue( Files.isSymbolicLink( root.toPath().resolve( "USERS_DATA/alice/worklist/1.1" ) ) );
        assertEquals( "1.0\n1.9\n", read( "USERS_DATA/alice/filters/new.copy" ) );
        assertFalse( exists( "USERS_DATA/alice/filters/new.fwd" ) );
    }

    @Test
    public void actionNeedingRightsTheUserLacksLeavesTheStudiesPending() throws Exception
    {
        sql( "INSERT INTO Dctarget VALUES ('PACS1','D')" );
        file( "DEVICES/PACS1/.keep", "" );
        file( "DATA/1.1/im", "x" );
        // The forward action's settings name PACS1 as its target, and bob's empty rights make it
        // refuse.
        file( "USERS_DATA/bob/filters/new.fwd.prop", "TARGET=PACS1\n" );
        DcAction.main( new String[] { "bob", "new", "1.1" } );
        assertEquals( "1.1\n", read( "USERS_DATA/bob/filters/new.fwd" ) );
        assertFalse( exists( "DEVICES/PACS1/1.1" ) );
        assertTrue( log.toString().contains( "bob has none of the rights F for Forward" ) );
    }
}
