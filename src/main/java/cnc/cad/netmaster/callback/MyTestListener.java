package cnc.cad.netmaster.callback;

import cnc.cad.netmaster.data.MytestResult;

/**
 * BaseListener plus a progress callback and a single test result.
 */
public interface MyTestListener extends BaseListener {
    void onProgress(int count);
    /**
     *
     * @param result 任务测试结果回调
     */
    void onComplete(MytestResult result);

}
