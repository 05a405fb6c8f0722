/*
 * Separate lifecycle callbacks, adding warning and cancel to start, error and finish.
 */
package cnc.cad.netmaster.callback;

public interface LifecycleListener {
    void onStart();
    void onError(String msg);
    void onWarning(String msg);
    void onFinish();
    void onCancel();
}
