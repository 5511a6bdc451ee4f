package mellevex.tables;

/** What a table query runs on: the study table. */
public class TableParams
{
    public final String m_table;

    public TableParams( String table )
    {
        m_table = table;
    }
}
