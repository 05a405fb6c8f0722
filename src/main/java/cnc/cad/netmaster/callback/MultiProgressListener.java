package cnc.cad.netmaster.callback;

import cnc.cad.netmaster.data.SpeedTestResult;

import java.util.List;

/**
 * Adds progress, results, count and total-score callbacks on top of BaseListener.
 */
public interface MultiProgressListener extends BaseListener{
    void onProgress(int progress, double speed);

    void onResults(List<SpeedTestResult.Detail> results);

    void onCount(int times);

    /** The test was stopped before it finished. */
    void onCancel();

    /** 总分
     */
    void onScore(double score);
}
