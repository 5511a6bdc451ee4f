package mellevex.taskd;

/** The key under which duplicate tasks collapse. */
public class TaskDuplicate
{
    private final String m_key;
    private final int m_count;

    public TaskDuplicate( String key, int count )
    {
        m_key = key;
        m_count = count;
    }

    public String toString()
    {
        return m_key + "/" + m_count;
    }
}
