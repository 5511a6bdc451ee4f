package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/** An entry of the operation log: one line appended to LOGDIR/NAME.log. */
public class OperLogEntry
{
    public enum LEVEL { STUDY }

    public enum FIELD { USER, STUDY, FAX_NUMBER, MESSAGE }

    private final LEVEL m_level;
    private final String m_operation;
    private final Map<FIELD, String> m_fields = new EnumMap<FIELD, String>( FIELD.class );

    public OperLogEntry( LEVEL level, String operation )
    {
        m_level = level;
        m_operation = operation;
    }

    public void setField( FIELD field, String value )
    {
        m_fields.put( field, value );
    }

    /** Appends the entry to the named log, with the given severity, and logs it at that level too. */
    public void log( String logName, int flags, int severity )
    {
        String line = new Date() + " " + severity + " " + m_level + " " + m_operation + " " + m_fields;
        File dir = new File( IMEnvBase.getEnv( "LOGDIR" ) );
        dir.mkdirs();
        try ( FileWriter out = new FileWriter( new File( dir, logName + ".log" ), true ) )
        {
            out.write( line + "\n" );
        }
        catch ( IOException e )
        {
            Helper.EXCEPTIONLOG( e );
        }
        new Syslog( logName, 0, IMEnvBase.getEnv( "LOG_FACILITY" ) ).syslog( severity, line );
    }
}
