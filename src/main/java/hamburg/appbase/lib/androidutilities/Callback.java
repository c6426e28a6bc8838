/*
 * Two-way outcome listener: one method for confirm, one for cancel.
 */
package hamburg.appbase.lib.androidutilities;

public interface Callback {
    void onConfirm();
    void onCancel();
}
