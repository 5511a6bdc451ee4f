package mellevex.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** The texts of the file messages.properties in the resources; an unknown key is returned as it is. */
public class LocalizedMessage
{
    private static final Properties MESSAGES = new Properties();

    static
    {
        try ( InputStreamReader in = new InputStreamReader( LocalizedMessage.class.getResourceAsStream( "/messages.properties" ), StandardCharsets.UTF_8 ) )
        {
            MESSAGES.load( in );
        }
        catch ( IOException e )
        {
            throw new ExceptionInInitializerError( e );
        }
    }

    public static String getSimpleMessage( String key )
    {
        return MESSAGES.getProperty( key, key );
    }
}
