package mellevex.taskd;

import java.util.HashMap;
import java.util.Map;

/** What a running script shares with the tasks it starts: the child ids by task name. */
public class IMScriptContext
{
    private final Map<String, Integer> m_childIDs = new HashMap<String, Integer>();

    public void setChildID( String name, int id )
    {
        m_childIDs.put( name, id );
    }
}
