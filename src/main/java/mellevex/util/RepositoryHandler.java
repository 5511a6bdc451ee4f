package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/** The repositories are folders named by a setting, holding one folder per study. */
public class RepositoryHandler
{
    public static final String DATA = "DATA";

    /** Returns 0 when the study is in the repository, 4 when it is not, 1 when the repository cannot be read. */
    public static int checkResourceStatus( String repository, String study )
    {
        File root = new File( IMEnvBase.getEnv( repository ) );
        if ( !root.isDirectory() )
        {
            return 1;
        }
        return new File( root, study ).isDirectory() ? 0 : 4;
    }
}
