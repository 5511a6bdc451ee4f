/*
 * Lets a user configure a fax action for a study and later faxes the study's report by running an
 * external shell script. printScripts and printParamInput render the settings form from m_prop and
 * from fax.conf, and processParamInput writes the submitted values back into m_prop. At run time,
 * initRun reloads fax.conf into m_faxProps. runAction1 then resolves the number: first the direct
 * PHONE, then a study field, then a scheduler referrer's field. It prepends a line-access prefix
 * and launches printrep.sh. m_prop and m_faxProps are the state these steps share.
 */
package mellevex.actions;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.OperLogEntry;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DcFaxRep extends DcAction {
	/*
	Action attributes:
	IMGSIZE -- size of the images to include in the fax report (None -- no printing)
	PHONE -- phone number to fax the report to
	TELFIELD -- phone number stored in this study field, replaces PHONE if PHONE is empty
	REFERRER -- referrerid stored here
	REFFIELD -- phone number stored in this referrer's field, replaces PHONE if PHONE is empty
	*/

	public IMProperties m_faxProps = new IMProperties();

	/**
	 * Starts from an empty attribute set, dropping any earlier values. Records the owning user,
	 * which runAction1 logs and passes to the script after -u.
	 */
	public void initProp( String user ) {
		m_prop = new IMProperties();
		m_user = user;
	}

	/**
	 * Emits doSubmit, which blocks submission when neither a typed number nor a study field is
	 * chosen. With the scheduler license it also blocks when the referrer or the referrer field is
	 * missing. A typed number is then length-checked.
	 */
	public void printScripts( IMSession ims ) throws IOException {
		super.printScripts( ims );
		ims.out.println( "<SCRIPT>" );
		ims.out.println( "function doSubmit() {" );
		ims.out.println( "form = document.forms[0];" );
		ims.out.print("if( form.elements[ \"cPhone\" ].value=='' && form.elements[ \"cTelField\" ].value==''");
		// The referrer clause is added only under the license because cReferrer and cRefField are
		// only rendered then; without this guard the script would reference elements that do not
		// exist.
		if ( TabBean.hasSchedulerLicense() ) ims.out.print( " && ( form.elements[ \"cReferrer\" ].value=='' || form.elements[ \"cRefField\" ].value=='' ) " );
		ims.out.println( ") {" );
		ims.out.println( "alert( \"" + LocalizedMessage.getSimpleMessage( "ACTIONS_FAX_REPORT_NUMBER_EMPTY" ) + ".\" ); " );
		// Only a typed number is checked: "12345" (5 characters) triggers the alert, while
		// "123456" submits. Numbers taken from a field are not checked here.
		ims.out.println( "} else if( form.elements[ \"cPhone\" ].value != '' && form.elements[ \"cPhone\" ].value.length < 6 ) {" );
		ims.out.println( "alert( \"" + LocalizedMessage.getSimpleMessage( "ACTIONS_FAX_REPORT_NUMBER_SHORT" ) + ".\" ); " );
		ims.out.println( "} else { form.submit(); }" );
		ims.out.println( "}" );
		ims.out.println( "</SCRIPT>\n" );
	}
	public void printParamInput( IMSession ims ) throws IOException {
		// Reads fax.conf first so the prefix default below reflects the current configuration.
		readConfig();
		String imgSize = m_prop.getProperty( "IMGSIZE" );
		if ( null == imgSize ) imgSize = "";
		String phone = m_prop.getProperty( "PHONE" );
		if ( null == phone ) phone = "";
		String telField = m_prop.getProperty( "TELFIELD" );
		if ( null == telField ) telField = "";
		String referrer = m_prop.getProperty( "REFERRER" );
		if ( null == referrer ) referrer = "";
		String refField = m_prop.getProperty( "REFFIELD" );
		if ( null == refField ) refField = "";
		String prefix = m_prop.getProperty( "PREFIX" );
		// Prefix precedence is the stored PREFIX, then faxnumberprefix from fax.conf, then empty.
		// Because processParamInput never stores an empty prefix, the input keeps showing the
		// configured default until the user types one.
		if ( null == prefix ){
			if ( null != m_faxProps.getProperty("faxnumberprefix") )
				prefix = m_faxProps.getProperty("faxnumberprefix");
			else
				prefix = "";
		}
		ims.out.print( "<TR class=BgShadow><TD align=right>" + LocalizedMessage.getSimpleMessage( "ACTIONS_FAX_REPORT_IMAGES" ) + ":</TD>" );
		ims.out.print( "<TD><INPUT type=checkbox name=cPrint value=yes" );
		// The box is checked unless IMGSIZE is exactly "None", so a missing IMGSIZE (turned into
		// "") shows as checked.
		if( !imgSize.equals("None") ) ims.out.print(" checked");
		ims.out.println( "></TD></TR>" );

		ims.out.print( "<TR class=BgShadow><TD align=right>" + LocalizedMessage.getSimpleMessage( "ACTIONS_FAX_REPORT_LINE_ACCESS_NUMBERS" ) + ":</TD>" );
		ims.out.println("<TD><INPUT type=text name=cPrefix size=16 value=\"" + Helper.htmlEncode( prefix, false ) + "\"></TD></TR>");

		ims.out.print( "<TR class=BgShadow><TD align=right>" + LocalizedMessage.getSimpleMessage( "ACTIONS_FAX_REPORT_NUMBER" ) + ":</TD>" );
		ims.out.print( "<TD><INPUT type=text name=cPhone onkeydown=\"return checkForAmount(event,'cPhone')\" size=16 value=\"" );
		ims.out.print( Helper.htmlEncode( phone, false ) );
		ims.out.println("\"></TD></TR>");
		ims.out.print( "<TR class=BgShadow><TD></TD><TD>&nbsp;" + LocalizedMessage.getSimpleMessage( "ACTIONS_FAX_REPORT_STUDY_FIELD" ) + " " );

		ims.out.println( "<SELECT name=cTelField>" );
		IMBaseFieldManager fieldMgr = IMBaseFieldManager.DEFAULTFIELDMANAGER;
		String studyTable = IMEnvBase.getEnv( "STUDYTBL" );
		ims.out.println( "<OPTION value=\"\"" + ( "".equals( telField ) ? " SELECTED " : "" ) + "> ---</OPTION>" );
		// RPPH is listed first, outside the option group, and skipped in the loop below, so it
		// appears once at the top.
		Set<String> specialFields = new HashSet<String>();
		specialFields.add( "RPPH" );
		for ( String field : specialFields ) {
			String fieldDisplayName = fieldMgr.getHeaderName( field );
			fieldDisplayName = Helper.htmlEncode( fieldDisplayName, false );
			ims.out.print( "<OPTION value=\"" + field  + "\"" + ( field.equals( telField ) ? " SELECTED " : "" ) + ">" );
			ims.out.println( fieldDisplayName + "</OPTION>" );
		}
		ims.out.println( "<OPTGROUP>" );
		// The remaining study-table fields, sorted by their UI names.
		for (String field : fieldMgr.sortNonInternalFieldsByUiName(fieldMgr.getFields( studyTable ).toArray( new String[] {} ) ) ) {
			if (specialFields.contains( field ) ) {
				continue;
			}
			String fieldDisplayName = fieldMgr.getHeaderName( field );
			fieldDisplayName = Helper.htmlEncode( fieldDisplayName, false );
			ims.out.print( "<OPTION value=\"" + field  + "\"" + ( field.equals( telField ) ? " SELECTED " : "" ) + ">" );
			ims.out.println( fieldDisplayName + "</OPTION>" );
		}
		ims.out.println( "</OPTGROUP></SELECT></TD></TR>");
		// The referrer picker and referrer-field list exist only with the scheduler license,
		// matching the extra check in doSubmit.
		if ( TabBean.hasSchedulerLicense() ) {
			String refTbl = IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" );
			String cIDField = "0XID";
			String cDispField = "";
			// Repeated cDispField query parameters name the columns the selector popup shows. The
			// ampersands are written as &amp; because the URL sits inside an HTML attribute.
			cDispField += "&amp;cDispField=" + "0XNA";
			cDispField += "&amp;cDispField=" + "0XPI";
			cDispField += "&amp;cDispField=" + "0XCP";
			cDispField += "&amp;cDispField=" + "0XOA";
			cDispField += "&amp;cDispField=" + "0XCI";
			cDispField += "&amp;cDispField=" + "0XST";
			cDispField += "&amp;cDispField=" + "0XOP";
			cDispField += "&amp;cDispField=" + "0XOF";
			cDispField += "&amp;cDispField=" + "0XF2";

			ims.out.print( "<TR class=BgShadow><TD></TD><TD>&nbsp;" + LocalizedMessage.getSimpleMessage( "ACTIONS_FAX_REPORT_REF_PHYSICIAN" ) + " " );
			ims.out.println("<INPUT type=hidden name=cReferrer value=\"" + Helper.htmlEncode( referrer, false ) + "\">" );
			JSHelper.printJsInclude( ims.out, "/cases/js/imPopup.js" );
			JSHelper.printJsInclude( ims.out, "/cases/js/LayoutScripts.js" );
			// Opens the table selector on the referrer table keyed by 0XID. applySelectedValue,
			// defined just below, puts the chosen ID into the hidden cReferrer input and the
			// display values into the refname span.
			String popup = "void IMpopup('/scheduler/valueSelectorPopupTable.jsp"
					+ "?cTable=" + refTbl
					+ "&amp;cIDField=" + cIDField
					+ "&amp;cInputID=xxx"
					+ cDispField
					+ "', 'Value_selector', 1200, 800)";
			ims.out.println(JSHelper.getJsButtonLink( ims, popup, "dotdotButton", 24, 24, LocalizedMessage.getSimpleMessage("ALT_TEXT_SELECT_FROM_TABLE" ) ) );
			ims.out.println ("<Script language=javascript>");
			ims.out.print( "function applySelectedValue(inputID, inputVal, dispValues) {" );
			ims.out.println( "document.forms[0].elements[ \"cReferrer\" ].value=inputVal; document.getElementById( \"refname\" ).innerHTML=dispValues; }" );
			ims.out.println("</script>");
			String refname = "";
			// Looks up the stored referrer's name only for display. On an SQL error the name stays
			// empty and the form still renders.
			if ( !"".equals( referrer ) ) {
				try {
					PreparedStatement stmt = IMEnv.getDB().prepareStatement( "select * from " + IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" ) + " where REFERRERID=?" );
					stmt.setString( 1, referrer );
					ResultSet rs_ref = stmt.executeQuery();
					if ( rs_ref.next() ) {
						refname = rs_ref.getString( "REFERRERNAME" );
					}
					stmt.close();
				} catch ( SQLException se ) {
					Helper.ERRORLOG( "Fax Rep config exception:"+Helper.throwable2String( se ) );
				}
			}
			ims.out.println("&nbsp;<span id=\"refname\">" + IMType.getTypeFor("PN").displayText( refname ) + "</span>" );
			ims.out.println("&nbsp;<SELECT name=cRefField>" );
			ims.out.println( "<OPTION value=\"\"" + ( "".equals( refField) ? " SELECTED " : "" ) + "> ---</OPTION>" );
			for ( String field : fieldMgr.sortNonInternalFieldsByUiName( fieldMgr.getFields( refTbl ).toArray(new String[] {} ) ) ) {
				String fieldDisplayName = fieldMgr.getHeaderName( field );
				fieldDisplayName = Helper.htmlEncode( fieldDisplayName, false );
				ims.out.print( "<OPTION value=\"" + field  + "\"" + ( field.equals( refField ) ? " SELECTED " : "" ) + ">" );
				ims.out.println( fieldDisplayName + "</OPTION>" );
			}
			ims.out.println( "</SELECT></TD></TR>");
		}
	}
	/**
	 * An unchecked checkbox sends no cPrint, so IMGSIZE becomes "None"; a checked box writes
	 * nothing to IMGSIZE. Phone, field and referrer values are copied whenever present, including
	 * empty strings, so clearing an input clears the setting.
	 */
	public void processParamInput( java.util.Map<String,String[]> params, IMSession ims ) {
		String[] p1 = params.get( "cPrint" );
		if( p1 == null || p1.length == 0 || p1[0] == null || "".equals( p1[0] ) ) m_prop.setProperty( "IMGSIZE","None");
		p1 = params.get( "cPhone" );
		if( p1 != null && p1.length >0 && p1[0] != null ) m_prop.setProperty( "PHONE",p1[0]);
		p1 = params.get( "cTelField" );
		if( p1 != null && p1.length >0 && p1[0] != null ) m_prop.setProperty( "TELFIELD",p1[0]);
		p1 = params.get( "cReferrer" );
		if( p1 != null && p1.length >0 && p1[0] != null ) m_prop.setProperty( "REFERRER",p1[0]);
		p1 = params.get( "cRefField" );
		if( p1 != null && p1.length >0 && p1[0] != null ) m_prop.setProperty( "REFFIELD",p1[0]);
		p1 = params.get( "cPrefix" );
		// An empty prefix is not written, so any PREFIX stored before stays unchanged.
		if( p1 != null && p1.length >0 && p1[0] != null && ! "".equals( p1[0] ) ) m_prop.setProperty( "PREFIX", p1[0] );
	}

	public String getExtension() { return( "fax" ); }
	public String getName() { return( "Fax Report" ); }

	/**
	 * Builds m_faxProps from two fax.conf locations: the CONF directory and CASES_HOME/cfg.
	 */
	public void readConfig() {
		m_faxProps = new DualPropsConfigReader( IMEnvBase.getEnv( "CONF" ) + "/fax.conf", IMEnvBase.getEnv( "CASES_HOME" ) + "/cfg/fax.conf" ).getProperties();
	}
	/**
	 * Reloads fax.conf before a run so runAction1 uses the current prefix and driver name.
	 */
	public InitStatus initRun() throws Exception {
		readConfig();
		return( InitStatus.OK );
	}
	/**
	 * Resolves the fax number in order: direct PHONE, study field, referrer field. Only the first
	 * source that is available is used. A missing record or an empty field returns FAIL, an SQL
	 * error returns RETRY, and success launches printrep.sh and returns OK.
	 */
	public RunResult runAction1( IMSession ims, String styiuid ) {
		m_infolog.syslog( 6, "running " + getName() + " for " + m_user + "'s \"" + m_list + "\" list with new study: " + styiuid );
		if( ! TabBean.hasLicense( 4096 ) ) {
			m_infolog.syslog( 3, "No license for fax action" );
			return( RunResult.FAIL );
		}
		String imgSize = m_prop.getProperty( "IMGSIZE" );
		String phone = m_prop.getProperty( "PHONE" );
		if ( null == phone ) phone = "";
		String telField = m_prop.getProperty( "TELFIELD" );
		if ( null == telField ) telField = "";
		String referrer = m_prop.getProperty( "REFERRER" );
		if ( null == referrer ) referrer = "";
		String refField = m_prop.getProperty( "REFFIELD" );
		if ( null == refField ) refField = "";
		String prefix = m_prop.getProperty( "PREFIX" );
		if( null == prefix ) prefix = "";
		// FAX_NUMBER is set to the direct PHONE before any lookup, so this log entry keeps the
		// configured value even when a field supplies the number later.
		OperLogEntry entry = new OperLogEntry( OperLogEntry.LEVEL.STUDY, "fax" );
		entry.setField( OperLogEntry.FIELD.USER, m_user );
		entry.setField( OperLogEntry.FIELD.STUDY, styiuid );
		entry.setField( OperLogEntry.FIELD.FAX_NUMBER, phone );
		// The study field is used only when no direct number is configured.
		if ( "".equals( phone ) && ! "".equals( telField ) ) {
			String colID = IMBaseFieldManager.staticGetDbName( telField );
			if ( null != colID ) {
				try {
					String faxStudyQuery = "select * from " + IMEnvBase.getEnv( "STUDYTBL" ) + " where STYIUID=?";
					PreparedStatement stmt = IMEnv.getDB().prepareStatement( faxStudyQuery );
					stmt.setString( 1, styiuid );
					Helper.DEBUG( "faxfield query:" + faxStudyQuery );
					ResultSet rs = stmt.executeQuery();
					// A missing study row is a permanent FAIL, unlike the SQL exception below,
					// which asks for a RETRY.
					if ( ! rs.next() ) {
						entry.setField( OperLogEntry.FIELD.MESSAGE, "faxfield study not found:" + styiuid );
						entry.log( "faxaction", 0, 3 );
						stmt.close();
						return( RunResult.FAIL );

					}
					String faxPhone = rs.getString( colID );
					if ( null == faxPhone || "".equals( faxPhone ) ) {
						entry.setField( OperLogEntry.FIELD.MESSAGE, "No phone number found in field:" + telField + " for study:" + styiuid + " for Fax action for " + m_user + "'s \"" + m_list + "\" " );
						entry.log( "faxaction", 0, 3 );
						stmt.close();
						return( RunResult.FAIL );
					}
					phone = faxPhone;
					stmt.close();
				} catch ( SQLException se ) {
					Helper.ERRORLOG( "faxfield SQL exception for Fax action for " + m_user + "'s \"" + m_list + "\", Exception is:" + Helper.throwable2String( se ) );
					entry.setField( OperLogEntry.FIELD.MESSAGE, "faxfield SQL exception for Fax action for " + m_user + "'s \"" + m_list + "\" " );
					entry.log( "faxaction", 0, 3 );
					return( RunResult.RETRY );
				}
			} else {
				// An unknown field is logged without returning, so the referrer fallback and the
				// final empty-number check still run.
				entry.setField( OperLogEntry.FIELD.MESSAGE, "Incorrect colid (database name not found):" + telField + " for Fax action for " + m_user + "'s \"" + m_list + "\" " );
				entry.log( "faxaction", 0, 3 );
			}
		}
		// The referrer fallback applies only under the scheduler license, with the number still
		// empty and both a referrer ID and a referrer field set.
		if (  TabBean.hasSchedulerLicense() && "".equals( phone ) && ! "".equals( referrer ) && ! "".equals( refField ) ) {
			String colID = IMBaseFieldManager.staticGetDbName( refField );
			if ( null != colID ) {
				try {
					String faxRefQuery = "select * from " + IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" ) + " where REFERRERID=?";
					PreparedStatement stmt = IMEnv.getDB().prepareStatement( faxRefQuery );
					stmt.setString( 1, referrer );
					Helper.DEBUG( "faxfield query(ref):" + faxRefQuery );
					ResultSet rs = stmt.executeQuery();
					if ( ! rs.next() ) {
						entry.setField( OperLogEntry.FIELD.MESSAGE, "faxfield referrer not found:" + referrer );
						entry.log( "faxaction", 0, 3 );
						stmt.close();
						return( RunResult.FAIL );

					}
					String faxPhone = rs.getString( colID );
					if ( null == faxPhone || "".equals( faxPhone ) ) {
						entry.setField( OperLogEntry.FIELD.MESSAGE, "No phone number found in field:" + refField + " for referrer:" + referrer + " for Fax action for " + m_user + "'s \"" + m_list + "\" " );
						entry.log( "faxaction", 0, 3 );
						stmt.close();
						return( RunResult.FAIL );
					}
					phone = faxPhone;
					stmt.close();
				} catch ( SQLException se ) {
					entry.setField( OperLogEntry.FIELD.MESSAGE, "faxfield SQL exception (ref) for Fax action for " + m_user + "'s \"" + m_list + "\" " );
					entry.log( "faxaction", 0, 3 );
					Helper.ERRORLOG( "faxfield SQL exception (ref) for Fax action for " + m_user + "'s \"" + m_list + "\", Exception is:" + Helper.throwable2String( se ) );
					return( RunResult.RETRY );
				}
			} else {
				entry.setField( OperLogEntry.FIELD.MESSAGE, "Incorrect colid (referrer) (database name not found):" + refField + " for Fax action for " + m_user + "'s \"" + m_list + "\" " );
				entry.log( "faxaction", 0, 3 );
			}
		}
		// Catches every path that ends without a number, for example an unmapped study field with
		// no referrer fallback.
		if ( "".equals( phone ) ) {
			entry.setField( OperLogEntry.FIELD.MESSAGE, "No Fax number for Fax action for " + m_user + "'s \"" + m_list + "\" - no real action was done" );
			entry.log( "faxaction", 0, 3 );
			return( RunResult.FAIL );
		}
		List<String> args = new ArrayList<String>();
		args.add( IMEnvBase.getEnv( "CASES_HOME" ) + "/printrep.sh" );
		args.add( "-f" );
		args.add("-u");
		args.add( m_user );
		// IMGSIZE is null only if processParamInput never stored "None"; in that case -c is left
		// out. Otherwise "None" is passed on as cSize=None.
		if( null != imgSize ) {
			args.add("-c");
			args.add("cSize=" + imgSize );
		}
		args.add( styiuid );
		String finalPrefix = prefix ;
		// The prefix is resolved the same way as the form default. Example: PREFIX unset,
		// faxnumberprefix "9" and phone "5551234" give "95551234" after -J.
		if ( "".equals( finalPrefix ) ) {
			if ( null != m_faxProps.getProperty("faxnumberprefix") )
				finalPrefix = m_faxProps.getProperty("faxnumberprefix");
			else
				finalPrefix = "";
		}
		phone = finalPrefix + phone;
		args.add( "-J" );
		args.add( phone );
		// The printer driver name comes from drivername in fax.conf when that key is present.
		String driver = "fax"; // default value
		String dr = m_faxProps.getProperty( "drivername" );
		if ( null != dr ) driver = dr;
		args.add( "-P" );
		args.add( driver );
		// The full argument list is logged before the script runs.
		Helper.DEBUG( "runAction1: command is " + Helper.toString( args ) );
		Helper.runCommand( args.toArray( new String[args.size() ] ) );
		return( RunResult.OK );
	}
	public String getFID() {
		return( "AFAX" );
	}
}
