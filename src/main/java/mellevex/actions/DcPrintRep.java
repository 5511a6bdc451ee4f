/*
 * Loads printer queue names and their option words from lpprinter.cfg in the CONF directory into
 * static state shared by every instance, and reads the file again only when its modification time
 * changes. The settings form draws an images checkbox and a printer list from that state. The
 * submitted values are stored in the action properties as IMGSIZE and as a newline-separated
 * PRINTERS list. Running the action reads those properties back and starts printrep.sh once per
 * stored printer, adding that printer's configured options. When PRINTERS was never set, it runs
 * printrep.sh once with no printer options.
 */
package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handles the digital courier action "Print Report", i.e. prints
 * report and images, depending on settings
 *
 */

public class DcPrintRep extends DcAction
{
        protected static final boolean DEBUG = true;
        /**
         * Shared logger whose facility comes from the LOG_FACILITY environment setting; debug
         * writes to it at level 7.
         */
        protected static Syslog m_logger = new Syslog( "DcPrintRep",
                                                     0,
                                                     IMEnvBase.getEnv("LOG_FACILITY"));

        /**
         * Maps each printer name to its option words as split by parseAttribs; a name repeated in
         * the file keeps only the options from its last line.
         */
        private static Map<String,String[]> PRINTERMAP = new HashMap<String,String[]>();
        /**
         * The map keys sorted alphabetically, rebuilt after every load and set to an empty array
         * when the config file is absent.
         */
        private static String[] PRINTERS;
        /**
         * Printer names in file order; unlike the map, a repeated name is added once for each line
         * it appears on.
         */
        private static List<String> PRINTERSPRIORITIZED = new ArrayList<String>();

        /**
         * Modification time of the config file at the last load, compared on each access to decide
         * whether to read it again.
         */
        private static long TIMESTAMP;

        /**
         * Forces a first read when the class loads, so the static fields are filled before any
         * method uses them.
         */
        static
        {
            readPrinterCfg( true );
        }


        /**
         * Writes only while DEBUG is set; DEBUG is a constant true, so every message reaches the
         * log.
         */
        protected void debug (String msg)
        {        
                if (DEBUG)
                        m_logger.syslog (7, msg);
        }

        /**
         * Splits an option string at spaces and keeps a double-quoted token whole without its
         * quotes. For example, -P lp1 "-o media=A4" gives [-P, lp1, -o media=A4]. Null or blank
         * input gives an empty array.
         */
        private static String[] parseAttribs( String ops )
        {
            if ( (ops == null) || (ops.trim().length() == 0) )
            {
                return new String[0];
            }

            String s = ops.trim();
            List list = new ArrayList();
            while ( s.length() > 0 )
            {
                int idx = s.indexOf( " " );
                // For a quoted token the end is the closing quote instead of the next space; with
                // no closing quote, the rest of the string becomes one token without its leading
                // quote.
                if ( s.startsWith( "\"" ) )
                {
                    s = s.substring( 1 );
                    idx = s.indexOf( "\"" );
                }
                // A non-positive index (no further separator, or a quote right at the start) takes
                // the whole remainder as the last token and ends the loop.
                if ( idx > 0 )
                {
                    list.add( s.substring( 0, idx ).trim() );
                    // Trimming after the separator also drops repeated blanks, so a b with two
                    // spaces still gives [a, b] and no empty tokens.
                    s = s.substring( idx + 1 ).trim();
                }
                else
                {
                    list.add( s.trim() );
                    s = "";
                }
            }
            return (String[])list.toArray( new String[0] );
        }

        /** ensure that the printer config file is read only if it has been changed */
        private static void readPrinterCfg ( boolean reread )
        {
            // The file name is fixed; only the directory comes from the CONF environment setting.
            File printCfgFile = new File( IMEnvBase.getEnv( "CONF" ) + "/" + "lpprinter.cfg" );
            if ( printCfgFile.exists() )
            {
                // reread forces a load; otherwise the file is read again only when its
                // modification time differs from the one stored at the last load.
                if ( reread || ( TIMESTAMP != printCfgFile.lastModified () ) )
                {
                    // The timestamp is stored before reading, so a read that fails partway is not
                    // repeated until the file changes again.
                    TIMESTAMP = printCfgFile.lastModified();
                    PRINTERMAP.clear();
                    PRINTERSPRIORITIZED.clear();
                    try
                    {
                        BufferedReader br = new BufferedReader( new FileReader( printCfgFile ) );
                        String row = br.readLine();
                        while ( row != null )
                        {
                            // Only lines whose first character is # count as comments; an indented
                            // # line is parsed like any other.
                            if ( row.startsWith( "#" ) )
                            {
                                row = br.readLine();
                                continue;
                            }
                            
                            // Lines without = are skipped. Text before the first = is the printer
                            // name, and everything after it goes to parseAttribs. For example, lp1
                            // = -P lp1 maps lp1 to [-P, lp1].
                            int idx = row.indexOf( "=" );
                            if ( idx < 0 )
                            {
                                row = br.readLine();
                                continue;
                            }
                            
                            String printer = row.substring( 0, idx ).trim();
                            String operations = row.substring( idx + 1 ).trim(); 
    
                            PRINTERMAP.put (printer, parseAttribs ( operations ));
                            PRINTERSPRIORITIZED.add( printer );
                            // read next row
                            row = br.readLine();
                        }
                        br.close();
                    }
                    catch (FileNotFoundException e) {}
                    catch (IOException e) {}
                    
                    // Read errors are ignored, so the lines read before the error stay in effect;
                    // the sorted array is rebuilt from whatever the map now holds.
                    PRINTERS = PRINTERMAP.keySet().toArray(new String[0]);
                    Arrays.sort (PRINTERS);
                }
            }
            else
            {
                // Without the file, no printer options or names remain.
                PRINTERMAP.clear();
                PRINTERSPRIORITIZED.clear();
                PRINTERS = new String [0];
            }
        }
        

        /**
         * returns the printer names sorted alphabetically, output via readPrinterCfg(); does not
         * keep the priority order!
         */
        private static String[] getPrinters()
        {
            // Checks for a changed file before returning the sorted array.
            readPrinterCfg( false );
            return PRINTERS;
        }

        public static List<String> getPrintersPrioritized ()
        {
            readPrinterCfg( false );
            // Returns the shared list itself, so its contents are cleared and refilled in place
            // when a later call reloads the file.
            return PRINTERSPRIORITIZED;
        }
        
        /**
         * returns options for a printer queue, output via readPrinterCfg
         * @param printer name of the printer queue
         */
        public static String[] getPrinterOps ( String printer )
        {
            // A null name, or one missing from the config, gives an empty array, so the caller
            // runs without printer options.
            if ( printer != null )
            {
                readPrinterCfg(false);
                if ( PRINTERMAP.containsKey( printer ) )
                {
                    return PRINTERMAP.get (printer);
                }
            }
            return new String[0];
        }
        

            /**
             * Writes HTML parameter input prompts.
             */
            public void printParamInput (IMSession s)
                    throws java.io.IOException
            {
                    // A missing IMGSIZE is treated like an empty string below, so the checkbox
                    // starts checked; only the value None leaves it unchecked.
                    String cPrint    = m_prop.getProperty ("IMGSIZE");
                    // backward compatibility: property may not be set
                    String prnstring = m_prop.getProperty ("PRINTERS", "");
                    // The saved PRINTERS value holds one printer name per line; this set decides
                    // which options are marked selected.
                    Set prns = new HashSet();
                    StringTokenizer tok = new StringTokenizer( prnstring, 
                                                                         "\n" );
                    while ( tok.hasMoreTokens() )
                    {
                        prns.add( tok.nextToken() );
                    }
        
                    if (cPrint == null) cPrint = "";
        
                    // print images checkbox
                    s.out.print ("<TR class=BgShadow><TD align=right>"
                                 + LocalizedMessage.getSimpleMessage( "ACTIONS_PRINT_REPORT_PRINT_IMAGES" )
                                 + ":</TD>");
                    s.out.print ("<TD><INPUT type=checkbox name=cPrint value=yes"
                        + (cPrint.equals ("None") ? "" : " checked"));
                    s.out.println (">"
                        + "</TD></TR>");

                    // Reloads if needed and stores the sorted names, so the options appear
                    // alphabetically, not in file order.
                    PRINTERS = getPrinters();
                    // select printer queues
                    if ( PRINTERS.length > 0 )
                    {
                        s.out.print("<TR class=BgShadow><TD align=right>"
                                    + LocalizedMessage.getSimpleMessage( "ACTIONS_PRINT_REPORT_SELECT_PRINTER" )
                                    + ":</TD>");
                        s.out.println("<TD><select name=cPrinterPreset>");
                            /*
                             * first option will be selected if none is explicitly selected
                             * which might occur if preferences are (not yet) set
                             */
                        boolean setFirst = ( prnstring == null || prnstring.trim().equals( "" ) );
                        for ( int i = 0; i< PRINTERS.length; i++)
                        {
                            String printer = PRINTERS[i];                       
                            // With no saved preset, only the first option alphabetically is marked
                            // selected. Otherwise every saved name found in the config is marked.
                            // For example, names [a, b, c] with preset b\nc mark b and c.
                            String se = (setFirst == true) ? " selected" : (prns.contains( printer ) 
                                                                          ? " selected"
                                                                          : "" );
                            setFirst = false;
                            s.out.println("<option value=\"" + printer +"\""+ se + "> " 
                                                                           + printer + "</option>");
                        }
                        s.out.println("</select></td></tr>");

                    }                    
            }

            /**
             * Handles parameters passed from the paramInput form.
             */
            public void processParamInput (Map<String,String[]> qp, IMSession s)
            {
                    String[] cPrint    = qp.get ("cPrint");
                    String[] cPrinters = qp.get ("cPrinterPreset");
        
                    // An unchecked checkbox is not sent with the form, so a missing or empty
                    // cPrint stores None. The next render then shows the checkbox unchecked, and
                    // runAction1 passes the value on as cSize=None.
                    if ((cPrint == null)
                        || (cPrint.length == 0)
                            || (cPrint [0] == null)
                                || ("".equals (cPrint [0])))
                                {
                                        m_prop.setProperty ("IMGSIZE", "None");
                                }

                    // Without a printer selection the stored PRINTERS value is left unchanged.
                    if ( cPrinters == null || cPrinters.length == 0) return;

                    // Joins the selections with newlines, e.g. [lp1, lp2] becomes lp1\nlp2, the
                    // format that printParamInput and runAction1 split on.
                    String presets = cPrinters[0];
                    for ( int i = 1; i< cPrinters.length; i++)
                    {
                        presets += "\n" + cPrinters[i];
                    }
                    m_prop.setProperty( "PRINTERS", presets );
            }

            /** Returns action extension. */
            public String getExtension ()
            {
                    return "print";
            }

    /** Returns action name. */
    public String getName()
    {
        return "Print Report";
    }
    
    public DcAction.RunResult runAction1(IMSession s, String styiuid)
            throws java.io.IOException
    {
            m_infolog.syslog (6, "running " + getName ()
                + " for " + m_user
                + "'s \"" + m_list
                + "\" list with new study: "
                + styiuid );

            // An unset PRINTERS means no preset was ever saved.
            String prnstring = m_prop.getProperty( "PRINTERS" );
            // no printer selected: run once without printer options
            if ( prnstring == null )
            {
                return ((runAction1( s, styiuid, null ) == true)
                        ? DcAction.RunResult.OK
                        : DcAction.RunResult.RETRY );
            }
            DcAction.RunResult result = DcAction.RunResult.OK;
            // Runs once per stored name; a failed run sets RETRY, but the remaining printers are
            // still processed. An empty value yields no tokens, so nothing runs and OK is
            // returned.
            StringTokenizer tok = new StringTokenizer( prnstring, "\n" );
            while ( tok.hasMoreTokens() )
            {
                if ( runAction1( s, styiuid, tok.nextToken() ) == false)
                {
                    result = DcAction.RunResult.RETRY;
                }
            }
            return result;
    }

    /** Service function called by runAction1. */
    private boolean runAction1( IMSession s, String styiuid, String printer )
            throws java.io.IOException
    {
            // printer holds the queue name which then has to split up into single
        // ops-words => resolving printer name to text and box, etc.
        String[] ops = new String[0];
        // A name absent from the config gets no options from getPrinterOps, so the script still
        // runs for it.
        if ( printer != null )
        {
            ops = getPrinterOps( printer );
        }

        String cPrint = m_prop.getProperty( "IMGSIZE" );
        List commandList = new Vector();
        // The command is the script path, -u user, an optional -c cSize=IMGSIZE, the study UID,
        // then the printer's option words. For example, user dr, IMGSIZE None, study 1.2.3 and
        // options [-P, lp1] give printrep.sh -u dr -c cSize=None 1.2.3 -P lp1.
        commandList.add( IMEnvBase.getEnv( "CASES_HOME" ) + "/" + "printrep.sh" );
        commandList.add( "-u" );
        commandList.add( m_user );

        // The size option is left out entirely when IMGSIZE was never set.
        if ( cPrint != null )
        {
            commandList.add( "-c" );
            commandList.add( "cSize=" + cPrint );
        }
        commandList.add( styiuid );
        commandList.addAll( Arrays.asList( ops ) );

        debug("runAction1: command is "+Helper.toString(commandList));

        Helper.runCommand( (String[])commandList.toArray( new String[commandList.size()]) );

        // The outcome of Helper.runCommand is not inspected, so this returns true whenever the
        // call completes without an exception.
        return true;
    }

    /** Returns the FID for this operation. */
    public String getFID()
    {
        return "APRN";
    }

}
