/*
 * Adds delivery of a SingleFileTestResult to the base start, error and finish callbacks.
 */
package cnc.cad.netmaster.callback;

import cnc.cad.netmaster.data.SingleFileTestResult;

public interface SingleFileListener extends BaseListener {
    /**
     *
     * @param result 单次测试结果回调
     */
    void onSingleFileResult(SingleFileTestResult result);
}
