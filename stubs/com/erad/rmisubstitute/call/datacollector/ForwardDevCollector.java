/* Stand-in for the collector of the forward targets of each server: this machine is the only server. */
package com.erad.rmisubstitute.call.datacollector;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ForwardDevCollector
{
    /** Returns, per server of the context, the devices it forwards to: here the folders in DEVICES. */
    public HashMap<String, List<String>> run( String[] context )
    {
        String[] devices = new File( IMEnvBase.getEnv( "DEVICES" ) ).list();
        HashMap<String, List<String>> map = new HashMap<String, List<String>>();
        for ( String server : context )
        {
            map.put( server, Arrays.asList( ( devices == null ) ? new String[ 0 ] : devices ) );
        }
        return map;
    }
}
