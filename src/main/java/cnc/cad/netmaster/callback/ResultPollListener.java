/*
 * Adds a callback receiving a ResultPOLL to the base start, error and finish callbacks.
 */
package cnc.cad.netmaster.callback;

import cnc.cad.netmaster.data.ResultPOLL;

public interface ResultPollListener extends BaseListener {
    void onPollResult(ResultPOLL result);
}
