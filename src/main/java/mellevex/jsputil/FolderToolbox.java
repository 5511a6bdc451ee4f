package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A user's folders are the folders in USERS_DATA/USER/folders, the worklist is USERS_DATA/USER/worklist.
 * In a folder a shortcut to a study is a link named after it to its folder in DATA; a copy is a folder
 * of that name holding the study's object files.
 */
public class FolderToolbox
{
    /** Returns the names of the user's folders, sorted. */
    public static List<String> getFolders( String user )
    {
        String[] names = new File( IMEnvBase.getEnv( "USERS_DATA" ) + "/" + user + "/folders" ).list( ( dir, name ) -> new File( dir, name ).isDirectory() );
        List<String> folders = new ArrayList<String>( Arrays.asList( ( names == null ) ? new String[ 0 ] : names ) );
        folders.sort( null );
        return folders;
    }

    /**
     * Puts the study into the session user's folder, or the worklist for a null folder. A copy also takes
     * the study's object files, with the coercion file, when there is one, beside them.
     */
    public static void addToFolder( IMSession sess, String folder, String study, boolean copy, String coercionFile ) throws IOException
    {
        String base = IMEnvBase.getEnv( "USERS_DATA" ) + "/" + sess.user;
        Path target = ( folder == null ) ? Path.of( base, "worklist", study ) : Path.of( base, "folders", folder, study );
        File studyDir = StudyToolbox.getStudyDir( study );
        if ( studyDir == null )
        {
            throw new IOException( "study " + study + " is not in the DATA repository" );
        }
        Files.createDirectories( target.getParent() );
        if ( !copy )
        {
            Files.deleteIfExists( target );
            Files.createSymbolicLink( target, studyDir.getAbsoluteFile().toPath() );
            return;
        }
        Files.createDirectories( target );
        for ( File f : studyDir.listFiles() )
        {
            Files.copy( f.toPath(), target.resolve( f.getName() ), StandardCopyOption.REPLACE_EXISTING );
        }
        if ( new File( coercionFile ).exists() )
        {
            Files.copy( Path.of( coercionFile ), target.resolve( "coercion" ), StandardCopyOption.REPLACE_EXISTING );
        }
        Helper.INFOLOG( "copied study " + study + " to " + target );
    }
}
