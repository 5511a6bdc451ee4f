/* Stand-in for the configuration of a multi-server site: this machine is the only server. */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

public class DotcomConfig
{
    /** This server's device; db-only (setting DBONLY) when it holds no images and forwards through the others. */
    public static DotcomConfig selfDevice() throws IMException
    {
        if ( IMEnvBase.getEnv( "DBONLY" ) == null )
        {
            throw new IMException( "DBONLY is not set" );
        }
        return new DotcomConfig();
    }

    public boolean isDbOnly()
    {
        return Boolean.parseBoolean( IMEnvBase.getEnv( "DBONLY" ) );
    }
}
