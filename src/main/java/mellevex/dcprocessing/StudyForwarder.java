package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sends studies to devices; a device is the folder DEVICES/ID, which receives a folder per study. */
public class StudyForwarder
{
    /**
     * Sends the study's object files to the device; with rules, only the objects whose OBJTYPE is one of
     * them. A study that the device already holds is sent again only with sendUpdates.
     * False when the device or the study cannot be had.
     */
    public static boolean forwardStudy( IMSession session, String study, String device, String user, boolean sendUpdates, List<String> rules )
    {
        File devDir = new File( IMEnvBase.getEnv( "DEVICES" ), device );
        File studyDir = StudyToolbox.getStudyDir( study );
        if ( !devDir.isDirectory() || studyDir == null )
        {
            Helper.ERRORLOG( "StudyForwarder", "cannot forward " + study + " to " + device + ": device or study not found" );
            return false;
        }
        Path target = devDir.toPath().resolve( study );
        if ( Files.exists( target ) && !sendUpdates )
        {
            return true;
        }
        try
        {
            List<String> names = new ArrayList<String>();
            if ( rules == null )
            {
                Collections.addAll( names, studyDir.list() );
            }
            else
            {
                PreparedStatement ps = IMEnv.getDB().prepareStatement( "SELECT FNAME FROM Dcobject WHERE STYIUID=? AND OBJTYPE IN ("
                    + String.join( ",", Collections.nCopies( rules.size(), "?" ) ) + ")" );
                ps.setString( 1, study );
                for ( int i = 0; i < rules.size(); i++ )
                {
                    ps.setString( i + 2, rules.get( i ) );
                }
                ResultSet rs = ps.executeQuery();
                while ( rs.next() )
                {
                    names.add( rs.getString( 1 ) );
                }
                ps.close();
            }
            Files.createDirectories( target );
            for ( String name : names )
            {
                Files.copy( new File( studyDir, name ).toPath(), target.resolve( name ), StandardCopyOption.REPLACE_EXISTING );
            }
            Helper.INFOLOG( user + ": forwarded " + names.size() + " objects of " + study + " to " + device );
            return true;
        }
        catch ( Exception e )
        {
            Helper.EXCEPTIONLOG( e );
            return false;
        }
    }
}
