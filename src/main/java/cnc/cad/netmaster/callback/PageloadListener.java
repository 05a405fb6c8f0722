/*
 * Adds delivery of a FullPageloadTestResult to the base start, error and finish callbacks.
 */
package cnc.cad.netmaster.callback;

import cnc.cad.netmaster.data.FullPageloadTestResult;

public interface PageloadListener extends BaseListener {
    /**
     *
     * @param result 完整页面加载测试结果
     */
    void onPageloadResult(FullPageloadTestResult result);
}
