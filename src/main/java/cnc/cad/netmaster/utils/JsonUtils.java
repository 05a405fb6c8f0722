/*
 * Reads typed values from an org.json JSONObject. The caller's default is returned when the object
 * is null, when StringUtils.isEmpty reports the key empty, or when the lookup throws JSONException
 * because the key is missing or the value cannot be converted.
 */
package cnc.cad.netmaster.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static Integer getInteger(JSONObject json, String key,Integer defaultValue){

        if(json != null && !StringUtils.isEmpty(key)){
            try {
                defaultValue = json.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return defaultValue;
    }

    public static Double getDouble(JSONObject json, String key,Double defaultValue){

        if(json != null && !StringUtils.isEmpty(key)){
            try {
                defaultValue = json.getDouble(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return defaultValue;
    }


}
