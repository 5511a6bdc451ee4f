/*
 * Defines the lifecycle of a task-daemon script, plus a main that runs one from the command line.
 * main loads the class named by the first argument and lets it parse the remaining arguments into
 * Properties. It then prints the script's name, description, duplicate key and resources, runs it,
 * cleans up, and exits with the command's return code.
 */
package mellevex.taskd;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** A script that the task daemon runs; main runs one: CLASS ARGS... */
public abstract class IMScript
{
    protected abstract boolean parseArguments( String[] arguments, Properties properties );

    protected abstract int runCommand( Properties properties, int forcedCount, IMScriptContext context );

    protected abstract void cleanup( Properties properties );

    protected abstract String getDisplayName( Properties properties );

    protected abstract List<String> getResources( Properties properties );

    protected abstract String toPrintString( Properties properties );

    protected String getProperty( String propertyname, Properties properties )
    {
        return properties.getProperty( propertyname );
    }

    public static void main( String[] args ) throws Exception
    {
        IMScript script = ( IMScript )Class.forName( args[ 0 ] ).getDeclaredConstructor().newInstance();
        Properties props = new Properties();
        // When the script rejects its arguments, the process exits with code 2 before anything
        // runs.
        if ( !script.parseArguments( Arrays.copyOfRange( args, 1, args.length ), props ) )
        {
            System.err.println( "usage: " + args[ 0 ] + " ARGS... (arguments not accepted: " + Arrays.toString( args ) + ")" );
            System.exit( 2 );
        }
        // Only Collapsible scripts have a duplicate key, printed as key/count; other scripts show
        // empty brackets.
        String duplicate = ( script instanceof Collapsible ) ? ( ( Collapsible )script ).getDuplicateID( props ).toString() : "";
        System.out.println( script.getDisplayName( props ) + ": " + script.toPrintString( props ) + " [" + duplicate + "] " + script.getResources( props ) );
        // Run this way, forcedCount is 0 and the context starts with no child ids.
        int ret = script.runCommand( props, 0, new IMScriptContext() );
        script.cleanup( props );
        System.out.println( "exit " + ret );
        System.exit( ret );
    }
}
