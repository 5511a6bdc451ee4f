/*
 * Tests DcCompress.runAction1 on one study. Each frame of each image object is written under
 * FRAMES as study/object_frame, with the saved compress mode as the extension. Non-image objects
 * are skipped, and a missing object file gives RETRY.
 */
package mellevex.actions;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class DcCompressTest extends CourierTestBase
{
    @Test
    public void runMakesEachFrameOfEachImageInTheSavedModeOrCW1() throws Exception
    {
        // im has 2 in the third column, and two frame files, im_1 and im_2, are expected; the
        // report sr gets none.
        sql( "INSERT INTO Dcobject VALUES ('1.3','im',2,512,512,'image'),('1.3','ct',1,64,64,'image'),('1.3','sr',1,0,0,'report')" );
        file( "DATA/1.3/im", "pixels" );
        file( "DATA/1.3/ct", "ct" );
        DcCompress cpr = action( new DcCompress(), "alice", "new" );
        cpr.m_prop.setProperty( "COMPRESSMODE", "CW2" );
        assertEquals( DcAction.RunResult.OK, cpr.runAction1( session, "1.3" ) );
        // The CW2 output is zlib-deflated, so inflating it gives back the bytes of the object
        // file.
        try ( InflaterInputStream in = new InflaterInputStream( new FileInputStream( root + "/FRAMES/1.3/im_2.cw2" ) ) )
        {
            assertEquals( "pixels", new String( in.readAllBytes() ) );
        }
        assertTrue( exists( "FRAMES/1.3/im_1.cw2" ) && exists( "FRAMES/1.3/ct_1.cw2" ) );
        assertFalse( exists( "FRAMES/1.3/sr_1.cw2" ) );

        // An unknown mode falls back to CW1 and is logged.
        cpr.m_prop.setProperty( "COMPRESSMODE", "NOSUCHMODE" );
        cpr.runAction1( session, "1.3" );
        assertTrue( exists( "FRAMES/1.3/im_2.cw1" ) );
        assertTrue( log.toString().contains( "invalid compressMode NOSUCHMODE" ) );
    }

    @Test
    public void missingObjectFileMakesTheStudyRetry() throws Exception
    {
        sql( "INSERT INTO Dcobject VALUES ('1.3','im',1,512,512,'image')" );
        assertEquals( DcAction.RunResult.RETRY, action( new DcCompress(), "alice", "new" ).runAction1( session, "1.3" ) );
    }
}
