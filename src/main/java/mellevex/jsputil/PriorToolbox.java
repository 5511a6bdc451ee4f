/*
 * Finds and retrieves prior studies for a study. getPriorResult self-joins the study table on the
 * patient id. getPriorResultForAutoRetrieve takes the newest two and has PriorRetrieveManager mark
 * those missing from DATA. doRetrieve then copies the marked ones from ARCHIVE and reports a
 * DcAction.RunResult. The RelevantResult carries the priors and the marked set from step to step,
 * and a null one means the priors could not be read, which gives RETRY.
 */
package mellevex.jsputil;

import mellevex.actions.DcAction;
import mellevex.dcprocessing.PriorRetrieveManager;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.tables.TableParams;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Prior studies: the same patient's earlier studies, retrieved from the ARCHIVE folder into the DATA repository. */
public class PriorToolbox
{
    public enum AutoRetrieveStatus { NOT_IN_DB, NO_AUTORETRIEVE, AUTORETRIEVE }

    /** NOT_IN_DB without a study row, NO_AUTORETRIEVE when the study has no patient id to match priors by. */
    public static AutoRetrieveStatus checkStudyStatus( String study ) throws SQLException
    {
        // The table comes from the STUDYTBL setting, and only the first row's PATID is looked at.
        try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( "SELECT PATID FROM " + IMEnvBase.getEnv( "STUDYTBL" ) + " WHERE STYIUID=?" ) )
        {
            ps.setString( 1, study );
            ResultSet rs = ps.executeQuery();
            if ( !rs.next() )
            {
                return AutoRetrieveStatus.NOT_IN_DB;
            }
            String patid = rs.getString( 1 );
            return ( patid == null || patid.isEmpty() ) ? AutoRetrieveStatus.NO_AUTORETRIEVE : AutoRetrieveStatus.AUTORETRIEVE;
        }
    }

    public static TableParams createTableParams( IMSession session )
    {
        return new TableParams( IMEnvBase.getEnv( "STUDYTBL" ) );
    }

    /**
     * Returns the same patient's studies before the given one, newest first, at most max, with the fields
     * asked for; with sameDay, studies of the same date count too. Null when they cannot be read.
     */
    public static RelevantResult getPriorResult( IMSession session, String study, TableParams params, int max, String[] fields, boolean sameDay )
    {
        String table = params.m_table;
        List<String> cols = new ArrayList<String>();
        for ( String field : fields )
        {
            // Columns come from the prior row p, in the order of fields, so that column i+1 can be
            // read into fields[i] below.
            cols.add( "p." + IMBaseFieldManager.staticGetDbName( field ) );
        }
        // s is the given study's row, and p ranges over the same patient's other rows. For
        // example, a prior dated the same day as s is left out when sameDay is false and kept when
        // it is true. LIMIT keeps at most max rows, newest dates first.
        String sql = "SELECT " + String.join( ", ", cols ) + " FROM " + table + " p JOIN " + table + " s ON s.STYIUID=? AND p.PATID=s.PATID"
            + " AND p.STYIUID<>s.STYIUID AND p.STYDATE" + ( sameDay ? "<=" : "<" ) + "s.STYDATE ORDER BY p.STYDATE DESC LIMIT ?";
        try ( PreparedStatement ps = IMEnv.getDB().prepareStatement( sql ) )
        {
            ps.setString( 1, study );
            ps.setInt( 2, max );
            ResultSet rs = ps.executeQuery();
            RelevantResult rr = new RelevantResult();
            while ( rs.next() )
            {
                Map<String, String> prior = new HashMap<String, String>();
                for ( int i = 0; i < fields.length; i++ )
                {
                    prior.put( fields[ i ], rs.getString( i + 1 ) );
                }
                rr.m_priors.add( prior );
            }
            return rr;
        }
        catch ( SQLException e )
        {
            // Any SQL failure becomes null, which process and doRetrieve report as unreadable
            // priors rather than treating as an empty list.
            Helper.ERRORLOG( "PriorToolbox", "priors of " + study + " not read: " + Helper.throwable2String( e ) );
            return null;
        }
    }

    /** The priors that AutoRetrieve chooses, marked for retrieval. */
    public static RelevantResult getPriorResultForAutoRetrieve( IMSession session, String study )
    {
        // This takes at most 2 priors with strictly earlier dates. SSUI is the key by which
        // process and doRetrieve find each prior in DATA.
        RelevantResult rr = getPriorResult( session, study, createTableParams( session ), 2, new String[] { "NIMG", "SSUI" }, false );
        // process marks only priors with DATA status 4 and stops at the first other nonzero
        // status, leaving later priors unmarked. The message is only logged, and rr is returned
        // anyway.
        String message = PriorRetrieveManager.createSingleRetrieveManager( session, study ).process( rr, session );
        if ( message != null )
        {
            Helper.ERRORLOG( "PriorToolbox", message );
        }
        return rr;
    }

    /** Copies each prior marked for retrieval from the ARCHIVE folder into DATA; OK when all priors are in DATA then. */
    public static DcAction.RunResult doRetrieve( IMSession session, IMScriptContext context, String study, RelevantResult rr )
    {
        if ( rr == null )
        {
            return DcAction.RunResult.RETRY.withInfo( "The prior studies of " + study + " could not be read" );
        }
        List<String> retrieved = new ArrayList<String>();
        List<String> missing = new ArrayList<String>();
        for ( String prior : rr.m_toRetrieve )
        {
            // listFiles gives null when ARCHIVE/prior is not a directory, which leads to the
            // not-in-archive failure below.
            File[] files = new File( IMEnvBase.getEnv( "ARCHIVE" ), prior ).listFiles();
            try
            {
                Path to = Path.of( IMEnvBase.getEnv( RepositoryHandler.DATA ), prior );
                if ( files == null )
                {
                    throw new IOException( "not in the archive" );
                }
                Files.createDirectories( to );
                for ( File f : files )
                {
                    Files.copy( f.toPath(), to.resolve( f.getName() ), StandardCopyOption.REPLACE_EXISTING );
                }
                retrieved.add( prior );
            }
            catch ( IOException e )
            {
                // A failed prior is only logged. The loop goes on, and the check below decides the
                // result.
                Helper.ERRORLOG( "PriorToolbox", "prior " + prior + " not retrieved: " + e );
            }
        }
        // Every prior found is checked, not only the marked ones, so a prior left unmarked when
        // process stopped early still counts as missing unless its status is 0.
        for ( Map<String, String> prior : rr.m_priors )
        {
            if ( RepositoryHandler.checkResourceStatus( RepositoryHandler.DATA, prior.get( "SSUI" ) ) != 0 )
            {
                missing.add( prior.get( "SSUI" ) );
            }
        }
        String info = "Priors of " + study + ": " + rr.m_priors.size() + ", retrieved: " + retrieved + ", missing: " + missing;
        Helper.INFOLOG( info );
        // For example, with 2 priors where one was copied and one is absent from ARCHIVE, the
        // result is RETRY, so runActions keeps the study pending.
        return missing.isEmpty() ? DcAction.RunResult.OK.withInfo( info ) : DcAction.RunResult.RETRY.withInfo( info );
    }
}
