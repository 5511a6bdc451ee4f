/*
 * Stand-in for the image codec (no served package reads DICOM): the frame file is the study's object
 * file, deflate-compressed.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

public class Frame
{
    private final String m_name;

    /** name: STUDY/FNAME_N.EXT, frame N of the study's object file FNAME. */
    public Frame( String name )
    {
        m_name = name;
    }

    /** Writes the frame file FRAMES/name unless it is there; throws when the object file is missing. */
    public void checkAndCreateImage() throws IOException
    {
        File frame = new File( IMEnvBase.getEnv( "FRAMES" ), m_name );
        if ( frame.exists() )
        {
            return;
        }
        String object = m_name.substring( 0, m_name.lastIndexOf( '_' ) );
        byte[] data = Files.readAllBytes( new File( IMEnvBase.getEnv( RepositoryHandler.DATA ), object ).toPath() );
        frame.getParentFile().mkdirs();
        try ( OutputStream out = new DeflaterOutputStream( new FileOutputStream( frame ) ) )
        {
            out.write( data );
        }
    }
}
