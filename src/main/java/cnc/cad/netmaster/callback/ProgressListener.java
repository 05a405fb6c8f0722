package cnc.cad.netmaster.callback;

import cnc.cad.netmaster.data.SpeedTestResult;

import java.util.List;

/**
 * Adds progress-and-speed updates and the final result list to BaseListener.
 */
public interface ProgressListener extends BaseListener {
    void onProgress(int progress, double speed);

    /** The stage was stopped before it finished. */
    default void onCancel() {
    }

    /**
     *
     * @param results 测速最终结果回调
     */
    void onResults(List<SpeedTestResult.Detail> results);
}
