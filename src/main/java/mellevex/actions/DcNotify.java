/*
 * Implements the Notify action, which emails a report of the new studies in a list. runActions
 * gathers the accession numbers of those studies, renders the "notify" system layout as the HTML
 * body, and sends the mail through sendMail. For a "#" group owner that is not run as a group
 * action, each group member is handled separately. Otherwise a single mail goes to the address
 * from getAddress. printParamInput and processParamInput read and edit the EMAIL property that
 * getAddress prefers over the user table.
 */
package mellevex.actions;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.NotifyDataSource;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DcNotify extends DcAction {
  /**
   * Returns the exit code of the sendmail process. The message is multipart/alternative, with
   * brief as the text/plain part and text as the text/html part. Its boundary is http_server plus
   * "." plus a counter-based token, and the three Content-IDs share that token with the suffixes
   * _0, _1 and _2.
   */
  public static int sendMail(IMSession session, String to, String from, String subj,
		      String brief, String text, String hash)
                    throws IOException, InterruptedException {
    // Line breaks are removed from the header values so that each one stays on its own header
    // line. The brief and text parts are not changed.
    to = singleLine(to);
    from = singleLine(from);
    subj = singleLine(subj);
    String rand = "zzz" + Helper.getCounter();
    String bound = session.http_server+"."+rand;
    String msg = "To: "+to+"\n"+
		"From: "+from+"\n"+
		"Subject: "+subj+"\n"+
		"Mime-Version: 1.0\n"+
		"Content-ID: <"+rand+"_2@"+session.http_server+">\n"+
		"Content-type: multipart/alternative;\n"+
		"      boundary="+bound+"\n"+
		"\n"+
		"--"+bound+"\n"+
		"Content-ID: <"+rand+"_0@"+session.http_server+">\n"+
		"Content-type: text/plain\n"+
		"Content-Description: text\n"+
		"Content-Transfer-Encoding: 8bit\n"+
		"\n"+
		brief+"\n"+
		"--"+bound+"\n"+
		"Content-ID: <"+rand+"_1@"+session.http_server+">\n"+
		"Content-type: text/html\n"+
		"Content-Description: html\n"+
		"Content-Transfer-Encoding: 8bit\n"+
		"\n"+
		text+"\n"+
		"--"+bound+"--\n";

     // A copy of the full message is written to a temporary file, whose name starts with the hash
     // argument followed by a dot.
     Helper.writeTextFile(Files.createTempFile(hash+".", ".mail").toString(), msg);

     // The "--" ends sendmail's option parsing, so the recipient is always read as an address. The
     // message itself is written to the process's standard input, and that stream is closed before
     // waitFor.
     String[] cmd = new String[] { "/usr/sbin/sendmail", "--", to };
     Process prc = Runtime.getRuntime().exec(cmd, null);

     OutputStream os = prc.getOutputStream();
     os.write(msg.getBytes());
     os.close();
     int ret = prc.waitFor();
     prc.destroy();
     return ret;
  }

  private static String singleLine(String value) {
    return value == null ? null : value.replaceAll("[\\r\\n]+", " ");
  }

  public void printParamInput (IMSession session) throws IOException{
      // For a "#" group owner, the form shows no email field. Instead it lists members of the
      // group named after the "#" whose EMAIL is null or has no "@". A database error is printed
      // into the page instead.
      if (m_user.startsWith("#")) {
        session.out.println("<TR class=BgShadow><TD ALIGN=\"RIGHT\" VALIGN=\"TOP\">" + LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_USERS_NO_VALID_EMAIL") + ":</TD><TD>");

        try {
          String sql="SELECT ID, EMAIL FROM "+IMEnvBase.getEnv("ACCESSTBL")+" WHERE AGROUP=?";
          PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
          ps.setString(1, m_user.substring(1));
          ResultSet rs = ps.executeQuery();
          while (rs.next()) {
            String email = rs.getString("EMAIL");
            if (email==null) { // no email
              session.out.println("&nbsp;"+rs.getString("ID")+"<BR>");
              continue;
            }
            if (email.indexOf("@")==-1) { // invalid email
              session.out.println("&nbsp;"+rs.getString("ID")+"<BR>");
            }
          }
        }
        catch (SQLException e) {session.out.print(Helper.throwable2String(e));}
      session.out.println("</TD></TR>");
    }
    else {
      session.out.print("<TR class=BgShadow>");
      session.out.println("<TD align=\"right\">"+LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_EMAIL")+" :</TD>"+
     "<TD><INPUT type=text name=cEmail size=36 value=\""+Helper.htmlEncode(getAddress())+"\"></TD></TR>");
    }
  }

  public void processParamInput(Map<String, String[]> params, IMSession session) {
      String[] value = params.get("cEmail");
      if( value != null ){
        // EMAIL changes only when exactly one non-empty value is submitted. Otherwise the stored
        // address stays as it was.
        if( value.length==1 && (value[0] != null && !"".equals(value[0])) ){
          m_prop.setProperty("EMAIL", value[0]);
        }
      }
  }

  public String getExtension() { return "ntfy"; }
  public String getName() { return "Notify"; }

  /**
   * The EMAIL property is used when it is set. Otherwise the user row is used, formatted as
   * "display name" <email>, with the name passed through the PN type's displayText. A missing
   * user, a null email or any error gives "".
   */
  private String getAddress() {
    if (m_prop.getProperty("EMAIL")!=null) { // contains email?
      return m_prop.getProperty("EMAIL");
    }

    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID,USERNAME,EMAIL,RIGHTS from "+IMEnvBase.getEnv("ACCESSTBL")+" where ID=?")) {
      ps.setString(1, m_user);
      ResultSet rs = ps.executeQuery();
      if ( !rs.next() ) { return ""; } // no such user!

      String email = rs.getString("EMAIL");
      if ( email == null ) { return ""; } // no email
      String name = rs.getString("USERNAME");
      String displayName = IMType.getTypeFor("PN").displayText(name);
      return "\""+displayName+"\" <"+email+">";
    }
    catch (Throwable e) {
      return "";
    }
  }

  public StudyList runActions(IMSession session, StudyList lst) {
    m_infolog.syslog(6, "Running "+getName()+" for "+m_user+"'s \""+m_list+"\" list with "+lst.size()+" new studies");

    StudyList ret = new StudyList(false);

    // Without license 128, nothing is sent. The list is handed over and cleared just as after a
    // normal run.
    if (!TabBean.hasLicense(128))
    {
    	m_infolog.syslog(3, LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_NO_LICENSE"));
      	ret.appendTo(lst);
      	lst.clear();
      	return ret;
    }

    try {
      session.out.println(LocalizedMessage.getSimpleMessage("ACTIONS_NOTIFY_RUNNING_NOTIFY")+"....<BR>");

      boolean group=m_user.startsWith("#");
      boolean newexams = false;
      String groupname="";

      // groupname is m_user without its first character. It is only meaningful when the owner name
      // starts with "#".
      if( group || m_isGroupAction ) {
        groupname=m_user.substring(1);
      }

      // Full rights are the default for "@system" and group owners. Any other owner must exist in
      // ACCESSTBL, or the list is cleared with no mail sent.
      String rights = IMTypeur.fullRight();

      if( ! "@system".equals( m_user ) && ! group ) {
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select RIGHTS from "+IMEnvBase.getEnv("ACCESSTBL")+" where ID=?");
        ps.setString(1, m_user);
        ResultSet rs = ps.executeQuery();
        if ( !rs.next() ) { // no such user!
          ps.close();
          ret.appendTo(lst);
          lst.clear();
          return ret;
        }
        rights = IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
        ps.close();
      }

      String address = getAddress();
      String fromaddress = "\"" + IMEnvBase.getEnv("SHORT_PRODUCT_NAME") +
        " Notification Server\" <noreply@notify.example>";
      StringBuffer accno = new StringBuffer("");
      String subgroupname="";
      String descr=m_user+"'s "+m_list;
      String hash=m_user+"/"+m_list;
      if( group )
        descr="the "+groupname+" group's "+m_list;
      String subj = "Notification";
      List stylist=new ArrayList();
      // Create string body
      Iterator it = lst.getIterator();
      // newexams becomes true for any study in the list. Only studies found in Dcstudy reach
      // stylist and the accession string.
      while( it.hasNext() ){
        newexams = true;
        String styiuid = (String)it.next();
        PreparedStatement p = IMEnv.getDB().prepareStatement(
             "select ACCNO from Dcstudy WHERE STYIUID = ?");
        p.setString(1, styiuid);
        ResultSet rs = p.executeQuery();
        if ( rs.next() ){
          stylist.add(styiuid);
          accno.append(", " + rs.getString("ACCNO"));
        }
        rs.close();
        p.close();
      }
      // substring(2) removes the leading ", " from the accumulated list. For example, ACCNOs 11
      // and 12 build ", 11, 12", which becomes "11, 12".
      String brief =
          "Automated message from "+IMEnvBase.getEnv("PRODUCT_NAME")+"\n"+
          "Updates available for the following exams: "+
          (accno.length()>0?accno.substring(2) : "");

      if (group && !m_isGroupAction)
      {
         String query = "SELECT ID, EMAIL, RIGHTS FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE AGROUP=?";
         PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
         ps.setString(1, groupname);
         ResultSet rs = ps.executeQuery();
         while (rs.next())
         {
            subgroupname = rs.getString("ID");
            // The reg ID is switched to the member only while the layout is loaded, so that each
            // member gets the layout for their own ID. It is then restored before the page is
            // rendered.
            String savedregid = session.getRegID();
            session.setRegID(subgroupname);

            LayoutRoot layout = LayoutCache.getSystemLayout(session, "notify");
            session.setRegID(savedregid);

            String text = layout.getHtml("", LayoutPart.VIEWING,
                                         new NotifyDataSource(session, hash,
                descr, stylist, IMTypeur.applyForcedRights(rs.getString("RIGHTS"))));
            text = "<HTML><HEAD><TITLE>"+IMEnvBase.getEnv("SHORT_PRODUCT_NAME")+" Notification</TITLE></HEAD>\n"+
                   "<BODY>\n"+text+"</BODY></HTML>\n";

        // A member with their own filter file for this list is skipped here, even though their
        // layout has already been rendered.
        if( new File(IMEnvBase.getEnv("USERS_DATA")+"/"+subgroupname+"/filters/"+m_list+".rec").exists() ) {
           continue;
        }

               String email = rs.getString("EMAIL");
               // A member with their own .access.rec is passed to a new DcNotify set up through
               // setGroupList, and no mail is sent to them from this loop.
               if( new File(IMEnvBase.getEnv("USERS_DATA")+
                   "/"+subgroupname+"/filters/.access.rec").exists() ) {
                 session.out.println("User "+subgroupname+" has his own .access list<BR>");
                 DcNotify nr = new DcNotify();
                 nr.setGroupList( subgroupname, m_list, groupname );
                 nr.checkAction( session );
                 continue;
               }
               if( !newexams ) {
                 continue;
               }
               // Members without an email, or whose email has no "@", get a note on the page
               // instead of a mail.
               if( email == null || email.indexOf("@")==-1) {
              session.out.println("User "+subgroupname+" has no email configured. No mail was sent.<BR>\n");
                 continue;
               }

          // Send mail
              int mailerRet = sendMail(session, email, fromaddress, subj, brief, text,
                                       subgroupname );
          session.out.println("Mail sent to "+email+" error code="+mailerRet+"<BR>\n");
          }
         ps.close();
      }
        else
        {
        // The single-owner path renders the layout with the rights worked out above and sends to
        // getAddress. This happens only when the list had at least one study.
        if( newexams ) {
          String savedregid = session.getRegID();
          session.setRegID( m_user );

          LayoutRoot layout = LayoutCache.getSystemLayout(session, "notify");
          session.setRegID( savedregid );

          String text = layout.getHtml("", LayoutPart.VIEWING,
                                       new NotifyDataSource(session, hash, descr,
               stylist, rights));
          text = "<HTML><HEAD><TITLE>"+IMEnvBase.getEnv("SHORT_PRODUCT_NAME") +
                 " Notification</TITLE></HEAD>\n"+
                 "<BODY>\n"+text+"</BODY></HTML>\n";
          // Send mail
          int mailerRet = sendMail(session, address, fromaddress, subj, brief, text,
                                   m_user);
          session.out.println("Mail sent to " + address + " error code=" +
                              mailerRet + "<BR>\n");
            }
          }
      //Clear list
      ret.appendTo(lst);
      lst.clear();
    } catch (Throwable e) {
      m_infolog.syslog(3, "Error occured: "+Helper.throwable2String(e));
    }

    return ret;
  }
  /**
   * Notify never marks a study as failed or to be retried.
   */
  public RunResult checkFailedOrRetryCondition(IMSession session,
                                               String styiuid) throws Exception {
                 return RunResult.OK;
  }
  public String getFID() { return "NOTF"; }
  /**
   * Chunked running is turned off for this action.
   */
  protected boolean supportsChunks() { return false; }
}
