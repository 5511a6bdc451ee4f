package mellevex.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Study UIDs in the order they came; a unique list takes each study once. */
public class StudyList
{
    private final boolean m_unique;
    private final List<String> m_studies = new ArrayList<String>();

    public StudyList( boolean unique )
    {
        m_unique = unique;
    }

    public void add( String study )
    {
        if ( !m_unique || !m_studies.contains( study ) )
        {
            m_studies.add( study );
        }
    }

    /** Adds the studies of other to this list. */
    public void appendTo( StudyList other )
    {
        for ( String study : other.m_studies )
        {
            add( study );
        }
    }

    public int size()
    {
        return m_studies.size();
    }

    public Iterator<String> getIterator()
    {
        return m_studies.iterator();
    }

    public void clear()
    {
        m_studies.clear();
    }
}
