/*
 * Gathers static helpers used across the program. It logs through one shared Syslog at numeric
 * levels: 3 for errors, 6 for info and 7 for debug. It also formats stack traces, escapes HTML,
 * writes text files, hands out numbers from a process-wide counter and runs external commands.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class Helper
{
    /**
     * Built when the class loads, so the LOG_FACILITY setting is read once; later changes to it
     * are not seen.
     */
    private static final Syslog LOG = new Syslog( "mellevex", 0, IMEnvBase.getEnv( "LOG_FACILITY" ) );
    private static final AtomicInteger COUNTER = new AtomicInteger();

    public static void ERRORLOG( String msg )
    {
        LOG.syslog( 3, msg );
    }

    public static void ERRORLOG( String source, String msg )
    {
        LOG.syslog( 3, source + ": " + msg );
    }

    public static void INFOLOG( String msg )
    {
        LOG.syslog( 6, msg );
    }

    public static void DEBUG( String msg )
    {
        LOG.syslog( 7, msg );
    }

    public static void DEBUG( String source, String msg )
    {
        LOG.syslog( 7, source + ": " + msg );
    }

    public static void EXCEPTIONLOG( Throwable t )
    {
        LOG.syslog( 3, throwable2String( t ) );
    }

    /**
     * Only logs the throwable; the caller then continues as if it had been handled.
     */
    public static void defaultCatch( Throwable t )
    {
        EXCEPTIONLOG( t );
    }

    public static String throwable2String( Throwable t )
    {
        StringWriter sw = new StringWriter();
        // printStackTrace includes the causes, so the string holds the whole chain.
        t.printStackTrace( new PrintWriter( sw ) );
        return sw.toString();
    }

    public static String toString( Object o )
    {
        // A Throwable becomes its full stack trace; anything else goes through String.valueOf, so
        // null gives "null".
        return ( o instanceof Throwable ) ? throwable2String( ( Throwable )o ) : String.valueOf( o );
    }

    public static String htmlEncode( String s )
    {
        return htmlEncode( s, false );
    }

    /** Escapes the HTML special characters; with newlines set, line breaks become BR tags. */
    public static String htmlEncode( String s, boolean newlines )
    {
        if ( s == null )
        {
            return "";
        }
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped twice; for example a<b&c becomes a&lt;b&amp;c.
        s = s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" );
        return newlines ? s.replace( "\n", "<BR>\n" ) : s;
    }

    /** Writes the text to the file, making its folder; false and logged when that fails. */
    public static boolean writeTextFile( String fileName, String text )
    {
        try
        {
            File f = new File( fileName );
            // getAbsoluteFile ensures that a bare name such as out.txt still has a parent folder
            // to create.
            f.getAbsoluteFile().getParentFile().mkdirs();
            // Writes UTF-8 and replaces any existing content of the file.
            Files.writeString( f.toPath(), text );
            return true;
        }
        catch ( IOException e )
        {
            EXCEPTIONLOG( e );
            return false;
        }
    }

    public static int getCounter()
    {
        // Atomic, so concurrent callers get distinct values, starting at 1.
        return COUNTER.incrementAndGet();
    }

    /** Runs the command with this process's output and waits for it; returns its exit code, -1 when it could not run. */
    public static int runCommand( String[] cmd )
    {
        try
        {
            // inheritIO connects the child to this process's streams, and waitFor blocks until the
            // child ends.
            return new ProcessBuilder( cmd ).inheritIO().start().waitFor();
        }
        catch ( IOException | InterruptedException e )
        {
            // The -1 result covers both a command that cannot start and an interrupted wait.
            EXCEPTIONLOG( e );
            return -1;
        }
    }
}
