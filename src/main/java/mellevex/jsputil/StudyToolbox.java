package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.File;

public class StudyToolbox
{
    /** Returns the study's folder in the DATA repository, null when there is none. */
    public static File getStudyDir( String study )
    {
        File dir = new File( IMEnvBase.getEnv( RepositoryHandler.DATA ), study );
        return dir.isDirectory() ? dir : null;
    }
}
