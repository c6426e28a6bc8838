/*
 * Accepts a tag and any values and discards them, so these calls print nothing.
 */
package hamburg.appbase.lib.androidutilities;

public class DebugLog {
    public static void log(String tag,Object... data)
    {
    }
}
