/*
 * Adds a compression step to the action framework, keeping the chosen mode's name in m_prop under
 * COMPRESSMODE. printParamInput renders that mode as an HTML select and processParamInput stores
 * the submitted choice. runAction1 reads the mode back through getCompMode, and for every frame of
 * every image object in a study it has a Frame check and create the file named with that mode's
 * extension.
 */
package mellevex.actions;

import mellevex.dcprocessing.Frame;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeSet;

/** implements the DICOM Compression action
  */
public class DcCompress extends DcAction {

  private static final String COMPRESSMODE = "COMPRESSMODE";
  private CompressMode DEFAULTCOMPRESSMODE = CompressMode.CW1;

  @Override
  public String getExtension(){ return "cpr"; }

  @Override
  public String getName(){ return "Compress"; }
  @Override
  public String getFID(){ return "ACPR";  }

  private CompressMode getCompMode(){
    CompressMode compMode=DEFAULTCOMPRESSMODE;
    // valueOf throws IllegalArgumentException for a stored name that matches no constant; the
    // catch logs it and keeps the default.
    try{ compMode = CompressMode.valueOf(m_prop.getProperty( COMPRESSMODE, DEFAULTCOMPRESSMODE.name() )); }
    catch( IllegalArgumentException ex ){
      Helper.ERRORLOG("invalid compressMode "+m_prop.getProperty(COMPRESSMODE)+", using default instead");
      Helper.defaultCatch( ex );
    }
    return compMode;
  }

  @Override
  public void printParamInput( IMSession sess ) throws IOException {
    // Wrapping each mode in CompressModeRuntime supplies its display name; the TreeSet orders the
    // options by that type's ordering.
    TreeSet<CompressModeRuntime> compModeList= new TreeSet<CompressModeRuntime>();
    for(CompressMode comp:CompressMode.values())
      compModeList.add(new CompressModeRuntime(this,comp));

    CompressMode compMode=getCompMode();
    sess.out.print( "<TR class=BgShadow><TD align=right>"+LocalizedMessage.getSimpleMessage("ACTIONS_COMPRESS_MODE")+":</TD>" );
    sess.out.print("<TD><select name="+COMPRESSMODE+">");

    for(CompressModeRuntime comp:compModeList){
      String checked = compMode.equals( comp.m_enum ) ? " selected" : "";    
      sess.out.println("<option value=\"" + comp.m_enum.name() + "\""
                        + checked + "> " + comp.m_dispName + "</option>" );
    }

    sess.out.println("</select></TD></TR>");

  }
   
  @Override
  public void processParamInput( Map<String,String[]> parameters, IMSession sess ) {
    CompressMode compMode=DEFAULTCOMPRESSMODE;

    String[] sa = parameters.get( COMPRESSMODE );
    // Only the first submitted value is used. A missing parameter stores the default, and a name
    // that is no constant makes valueOf throw.
    if( sa != null && sa.length > 0 )
      compMode=CompressMode.valueOf( sa[0] );

    m_prop.setProperty( COMPRESSMODE, compMode.name() );
  }

  @Override
  public DcAction.RunResult runAction1( IMSession sess, String styiuid ) throws IOException {
    m_infolog.syslog( 6, "running "+getName()+" for "+m_user+"'s \""+m_list+"\" list with new study: "+styiuid );

    CompressMode compMode= getCompMode();
    try( PreparedStatement stmt =IMEnv.getDB().prepareStatement("SELECT FNAME, NOOFFRAMES FROM Dcobject WHERE STYIUID=?"+" AND IROWS<>0 AND ICOLUMNS<>0") ){
      stmt.setString(1, styiuid);
      ResultSet rs= stmt.executeQuery();

      while(rs.next()){
        String fileName=rs.getString("FNAME");
        int noofframes=rs.getInt("NOOFFRAMES");
        for(int i=1;i<=noofframes;i++){
          // Frames are numbered from 1. For study 1.2, FNAME f and frame 2, the name is 1.2/f_2,
          // then a dot and the mode's extension. A NOOFFRAMES of 0 gives no frames.
          String compFileName = styiuid + "/" + fileName + "_" + Integer.toString( i ) + ( "." + compMode.m_extension );

          try{
            Frame frame=new Frame(compFileName);
            try{
              // Throwable is caught, so errors as well as exceptions end the run with RETRY at
              // once, leaving later frames and rows unvisited.
              frame.checkAndCreateImage();
            }
            catch (Throwable e){ Helper.EXCEPTIONLOG(e); sess.out.println("failed"); return DcAction.RunResult.RETRY;}
          } catch (Exception ex) { Helper.EXCEPTIONLOG(ex); sess.out.println("failed"); return DcAction.RunResult.RETRY; }
	}
      }
   } catch (SQLException ex){ Helper.EXCEPTIONLOG( ex ); sess.out.println( "failed, will retry" ); return DcAction.RunResult.RETRY; }
    return DcAction.RunResult.OK;
  }

      
}
