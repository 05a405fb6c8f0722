/*
 * Adds a callback that hands over a map of header names to values.
 */
package cnc.cad.netmaster.callback;

import java.util.Map;

public interface HeaderMapListener extends BaseListener{
    void onHeaders(Map<String, String> headers);
}
