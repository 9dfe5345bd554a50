/*
 * Callback that a dialog calls once the user confirms its action.
 */
package app.callback;

public interface ConfirmListener {
    void onConfirm();
}
