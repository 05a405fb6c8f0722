/*
 * Base callbacks for a task's start, its error message and its finish.
 */
package cnc.cad.netmaster.callback;

public interface BaseListener {
    void onStart();
    void onError(String msg);
    void onFinish();
}
