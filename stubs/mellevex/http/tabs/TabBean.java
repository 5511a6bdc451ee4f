/* Stand-in for the licence server: it always refuses. */
package mellevex.http.tabs;

public class TabBean
{
    public static boolean hasLicense( int feature )
    {
        return false;
    }

    public static boolean hasSchedulerLicense()
    {
        return false;
    }
}
