package mellevex.util;

public class ObsolescenceInfo
{
    /** True when the study's store state marks it obsolete (Obsolete=true). */
    public static boolean isStudyObsolete( String study )
    {
        StoreState ss = new StoreState( study );
        return ss.load() && "true".equals( ss.getAttribute( "Obsolete" ) );
    }
}
