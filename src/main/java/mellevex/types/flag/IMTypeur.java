package mellevex.types.flag;

import mellevex.imsession.IMEnvBase;

/** User rights: a letter a right. */
public class IMTypeur
{
    public static String fullRight()
    {
        return "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    }

    /** Adds the rights every user is given (setting FORCED_RIGHTS) to the rights. */
    public static String applyForcedRights( String rights )
    {
        StringBuilder sb = new StringBuilder( ( rights == null ) ? "" : rights );
        for ( char c : IMEnvBase.getEnv( "FORCED_RIGHTS" ).toCharArray() )
        {
            if ( sb.indexOf( String.valueOf( c ) ) < 0 )
            {
                sb.append( c );
            }
        }
        return sb.toString();
    }
}
