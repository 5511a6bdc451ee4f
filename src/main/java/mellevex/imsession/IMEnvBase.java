package mellevex.imsession;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Settings: the file imenv.properties in the resources; a Java system property of the same name overrides a key. */
public class IMEnvBase
{
    private static final Properties ENV = new Properties();

    static
    {
        try ( InputStream in = IMEnvBase.class.getResourceAsStream( "/imenv.properties" ) )
        {
            ENV.load( in );
        }
        catch ( IOException e )
        {
            throw new ExceptionInInitializerError( e );
        }
    }

    public static String getEnv( String key )
    {
        return System.getProperty( key, ENV.getProperty( key ) );
    }
}
