package mellevex.taskd;

import java.util.Properties;

/** A task whose queued duplicates collapse into one. */
public interface Collapsible
{
    TaskDuplicate getDuplicateID( Properties properties );
}
