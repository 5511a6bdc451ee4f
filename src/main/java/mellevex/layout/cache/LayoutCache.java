/*
 * Loads a layout template for a session's user. A file in that user's own layouts folder takes
 * precedence over the bundled resource of the same name, and the text read becomes a LayoutRoot.
 */
package mellevex.layout.cache;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutRoot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Finds layouts: the one in USERS_DATA/REGID/layouts/NAME.html, else the system one in the resources. */
public class LayoutCache
{
    public static LayoutRoot getSystemLayout( IMSession session, String name ) throws IOException
    {
        // The path is built from the USERS_DATA setting and the session's RegID, so each user can
        // replace a system layout by giving a file the same name.
        Path own = Paths.get( IMEnvBase.getEnv( "USERS_DATA" ), session.getRegID(), "layouts", name + ".html" );
        if ( Files.exists( own ) )
        {
            // Files.readString decodes UTF-8, the same charset used for the bundled resource
            // below.
            return new LayoutRoot( Files.readString( own ) );
        }
        // A missing resource gives a null stream, so readAllBytes throws a NullPointerException
        // here; try-with-resources skips closing a null resource.
        try ( InputStream in = LayoutCache.class.getResourceAsStream( "/layouts/" + name + ".html" ) )
        {
            return new LayoutRoot( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
    }
}
