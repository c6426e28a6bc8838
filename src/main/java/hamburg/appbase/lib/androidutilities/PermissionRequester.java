/*
 * Requests permissions and returns a jdeferred promise that callers chain done and fail callbacks
 * on.
 */
package hamburg.appbase.lib.androidutilities;

public interface PermissionRequester {
    org.jdeferred.Promise<Void, Exception, Void> requestPermissions(boolean explain, String... permission);
}
