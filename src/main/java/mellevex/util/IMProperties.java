/*
 * A Properties type of its own, adding nothing to Properties.
 */
package mellevex.util;

import java.util.Properties;

public class IMProperties extends Properties
{
}
