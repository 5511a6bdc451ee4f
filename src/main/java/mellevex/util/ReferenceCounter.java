/*
 * Removes the reference a holder keeps on a study, stored as a row of the Dcreference table.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** References that holders keep on a study, in the table Dcreference. */
public class ReferenceCounter
{
    public static void removeReference( String type, String study, String holder )
    {
        try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "DELETE FROM Dcreference WHERE RTYPE=? AND STYIUID=? AND HOLDER=?" ) )
        {
            ps.setString( 1, type );
            ps.setString( 2, study );
            ps.setString( 3, holder );
            // Deleting a reference that does not exist changes no rows and raises no error;
            // database failures are only logged.
            ps.executeUpdate();
        }
        catch ( SQLException e )
        {
            Helper.EXCEPTIONLOG( e );
        }
    }
}
