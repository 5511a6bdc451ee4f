package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

/** Coercion files: lines (gggg,eeee)=value that set DICOM attributes; blank lines and # comments are allowed. */
public class DicomToolbox
{
    private static final Pattern MAPPING_LINE = Pattern.compile( "\\s*(#.*|\\(\\p{XDigit}{4},\\p{XDigit}{4}\\)=.*)?" );

    /**
     * Returns the HTML to edit the coercion file of the named action in the form formName: a textarea named
     * content. With ownForm the HTML is a form of its own; without editable it is read only.
     */
    public static String getMappingForm( IMSession sess, String name, String formName, boolean ownForm, boolean editable, String file )
    {
        String content = "";
        try
        {
            content = Files.exists( Path.of( file ) ) ? Files.readString( Path.of( file ) ) : "";
        }
        catch ( IOException e )
        {
            Helper.EXCEPTIONLOG( e );
        }
        String html = "<B>" + Helper.htmlEncode( name ) + " coercion, one (gggg,eeee)=value a line:</B><BR>"
            + "<TEXTAREA name=content rows=8 cols=60" + ( editable ? "" : " readonly" ) + ">" + Helper.htmlEncode( content ) + "</TEXTAREA>";
        return ownForm ? "<FORM name=" + formName + " method=post>" + html + "</FORM>" : html;
    }

    /** Prints the lines of the file that break the syntax to the session; false when there are any. */
    public static boolean isSyntaxOK( String file, IMSession sess )
    {
        boolean ok = true;
        try
        {
            List<String> lines = Files.readAllLines( Path.of( file ) );
            for ( int i = 0; i < lines.size(); i++ )
            {
                if ( !MAPPING_LINE.matcher( lines.get( i ) ).matches() )
                {
                    sess.out.println( "Syntax error in line " + ( i + 1 ) + ": " + Helper.htmlEncode( lines.get( i ) ) + "<BR>" );
                    ok = false;
                }
            }
        }
        catch ( IOException e )
        {
            Helper.EXCEPTIONLOG( e );
            return false;
        }
        return ok;
    }
}
