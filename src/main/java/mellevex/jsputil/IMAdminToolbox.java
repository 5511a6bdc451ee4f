/*
 * Checks a user's rights against the access table named by the ACCESSTBL setting, through the
 * shared database connection. DcAction.checkAction calls it before running an action.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IMAdminToolbox
{
    /** True when the user's RIGHTS hold any of the letters in rights. */
    public static boolean hasRightForUser( String user, String rights ) throws SQLException
    {
        try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "SELECT RIGHTS FROM " + IMEnvBase.getEnv( "ACCESSTBL" ) + " WHERE ID=?" ) )
        {
            ps.setString( 1, user );
            ResultSet rs = ps.executeQuery();
            String userRights = rs.next() ? rs.getString( 1 ) : null;
            // A user with no row or with null RIGHTS has no rights. For example, rights "AB"
            // against RIGHTS "XBY" is true through B.
            return userRights != null && rights.chars().anyMatch( c -> userRights.indexOf( c ) >= 0 );
        }
    }
}
