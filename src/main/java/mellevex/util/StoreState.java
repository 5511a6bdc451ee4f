package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/** The store state of a study: the attributes in the file STORESTATE/STUDY.properties. */
public class StoreState
{
    private final String m_study;
    private final Properties m_attributes = new Properties();

    public StoreState( String study )
    {
        m_study = study;
    }

    /** Reads the state; false when the study has none. */
    public boolean load()
    {
        try ( FileReader in = new FileReader( IMEnvBase.getEnv( "STORESTATE" ) + "/" + m_study + ".properties" ) )
        {
            m_attributes.load( in );
            return true;
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    public String getAttribute( String name )
    {
        return m_attributes.getProperty( name );
    }
}
