/*
 * Serves the settings page of a courier action. GET and POST both go through show, which finds the
 * action by its extension, sets it up for the user's list and has it print the page. Only POST
 * passes the form parameters, so only POST rebuilds and saves the settings.
 */
package mellevex.actions;

import mellevex.imsession.IMSession;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The settings page of an action: action?user=U&list=L&action=EXT; GET shows the saved settings, POST saves. */
public class DcActionServlet extends HttpServlet
{
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        show( req, resp, false );
    }

    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        show( req, resp, true );
    }

    private void show( HttpServletRequest req, HttpServletResponse resp, boolean save ) throws IOException
    {
        req.setCharacterEncoding( "UTF-8" );
        String user = req.getParameter( "user" );
        String list = req.getParameter( "list" );
        DcAction action = DcAction.forExtension( req.getParameter( "action" ), user, list );
        // An unknown or missing action parameter already makes forExtension return null. User and
        // list are checked after the lookup.
        if ( action == null || user == null || list == null )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND, "usage: action?user=U&list=L&action=EXT" );
            return;
        }
        resp.setContentType( "text/html; charset=UTF-8" );
        IMSession session = new IMSession( user, resp.getWriter(), "W" );
        session.http_server = req.getServerName();
        // With the parameter map, printPage clears m_prop through initProp before reading the
        // form, so any setting the form lacks is dropped.
        action.printPage( session, save ? req.getParameterMap() : null );
    }
}
