package mellevex.imtables;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The prior studies found for a study, newest first, each as field id -> value, and those to retrieve. */
public class RelevantResult
{
    public final List<Map<String, String>> m_priors = new ArrayList<Map<String, String>>();
    public final Set<String> m_toRetrieve = new LinkedHashSet<String>();
}
