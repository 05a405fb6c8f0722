package cnc.cad.netmaster.callback;

import cnc.cad.netmaster.data.MytestResult;

/**
 * BaseListener plus a count callback and a single test result.
 */
public interface MyTestListener extends BaseListener {
    void onCount(int count);
    /**
     *
     * @param result 任务测试结果回调
     */
    void onMytestResult(MytestResult result);

}
