package mellevex.util;

import mellevex.imsession.IMSession;

import java.io.PrintWriter;

public class JSHelper
{
    public static void printJsInclude( PrintWriter out, String src )
    {
        out.println( "<SCRIPT src=\"" + src + "\"></SCRIPT>" );
    }

    /** Returns a link that runs the script, shown as a button of the given CSS class and size. */
    public static String getJsButtonLink( IMSession session, String script, String cssClass, int width, int height, String altText )
    {
        return "<A href=\"javascript:" + script + "\" class=" + cssClass + " style=\"display:inline-block;width:" + width
            + "px;height:" + height + "px\" title=\"" + Helper.htmlEncode( altText ) + "\"></A>";
    }
}
