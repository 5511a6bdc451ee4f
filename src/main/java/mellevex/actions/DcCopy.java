/*
 * Adds a study to a per-list target folder, either as a copy or as a shortcut. printParamInput
 * writes the shortcut checkbox, the target select and the coercion mapping form. processParamInput
 * turns the submitted values into the TARGETFOLDER and SHORTCUT properties and a coercion text
 * file. initRun must run before runAction1: it fills m_isShortcut and m_targetFolder from those
 * properties and refuses a non-shortcut copy to users without the "CA" right. runAction1 then
 * hands each study to FolderToolbox with those settings.
 */
package mellevex.actions;

import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.IMAdminToolbox;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class DcCopy extends DcAction {

  /**
   * Set by initRun; runAction1 passes its negation to FolderToolbox.addToFolder.
   */
  boolean m_isShortcut;
  /**
   * Set by initRun, which maps an empty or Worklist property to null.
   */
  String m_targetFolder;

/* @see mellevex.actions.DcAction
 */
public void printParamInput( IMSession sess ) throws IOException
{
	String targetFolder = m_prop.getProperty( "TARGETFOLDER" );
	String shortcut     = m_prop.getProperty( "SHORTCUT" );

	sess.out.print( "<TR class=BgShadow>" );
	sess.out.print( "<TD align=right>Shortcut:</TD><TD>" );
	sess.out.print( "<INPUT type=\"checkbox\" name=\"cShortcut\" value=\"true\" " );

	try
	{
		// Users without the "CA" right, and any worklist target, get a disabled, checked box they
		// cannot uncheck.
		if ( ! IMAdminToolbox.hasRightForUser( m_user, "CA" ) )
		{
			sess.out.print( " disabled checked " );
		}
		else if ( targetFolder == null || "Worklist".equals( targetFolder ) || "".equals( targetFolder ) )
		{
			sess.out.print( " disabled checked " );
		}
		else if ( "true".equals( shortcut ) )
		{
			sess.out.print( " checked " );
		}

		sess.out.println( ">" );
		sess.out.print( "</TD></TR><TR class=BgShadow>" );
		sess.out.print( "<TD align=right>" + LocalizedMessage.getSimpleMessage("ACTIONS_COPY_TARGET") + ":</TD><TD>" );
		sess.out.print( "<SELECT name=\"cTargetFolder\"" );
		
		if ( IMAdminToolbox.hasRightForUser( m_user, "CA" ) )
		{
			// The script mirrors the server rule: choosing Worklist disables and checks the box,
			// and any other folder enables it. It is only written for users with the "CA" right,
			// because for others the box stays disabled.
			sess.out.print( " onChange=\"" );
			sess.out.print( "if( options[selectedIndex].value != 'Worklist' ) {" );
			sess.out.print( "document.forms.operForm.cShortcut.disabled=false;" );
			sess.out.print( "} else {" );
			sess.out.print( "document.forms.operForm.cShortcut.disabled=true;" );
			sess.out.print( "document.forms.operForm.cShortcut.checked=true;" );
			sess.out.print( "}\"" );
		}
	} catch( SQLException ex )
	{
		Helper.DEBUG( "Copy Action", "User rights couldn't be detected: " + Helper.toString( ex ) );
	}
	sess.out.println( ">" );
	sess.out.print( "<OPTION VALUE=\"Worklist\"" );
	// A missing or empty target selects the Worklist entry, matching how processParamInput and
	// initRun treat such values.
	if ( targetFolder == null || "Worklist".equals( targetFolder ) || "".equals( targetFolder ) )
	{
		sess.out.print( " selected " );
	}
	sess.out.println( ">" + LocalizedMessage.getSimpleMessage( "ACTIONS_COPY_WORKLIST" ) + "</OPTION>" );
	List folders = FolderToolbox.getFolders( m_user );
	for ( int i = 0; i < folders.size(); i++ )
	{
		String folder = ( String )folders.get( i );
		if ( folder != null )
		{
			sess.out.print( "<OPTION VALUE=\"" + escapeHtml( folder ) + "\"" );
			if ( folder.equals( targetFolder ) )
			{
				sess.out.print( " selected " );
			}
			sess.out.println( ">" + escapeHtml( folder ) + "</OPTION>" );
		}
	}
	sess.out.println( "</SELECT>" );
	sess.out.println( "</TD></TR><TR><TD colspan=2>" );
	
	sess.out.println( DicomToolbox.getMappingForm( sess, getName(), "operForm", false, true, getCoercionFileName() ) );
	
	sess.out.println( "</TD></TR>" );

}

/* @see mellevex.actions.DcAction
 */
public void processParamInput( Map<String,String[]> uParams, IMSession sess )
{
	String[] s = uParams.get( "cTargetFolder" );
	// Only a single, non-empty value is kept. No value, several values or an empty one removes the
	// property, which initRun then treats as the worklist.
	if( s != null && s.length == 1 && s[ 0 ] != null && ! "".equals( s[ 0 ] ) )
	{
		m_prop.setProperty( "TARGETFOLDER", s[ 0 ] );
	}
	else m_prop.remove( "TARGETFOLDER" );

	String targetFolder = m_prop.getProperty( "TARGETFOLDER" );
	if ( targetFolder == null || "Worklist".equals( targetFolder ) || "".equals( targetFolder ) )
	{
		// A worklist target always forces a shortcut, whatever the checkbox sent.
		m_prop.setProperty( "SHORTCUT", "true" );
	}
	else
	{
		s = uParams.get( "cShortcut" );
		// An unchecked checkbox is not submitted. The property is then removed, so the copy is not
		// a shortcut, unless the user lacks the "CA" right: his box is shown disabled and checked.
		if( s != null && s.length == 1 && s[ 0 ] != null )
		{
			m_prop.setProperty( "SHORTCUT", s[ 0 ] );
		}
		else if ( ! hasCopyRight() ) m_prop.setProperty( "SHORTCUT", "true" );
		else m_prop.remove( "SHORTCUT" );
	}

	s = uParams.get( "content" );
	if ( s == null )
	{
		Helper.DEBUG( "processParamInput", "content == null" );
	}
	else
	{
		Helper.DEBUG( "processParamInput", "content.length = " + s.length );
		if ( s.length >= 1 )
		{
			Helper.DEBUG( "processParamInput", "content[ 0 ] = " + s[ 0 ] );
		}
	}
	// Each non-null content value becomes one line ending in a newline; values a and b give a,
	// newline, b, newline. The file is rewritten whenever content is submitted and then checked
	// for syntax.
	if ( s != null && s.length >= 1 )
	{
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < s.length; ++i )
		{
			if ( s[ i ] != null )
			{
				sb.append( s[ i ] + "\n" );
			}
		}
		Helper.writeTextFile( getCoercionFileName(), sb.toString() );
		DicomToolbox.isSyntaxOK( getCoercionFileName(), sess );
	}
}

/** @see mellevex.actions.DcAction
  */
public String getExtension(){ return "copy"; }

/** @see mellevex.actions.DcAction
  */
public String getName(){ return "Copy"; }

/** @see mellevex.actions.DcAction
  */
public String getFID(){ return "ACPY"; }

/** @see mellevex.actions.DcAction
  */
public DcAction.InitStatus initRun() throws Exception {
  m_isShortcut = false;
  m_targetFolder = null;

  m_infolog.syslog( 6, "initializing "+getName()+" for "+m_user+"'s \""+m_list+"\" list" );

  // The rights check reads the stored SHORTCUT value before the worklist fallback below sets it to
  // true. A worklist list whose property is not "true" therefore also fails for a user without the
  // "CA" right.
  m_isShortcut = "true".equals( m_prop.getProperty( "SHORTCUT" ) );
  try{
    if( ! m_isShortcut && ! IMAdminToolbox.hasRightForUser( m_user, "CA" ) ) {

      m_infolog.syslog( 6, "User "+m_user+" has no Copy or Admin right, no copying performed!" );
      return DcAction.InitStatus.FAILED;
    }
  } catch( SQLException e ){
    Helper.ERRORLOG( "CopyAction", "Exception caught while checking user rights: "
                       + Helper.throwable2String( e ) );
    throw e;
  }

  m_targetFolder = m_prop.getProperty( "TARGETFOLDER" );
  if( "".equals( m_targetFolder ) || "Worklist".equals( m_targetFolder ) ) m_targetFolder = null;
  if( m_targetFolder == null ) m_isShortcut = true;

  return DcAction.InitStatus.OK;
}

/** puts the study in the target folder
  *@param sess IMSession for processing
  *@param styiuid a new Study UID that has to be processed by the action
  *@return DcAction.RunResult.OK
  *@throws IOException if something goes wrong
  */
public DcAction.RunResult runAction1( IMSession sess, String styiuid ) throws IOException {
  m_infolog.syslog( 6, "running "+getName()+" for "+m_user+"'s \""+m_list+"\" list with new study: "+styiuid );

  // Both the target and the shortcut flag come from initRun; the call returns OK whatever the
  // folder operation did.
  FolderToolbox.addToFolder( sess, m_targetFolder, styiuid, ! m_isShortcut, getCoercionFileName() );
  return DcAction.RunResult.OK;
}


private String getCoercionFileName()
{
	// For a study file name X this gives X.coercion; the form, the written file and the run all
	// use this one name.
	return getStudyFileName() + ".coercion";
}

/** True when the user has the "CA" right, or when it cannot be detected. */
private boolean hasCopyRight()
{
	try
	{
		return IMAdminToolbox.hasRightForUser( m_user, "CA" );
	}
	catch( SQLException ex )
	{
		Helper.DEBUG( "Copy Action", "User rights couldn't be detected: " + Helper.toString( ex ) );
		// Assuming the right when the lookup fails keeps an unchecked box from being forced to a
		// shortcut.
		return true;
	}
}

/**
 * For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. The argument must not be null.
 */
private static String escapeHtml( String s )
{
	StringBuilder sb = new StringBuilder( s.length() );
	for ( int i = 0; i < s.length(); i++ )
	{
		char c = s.charAt( i );
		switch ( c )
		{
			case '&':  sb.append( "&amp;" );  break;
			case '<':  sb.append( "&lt;" );   break;
			case '>':  sb.append( "&gt;" );   break;
			case '"':  sb.append( "&quot;" ); break;
			case '\'': sb.append( "&#39;" );  break;
			default:   sb.append( c );
		}
	}
	return sb.toString();
}


}
