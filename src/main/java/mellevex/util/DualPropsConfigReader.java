package mellevex.util;

import java.io.FileReader;
import java.io.IOException;

/** Reads a site config file over a defaults file: the site file wins, and either may be missing. */
public class DualPropsConfigReader
{
    private final String m_site;
    private final String m_defaults;

    public DualPropsConfigReader( String site, String defaults )
    {
        m_site = site;
        m_defaults = defaults;
    }

    public IMProperties getProperties()
    {
        IMProperties props = new IMProperties();
        for ( String file : new String[] { m_defaults, m_site } )
        {
            try ( FileReader in = new FileReader( file ) )
            {
                props.load( in );
            }
            catch ( IOException e )
            {
                Helper.DEBUG( "DualPropsConfigReader", file + " not read: " + e );
            }
        }
        return props;
    }
}
