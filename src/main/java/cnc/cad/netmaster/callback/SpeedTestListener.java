package cnc.cad.netmaster.callback;

import cnc.cad.netmaster.data.SpeedTestResult;

import java.util.List;

/**
 * Same methods as SpeedResultListener, but a separate type, so they are not interchangeable.
 */
public interface SpeedTestListener extends BaseListener {
    void onProgress(int progress, double speed);

    /** The stage was reset to idle. */
    default void onReset() {
    }

    /**
     *
     * @param results 测速最终结果回调
     */
    void onResults(List<SpeedTestResult.Detail> results);
}
