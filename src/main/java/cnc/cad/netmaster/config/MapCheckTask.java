/*
 * AsyncTask that receives a nested string map as its first execute argument and passes it to
 * checkMaps on a background thread. The constructor's list is kept in results.
 */
package cnc.cad.netmaster.config;

import android.os.AsyncTask;

import cnc.cad.netmaster.data.FullPageItemResult;

import java.util.List;
import java.util.Map;

public class MapCheckTask extends AsyncTask<Map<String, Map<String, String>>, Void, Void> {
    private List<FullPageItemResult> results;

    public MapCheckTask(List<FullPageItemResult> list) {
        this.results = list;
    }

    @Override
    protected Void doInBackground(Map<String, Map<String, String>>... data) {
        // checkMaps returns null on every path.
        return checkMaps(data);
    }

    protected Void checkMaps(Map<String, Map<String, String>>... data) {
        if(data[0] != null && data[0].size()<=0) {
        }

        return null;
    }
}
