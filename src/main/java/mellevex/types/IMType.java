package mellevex.types;

/** A value type; its displayText shows a stored value. */
public class IMType
{
    /** Person name: Doe^Jane^B shows as "Doe, Jane B". */
    private static final IMType PN = new IMType()
    {
        public String displayText( String value )
        {
            String[] parts = super.displayText( value ).split( "\\^" );
            String given = String.join( " ", java.util.Arrays.copyOfRange( parts, 1, parts.length ) ).trim();
            return given.isEmpty() ? parts[ 0 ] : parts[ 0 ] + ", " + given;
        }
    };

    public static IMType getTypeFor( String name )
    {
        return "PN".equals( name ) ? PN : new IMType();
    }

    public String displayText( String value )
    {
        return ( value == null ) ? "" : value;
    }
}
