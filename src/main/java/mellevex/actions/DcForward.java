/*
 * Implements the Forward batch action, which sends each new study in a list to the selected target
 * devices. printScripts and printParamInput render the settings form, and processParamInput stores
 * the submitted choices in m_prop as TARGET, NOUPDATES, REPORTONLY and PREFETCHLITE. initRun must
 * run before runAction1, because it turns those properties into m_sendUpdates, m_reportOnly,
 * m_rules and the checked device list m_devices. When the local device is db-only, runAction1
 * forwards through one batch call. Otherwise it calls StudyForwarder once per device.
 */
package mellevex.actions;

import com.erad.rmisubstitute.call.datacollector.ForwardDevCollector;
import com.erad.rmisubstitute.call.studybatch.StudyForwarderExecutable;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.http.rmi.BatchStudyCallerFacade;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class DcForward extends DcAction {
  /**
   * Set by initRun: it is true unless NOUPDATES is "yes". It is passed to both forwarding paths in
   * runAction1.
   */
  boolean m_sendUpdates;

  /**
   * Set by initRun to ["report"] when report-only is on, and left null otherwise. Only the
   * per-device StudyForwarder path uses it.
   */
  Vector<String> m_rules;

  boolean m_reportOnly;

  /**
   * Target IDs that initRun found in TARGETTBL and that are not W/V types. This list is rebuilt on
   * every initRun.
   */
  Vector<String> m_devices;

  public void printScripts(IMSession session) throws IOException {
    super.printScripts(session);

    session.out.println("<SCRIPT>");
    // The generated doSubmit blocks submission and shows an alert when no option is chosen in the
    // cTarget list, since selectedIndex is -1 then.
    session.out.println("function doSubmit() {");
    session.out.println("form = document.forms[0];");

    session.out.print("if( form.elements[ \"cTarget\" ].selectedIndex == -1 ) {");
    session.out.println("alert( \"" + LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_NEED_TARGET") + ".\" ); ");
    session.out.println("} else { form.submit(); }");
    session.out.println("}");
    session.out.println("</SCRIPT>\n");
  }

  public void printParamInput(IMSession session) throws IOException {
    boolean onlyframeworks = false;
    try {
      onlyframeworks = DotcomConfig.selfDevice().isDbOnly();
    }
    catch (IMException e) {
      Helper.ERRORLOG("DcForward.createParamInput", e.getMessage());
    }

    // The stored TARGET value is padded with spaces so that each ID can be matched as " ID ". For
    // example, with TARGET "A B", the match on " A " finds A, while an option "AB" is not marked
    // as selected.
    String target = " " + m_prop.getProperty("TARGET", "") + " ";

    session.out.println("<TR class=BgShadow>");

    session.out.println("<TD align=right>"
	+ LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_TARGETS")
	+ ":</TD><TD>"
	+ "<SELECT multiple size=3 name=cTarget>");

    String sql = null;

    // A TreeSet merges the collector results with the database rows, removes duplicates, and keeps
    // the options sorted.
    TreeSet targets = new TreeSet();

    if (onlyframeworks) {
      try {
        HashMap devMap = new ForwardDevCollector().run( RMISubstitute.getContext(session) );
        // For example, collector results {c1:[A,B], c2:[B,C]} leave only B. A null or empty map
        // adds nothing, so only the database rows are listed.
        if( devMap != null && ! devMap.isEmpty() ) {
          // keep only the devices reported by every collector
          Iterator iterator = devMap.values().iterator();
          targets.addAll( (Collection)iterator.next() );
          while( iterator.hasNext() ) {
            targets.retainAll( (Collection)iterator.next() );
          }
        }
      }
      catch( Exception e1 ) {
        Helper.defaultCatch( e1 );
      }
    }

    try {
      Statement st = IMEnv.getDB().createStatement();

      // In db-only mode only W and V targets are listed. Otherwise H targets are excluded, and D
      // targets appear only when the left-joined service row is StrP.
      sql
          = "SELECT distinct ID FROM "
              + IMEnvBase.getEnv("TARGETTBL")
              + " left join "
              + IMEnvBase.getEnv("DEVSERVTBL")
              + " ON ID=DEVICE WHERE "
              + (onlyframeworks
                  ? "TYPE='W' OR TYPE='V'"
                  : "TYPE<>'H' AND (TYPE<>'D' OR SERVICE='StrP')")
              + " order by ID";

      ResultSet rs = st.executeQuery(sql);
      while (rs.next()) {
        targets.add( rs.getString("ID") );
      }
      st.close();

      for (String dev : (TreeSet<String>)targets) {
        String encoded = Helper.htmlEncode(dev);
        String selected = (target.indexOf(" " + dev + " ") == -1)
            ? ""
            : " SELECTED";
        session.out.println("<OPTION " + selected + ">"
            + encoded
            + "</OPTION>");
      }
    }
    catch (Throwable e) {
      // Any failure is rethrown unchecked, together with the query text. That text is still null
      // if the failure happened before sql was assigned.
      throw new RuntimeException( sql + " caused: " + Helper.toString(e) );
    }
    session.out.println("</SELECT></TD></TR>");

    // The updates and report-only checkboxes appear only outside db-only mode. Their stored values
    // still reach initRun either way.
    if (!onlyframeworks) {
      boolean sendUpdates = !"yes".equals( m_prop.getProperty("NOUPDATES") );
      boolean reportOnly = "yes".equals(m_prop.getProperty("REPORTONLY"));

      session.out.print("<TR class=BgShadow>");
      session.out.print("<TD align=right>"
          + LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_UPDATES")
          + ":</TD>");
      session.out.print("<TD><INPUT type=\"checkbox\" value=\"yes\" name=\"cUpdate\""
          + ( sendUpdates ? " checked" : "")
          + ">");
      session.out.println("</TD></TR>");

      session.out.print("<TR class=BgShadow>\n");
      session.out.print("<TD align=right>"
          + LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_REPORT_ONLY")
          + ":</TD>");
      session.out.print("<TD><INPUT type=\"checkbox\" value=\"yes\" name=\"cReportOnly\""
          + ( reportOnly ? " checked" : "")
          + ">");
      session.out.println("</TD></TR>");
    }

    boolean thumbnailsOnly = m_prop.getProperty("PREFETCHLITE", "").equals("yes");
    session.out.print("<TR class=BgShadow>");
    session.out.print("<TD align=right>"
        + LocalizedMessage.getSimpleMessage("ACTIONS_FORWARD_THUMBNAILS_ONLY")
        + "</TD>");
    session.out.print("<TD><INPUT type=\"checkbox\" value=\"yes\" name=\"cPrefetchLite\""
        + ( thumbnailsOnly ? " checked" : "")
        + ">");
    session.out.println("</TD></TR>");
  }

  public void processParamInput(Map<String, String[]> params, IMSession session) {
    // Selected targets are joined with spaces, and substring(1) drops the leading space. For
    // example, ["A","B"] becomes " A B" and then "A B". When nothing is selected, the previous
    // TARGET is kept.
    String[] values = params.get("cTarget");
    if ( values != null && values.length != 0 ) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < values.length; ++i) {
        sb.append(' ').append(values[i]);
      }
      m_prop.setProperty("TARGET", sb.substring(1));
    }

    values = params.get("cUpdate");
    // An unchecked checkbox submits no value, so a missing or empty cUpdate turns updates off.
    if( values == null || values.length == 0 ||
        ( values[0] == null || "".equals( values[0] ) ) ) {
      m_prop.setProperty("NOUPDATES", "yes");
    }

    values = params.get("cReportOnly");
    if ( values != null && values.length >0 ) {
       m_prop.setProperty("REPORTONLY", "yes");
     }

    values = params.get("cPrefetchLite");
    if( values != null && values.length > 0 ) {
      m_prop.setProperty("PREFETCHLITE", "yes");
    }
  }

  /**
   * These three values are the file extension, the display name and the rights code for this
   * action.
   */
  public String getExtension() { return "fwd"; }
  public String getName() { return "Forward"; }
  public String getReqRights() { return "F"; }

  public InitStatus initRun() throws Exception {
    m_sendUpdates = false;
    m_rules = null;
    m_devices = null;

    // The fields are reset first so that values from an earlier run cannot leak into this one.
    m_sendUpdates = ! m_prop.getProperty("NOUPDATES", "").equals("yes");
    m_reportOnly = "yes".equals(m_prop.getProperty("REPORTONLY"));
    if (m_reportOnly) {
      m_rules = new Vector<String>();
      m_rules.add("report");
    }

    String dlist = m_prop.getProperty("TARGET", "");

    m_devices = new Vector<String>();
    boolean hasFw = false;
    try {
      // Each space-separated target is checked against TARGETTBL with its own prepared statement,
      // which is closed on every path through the loop.
      for (StringTokenizer st = new StringTokenizer(dlist," "); st.hasMoreTokens();) {
        String dev = st.nextToken();

        String sql = "select TYPE from "+IMEnvBase.getEnv("TARGETTBL")+" where ID=?";
        PreparedStatement cst = IMEnv.getDB().prepareStatement(sql);
        cst.setString(1, dev);
        ResultSet rs = cst.executeQuery();
        // A target with no row is logged at level 3 and skipped. A row whose TYPE is null raises
        // the caught NullPointerException, and that device is still kept.
        if ( rs.first() ) {
          try {
            // W/V devices are not forwarded to directly
            String typ = rs.getString("TYPE").toUpperCase();
            if( typ.startsWith("W") || typ.startsWith("V") ) {
              hasFw = true;
              cst.close();
              continue;
            }
          }
          catch (NullPointerException e) { }

          m_devices.add(dev);
        }
        else {
          m_infolog.syslog(3, "Device '"+dev+"' was not found");
        }
        cst.close();
      }
    }
    catch (SQLException ex) {
      m_infolog.syslog(3, "SQL Exception was caught while checking target devices: "+Helper.throwable2String(ex));
      throw ex;
    }

    // With no usable device, the run is SKIP if some target was a W/V type and FAILED otherwise.
    // For example, TARGET "W1" gives SKIP, while TARGET "nosuch" gives FAILED.
    if (m_devices.isEmpty()) {
      return hasFw ? InitStatus.SKIP : InitStatus.FAILED;
    }

    return InitStatus.OK;
  }

  public RunResult runAction1(IMSession session, String styiuid) throws IOException {
    m_infolog.syslog(6, "running "+getName()+" for "+m_user+"'s \""+m_list+"\" list with new study: "+styiuid);

    boolean onlyframeworks = false;
    try {
      onlyframeworks = DotcomConfig.selfDevice().isDbOnly();
    } catch (IMException e) {
      Helper.ERRORLOG( "DcForward.createParamInput", e.getMessage());
    }

    // In db-only mode all devices go in one batch call, and any exception makes the study RETRY.
    if (onlyframeworks) {
      try {
        BatchStudyCallerFacade.makeCallWithSession(
            new String[] { styiuid },
            new StudyForwarderExecutable(
                m_devices.toArray(new String[m_devices.size() ]),
                m_user, m_sendUpdates, m_reportOnly ) );
      }
      catch (Exception e) {
        Helper.defaultCatch(e);
        return RunResult.RETRY;
      }
    }
    else {
      // On the first device that fails, the method returns RETRY and does not try the remaining
      // devices in this pass.
      for (String dev : m_devices) {
        if( ! StudyForwarder.forwardStudy(null, styiuid, dev, m_user,
                                          m_sendUpdates, m_rules) ) {
          return RunResult.RETRY;
        }
      }
    }
    return RunResult.OK;
  }

  public RunResult checkFailedOrRetryCondition(IMSession session,
                                               String styiuid) throws Exception {
    // A study with no directory fails for good rather than being retried.
    if( StudyToolbox.getStudyDir( styiuid ) == null ) {
      m_infolog.syslog( 3, "The study "+styiuid+" 's directory doesn't exist"+
                        ", so action "+getName()+" doesn't run for that (failed)" );
      return RunResult.FAIL;
    }

    return RunResult.OK;
  }

  public String getFID() { return "AFWD"; }
}
