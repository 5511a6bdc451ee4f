/*
 * Supplies the placeholder values of a notification layout. DESCR gives the description
 * HTML-escaped, and any other name gives an HTML table of the listed studies, each looked up in
 * the study table. LayoutRoot.getHtml calls getValue once per placeholder, so each placeholder
 * other than DESCR runs the queries again.
 */
package mellevex.layout.datasource;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** The values of a notification layout: DESCR, the list's description, and STUDIES, a table of the listed studies. */
public class NotifyDataSource
{
    private final String m_descr;
    private final List m_studies;

    public NotifyDataSource( IMSession session, String hash, String descr, List studies, String rights )
    {
        m_descr = descr;
        m_studies = studies;
    }

    public String getValue( String name )
    {
        if ( "DESCR".equals( name ) )
        {
            return Helper.htmlEncode( m_descr );
        }
        StringBuilder sb = new StringBuilder( "<TABLE><TR><TH>Accession No.</TH><TH>Patient</TH><TH>Date</TH></TR>\n" );
        // The table name comes from the STUDYTBL setting; one statement is prepared and then
        // reused with a new study uid for each entry.
        try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "SELECT ACCNO, PATNAME, STYDATE FROM " + IMEnvBase.getEnv( "STUDYTBL" ) + " WHERE STYIUID=?" ) )
        {
            for ( Object study : m_studies )
            {
                // Each list element must be a String study uid, or the cast throws
                // ClassCastException.
                ps.setString( 1, ( String )study );
                ResultSet rs = ps.executeQuery();
                // A study with no row is left out of the table, and only the first row of each
                // result is used.
                if ( rs.next() )
                {
                    // The name is shown through the PN type, so Doe^Jane^B appears as "Doe, Jane
                    // B" before it is escaped.
                    sb.append( "<TR><TD>" + Helper.htmlEncode( rs.getString( 1 ) ) + "</TD><TD>" + Helper.htmlEncode( IMType.getTypeFor( "PN" ).displayText( rs.getString( 2 ) ) )
                        + "</TD><TD>" + rs.getString( 3 ) + "</TD></TR>\n" );
                }
            }
        }
        catch ( SQLException e )
        {
            // A database failure surfaces as an unchecked IllegalStateException, since getValue
            // declares no checked exceptions.
            throw new IllegalStateException( e );
        }
        return sb.append( "</TABLE>" ).toString();
    }
}
