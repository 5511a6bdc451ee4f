/*
 * Tests the print-report action. Each printer queue chosen on the form is printed to with its
 * options from CONF/lpprinter.cfg. With no queues saved, a single job without queue options is
 * spooled. The parsing of the printer file is checked on its own.
 */
package mellevex.actions;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class DcPrintRepTest extends CourierTestBase
{
    @Test
    public void runPrintsOnEachSavedQueueWithItsOptions() throws Exception
    {
        file( "CONF/lpprinter.cfg", "lp1=-P lp1 \"-o media=A4\"\nlp2=-P lp2\n" );
        DcPrintRep print = action( new DcPrintRep(), "alice", "new" );
        // Two queues are chosen; each spool line is "-u user -c cSize=None study" followed by that
        // queue's options, with the quotes removed.
        page( print, "cPrinterPreset", "lp1", "cPrinterPreset", "lp2" );
        print.loadProp();
        assertEquals( DcAction.RunResult.OK, print.runAction1( session, "1.6" ) );
        print.m_prop.remove( "PRINTERS" );
        print.runAction1( session, "1.6" );
        assertEquals( "-u alice -c cSize=None 1.6 -P lp1 -o media=A4\n-u alice -c cSize=None 1.6 -P lp2\n-u alice -c cSize=None 1.6\n",
                      read( "CASES_HOME/printrep.spool" ) );
    }

    @Test
    public void printerConfigSkipsCommentsAndKeepsQuotedOptionsAndEqualSigns() throws Exception
    {
        // A '#' line and a line without '=' are ignored, spaces around '=' are trimmed, only the
        // first '=' splits key from value, a quoted group stays one argument, and an empty value
        // still lists its queue.
        file( "CONF/lpprinter.cfg", "# lp0=-P lp0\nno queue\nlp3 = -P lp3 \"-o media=A4\" -o a=b=c\nlp1=\n" ).setLastModified( 1000 );
        assertEquals( Arrays.asList( "-P", "lp3", "-o media=A4", "-o", "a=b=c" ), Arrays.asList( DcPrintRep.getPrinterOps( "lp3" ) ) );
        // Queues keep the order of the file; an unlisted queue yields an empty array.
        assertEquals( Arrays.asList( "lp3", "lp1" ), DcPrintRep.getPrintersPrioritized() );
        assertEquals( 0, DcPrintRep.getPrinterOps( "lp0" ).length );
    }
}
