package mellevex.imsession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** The shared database connection, opened from the settings DB_URL, DB_USER and DB_PASSWORD. */
public class IMEnv extends IMEnvBase
{
    private static Connection s_db;

    /** Returns the shared connection, reopened when it was closed. */
    public static synchronized Connection getDB() throws SQLException
    {
        if ( s_db == null || s_db.isClosed() )
        {
            s_db = DriverManager.getConnection( getEnv( "DB_URL" ), getEnv( "DB_USER" ), getEnv( "DB_PASSWORD" ) );
        }
        return s_db;
    }
}
