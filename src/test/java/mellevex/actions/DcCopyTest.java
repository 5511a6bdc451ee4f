/*
 * Exercises the copy action end to end. Saving its form stores a target folder and a coercion file
 * and reports malformed coercion lines. Running it copies a study and its coercion file into a
 * folder, or links the study into the worklist. A user without copy right is held to shortcuts.
 * The coercion syntax check of DicomToolbox is also tried line by line.
 */
package mellevex.actions;

import static org.junit.Assert.*;

import mellevex.jsputil.DicomToolbox;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class DcCopyTest extends CourierTestBase
{
    @Test
    public void savingStoresTargetAndCoercionAndShowsTheBadLines() throws Exception
    {
        // Folders exist only through .keep files; the second name holds '<' so the page must
        // HTML-escape it in both the option value and its label.
        file( "USERS_DATA/alice/folders/Teaching/.keep", "" );
        file( "USERS_DATA/alice/folders/a<b/.keep", "" );
        DcCopy copy = action( new DcCopy(), "alice", "new" );
        String html = page( copy, "cTargetFolder", "Teaching", "content", "(0010,0010)=Anon\nbad line" );
        Properties p = saved( copy );
        assertEquals( "Teaching", p.getProperty( "TARGETFOLDER" ) );
        // Teaching is a plain folder, so SHORTCUT stays unset; choosing Worklist below sets it to
        // "true".
        assertNull( p.getProperty( "SHORTCUT" ) );
        assertEquals( "(0010,0010)=Anon\nbad line\n", read( "USERS_DATA/alice/filters/new.copy.coercion" ) );
        assertTrue( html.contains( "Syntax error in line 2: bad line" ) );
        assertTrue( html.contains( "<OPTION VALUE=\"Teaching\" selected >" ) );
        assertTrue( html.contains( "<OPTION VALUE=\"a&lt;b\">a&lt;b</OPTION>" ) );
        assertTrue( html.contains( "<TEXTAREA name=content rows=8 cols=60>(0010,0010)=Anon\nbad line\n</TEXTAREA>" ) );
        // For this user the shortcut checkbox is rendered enabled and unchecked.
        assertTrue( html.contains( "name=\"cShortcut\" value=\"true\" >" ) );

        page( copy, "cTargetFolder", "Worklist" );
        assertEquals( "true", saved( copy ).getProperty( "SHORTCUT" ) );
    }

    @Test
    public void runCopiesIntoTheFolderOrPutsAShortcutInTheWorklist() throws Exception
    {
        file( "DATA/1.2/im", "pixels" );
        file( "USERS_DATA/alice/filters/new.copy.coercion", "(0010,0010)=Anon\n" );
        DcCopy copy = action( new DcCopy(), "alice", "new" );
        // The target is set straight on m_prop; initRun must succeed before runAction1 is called
        // for a study.
        copy.m_prop.setProperty( "TARGETFOLDER", "Teaching" );
        assertEquals( DcAction.InitStatus.OK, copy.initRun() );
        assertEquals( DcAction.RunResult.OK, copy.runAction1( session, "1.2" ) );
        assertEquals( "pixels", read( "USERS_DATA/alice/folders/Teaching/1.2/im" ) );
        // The saved coercion file travels with the copy, renamed to "coercion" inside the study
        // folder.
        assertEquals( "(0010,0010)=Anon\n", read( "USERS_DATA/alice/folders/Teaching/1.2/coercion" ) );

        copy.m_prop.setProperty( "TARGETFOLDER", "Worklist" );
        copy.initRun();
        copy.runAction1( session, "1.2" );
        // A worklist entry is a symbolic link to the study's DATA folder, not a copy of it.
        assertEquals( root.toPath().resolve( "DATA/1.2" ), Files.readSymbolicLink( root.toPath().resolve( "USERS_DATA/alice/worklist/1.2" ) ) );
    }

    @Test
    public void userWithoutCopyRightGetsOnlyShortcuts() throws Exception
    {
        DcCopy copy = action( new DcCopy(), "bob", "new" );
        copy.m_prop.setProperty( "TARGETFOLDER", "Teaching" );
        // For this user a plain folder target fails initRun and is accepted only once SHORTCUT is
        // "true".
        assertEquals( DcAction.InitStatus.FAILED, copy.initRun() );
        copy.m_prop.setProperty( "SHORTCUT", "true" );
        assertEquals( DcAction.InitStatus.OK, copy.initRun() );
        // SHORTCUT is saved as "false", yet the page still shows the box checked and disabled for
        // this user.
        copy.m_prop.setProperty( "SHORTCUT", "false" );
        copy.saveProp();
        assertTrue( page( copy ).contains( "name=\"cShortcut\" value=\"true\"  disabled checked >" ) );

        // his box is disabled, so it is not submitted
        page( copy, "cTargetFolder", "Teaching" );
        // After reloading, SHORTCUT reads "true" again although "false" was saved earlier, so
        // saving the form sets it for this user.
        copy.loadProp();
        assertEquals( "true", copy.m_prop.getProperty( "SHORTCUT" ) );
        assertEquals( DcAction.InitStatus.OK, copy.initRun() );
    }

    @Test
    public void syntaxCheckAcceptsMappingsCommentsAndBlankLinesOnly() throws Exception
    {
        // Content: a comment, a blank line, a valid mapping, a group with the non-hex digit G, and
        // a tag with no "=value"; only the last two are errors, each written to the page followed
        // by <BR> and a newline.
        String f = file( "c", "# comment\n\n(0008,0050)=A1\n(00G8,0050)=X\n(0008,0050)\n" ).getPath();
        assertFalse( DicomToolbox.isSyntaxOK( f, session ) );
        assertEquals( "Syntax error in line 4: (00G8,0050)=X<BR>\nSyntax error in line 5: (0008,0050)<BR>\n", page.toString() );
        assertTrue( DicomToolbox.isSyntaxOK( file( "d", "(0008,0050)=A1\n" ).getPath(), session ) );
    }
}
