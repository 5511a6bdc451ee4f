package mellevex.imtables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The field catalog, read from fields.csv in the resources: per field id its table, database column,
 * header name and internal flag.
 */
public class IMBaseFieldManager
{
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager( "/fields.csv" );

    /** field id -> { table, column, header name, internal } */
    private final Map<String, String[]> m_fields = new LinkedHashMap<String, String[]>();

    private IMBaseFieldManager( String resource )
    {
        try ( BufferedReader in = new BufferedReader( new InputStreamReader( getClass().getResourceAsStream( resource ), StandardCharsets.UTF_8 ) ) )
        {
            for ( String line = in.readLine(); line != null; line = in.readLine() )
            {
                String[] cols = line.split( ";" );
                if ( cols.length == 5 && !line.startsWith( "#" ) )
                {
                    m_fields.put( cols[ 0 ], Arrays.copyOfRange( cols, 1, 5 ) );
                }
            }
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /** Returns the ids of the table's fields. */
    public List<String> getFields( String table )
    {
        List<String> fields = new ArrayList<String>();
        for ( Map.Entry<String, String[]> e : m_fields.entrySet() )
        {
            if ( e.getValue()[ 0 ].equals( table ) )
            {
                fields.add( e.getKey() );
            }
        }
        return fields;
    }

    /** Returns the fields that are not internal, ordered by header name. */
    public String[] sortNonInternalFieldsByUiName( String[] fields )
    {
        return Arrays.stream( fields ).filter( f -> m_fields.containsKey( f ) && !"1".equals( m_fields.get( f )[ 3 ] ) )
            .sorted( Comparator.comparing( this::getHeaderName ) ).toArray( String[]::new );
    }

    public String getHeaderName( String field )
    {
        String[] f = m_fields.get( field );
        return ( f == null ) ? field : f[ 2 ];
    }

    /** Returns the database column of the field, null for an unknown field. */
    public static String staticGetDbName( String field )
    {
        String[] f = DEFAULTFIELDMANAGER.m_fields.get( field );
        return ( f == null ) ? null : f[ 1 ];
    }
}
