/*
 * Adds progress with the current speed, and a final per-server detail list, to the base callbacks.
 */
package cnc.cad.netmaster.callback;

import cnc.cad.netmaster.data.SpeedTestResult;

import java.util.List;

public interface SpeedResultListener extends BaseListener {
    void onProgress(int progress, double speed);
    /**
     *
     * @param results 测速最终结果回调
     */
    void onResults(List<SpeedTestResult.Detail> results);

}
