/*
 * Client for the speed-test service. fetchServerList refreshes a caller-owned server list and
 * returns the list version, uploadSpeed posts a finished SpeedTestResult and parses the comparison
 * figures, and fetchPkUserSpeed posts the user's speed and location and returns a competitor
 * record. Each call replaces the inherited params map, posts through buildPost and execute, and
 * reads status, errorMsg and result, with status 1 meaning success. Since params is one shared
 * field, calls on one instance need to run one at a time.
 */
package cnc.cad.netmaster.request;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.LocationRecord;
import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.data.UploadReturn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestRequest extends ApiClient {
    private final static String TAG = SpeedTestRequest.class.getSimpleName();

    /**
     * 获取网测通服务器列表
     */
    public ApiResult<String> fetchServerList(String version, List<ServerInfo> serverInfos) {
        // serverInfos is filled in place: it is cleared and rebuilt only when it is non-null and
        // status is 1, and is otherwise left untouched.
        params = new HashMap<String, Object>();
        params.put("version", version);
        params.put("userId", GlobalApp.getInstance().getUserIdOrSession());
        JSONObject jsonObject = execute(buildPost("https://open.service.example/wstApi/V2GetServList", params));
        ApiResult<String> result = new ApiResult<String>();
        if (jsonObject != null) {
            try {
                // Without a result object, the returned ApiResult keeps its initial values, code
                // and message included.
                if (jsonObject.has("result")) {
                    JSONObject json = jsonObject.getJSONObject("result");

                    if (serverInfos != null && jsonObject.getInt("status") == 1) {
                        // The list is cleared just before parsing, so a JSONException on a later
                        // entry leaves it holding only the entries read so far.
                        serverInfos.clear();
                        JSONArray updates = json.getJSONArray("update");
                        for (int i = 0; i < updates.length(); i++) {
                            ServerInfo serverInfo = new ServerInfo();
                            JSONObject serverJson = (JSONObject) updates.get(i);
                            // Server keys map onto setters as written: id to ServerName, dlurl to
                            // City, upurl to Country, ip to Region, isp to Domain, ispCn to Host,
                            // partition to Port and area to Protocol; readers must use those
                            // getters for these values.
                            serverInfo.setServerName(getJsonString(serverJson, "id"));
                            serverInfo.setCity(getJsonString(serverJson, "dlurl"));
                            serverInfo.setCountry(getJsonString(serverJson, "upurl"));
                            serverInfo.setRegion(getJsonString(serverJson, "ip"));
                            serverInfo.setDomain(getJsonString(serverJson, "isp"));
                            serverInfo.setHost(getJsonString(serverJson, "ispCn"));
                            serverInfo.setPort(getJsonString(serverJson, "partition"));
                            serverInfo.setProtocol(getJsonString(serverJson, "area"));
                            serverInfos.add(serverInfo);
                        }
                    }
                    // code, message and version are set after the list, so a parse failure in the
                    // list leaves them unset.
                    result.code = jsonObject.getInt("status");
                    result.message = jsonObject.getString("errorMsg");
                    result.data = json.getString("version");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 向网测通服务器发送测试结果
     */
    public ApiResult<UploadReturn> uploadSpeed(SpeedTestResult result) {
        params = new HashMap<String, Object>();
        params.put("userId", nullToEmpty(result.getName()));
        params.put("testId", nullToEmpty(result.getTestId()));
        params.put("model", nullToEmpty(result.getPhoneModel()));
        params.put("os", nullToEmpty(result.getOs()));
        params.put("ip", nullToEmpty(result.getIp()));
        params.put("isp", nullToEmpty(result.getIsp()));
        params.put("ispCity", nullToEmpty(result.getCity()));
        params.put("accessType", nullToEmpty(result.getAccessType()));
        // A null or empty address is replaced by a fixed placeholder text.
        String location = nullToEmpty(result.getAddress());
        if (location.isEmpty()) {
            location = "未知";
        }
        params.put("accessLocation", location);

        Map<String, String> positionJson = new HashMap<String, String>();
        // Coordinates are sent as strings from String.valueOf on the doubles.
        positionJson.put("lat", String.valueOf(result.getLatitude()));
        positionJson.put("lon", String.valueOf(result.getLongitude()));
        params.put("position", positionJson);

        Map<String, Object> reportJson = new HashMap<String, Object>();
        reportJson.put("time", String.valueOf(result.getTimestamp()));
        // Speeds are truncated toward zero by the long cast, e.g. 12.9 becomes "12"; upAvgSpeed is
        // filled from getJitter.
        reportJson.put("downAvgSpeed", String.valueOf((long) result.getSpeed()));
        reportJson.put("upAvgSpeed", String.valueOf((long) result.getJitter()));

        List<Map<String, String>> detailsJson = new ArrayList<Map<String, String>>();
        for (SpeedTestResult.Detail detail : result.getDetails()) {
            Map<String, String> detailJson = new HashMap<String, String>();
            detailJson.put("ip", nullToEmpty(detail.name));
            detailJson.put("ispName", nullToEmpty(detail.address));
            detailJson.put("upSpeed", String.valueOf((long) detail.upSpeed));
            detailJson.put("downSpeed", String.valueOf((long) detail.downSpeed));
            // lossRate must contain '%': "12.5%" becomes "12.5", while a string without it makes
            // substring throw, and that throw happens outside any try block here.
            detailJson.put("loss",
                    detail.lossRate.substring(0, detail.lossRate.indexOf('%')));
            detailJson.put("delay", String.valueOf(detail.rtt));
            detailsJson.add(detailJson);
        }
        reportJson.put("detail", detailsJson);
        params.put("report", reportJson);

        JSONObject jsonObject = execute(buildPost("https://open.service.example/wstApi/V2UploadSpeed", params));
        ApiResult<UploadReturn> apiResult = new ApiResult<UploadReturn>();
        if (jsonObject != null) {
            try {
                // data is set only on status 1 with a result object: avgArea goes to uploadSpeed,
                // avgIsp to downloadSpeed, rate to progress and shareUrl to message, each number
                // read through parseInteger.
                if (jsonObject.getInt("status") == 1 && jsonObject.has("result")) {
                    UploadReturn uploadReturn = new UploadReturn();
                    JSONObject job = jsonObject.getJSONObject("result");
                    uploadReturn.uploadSpeed = parseInteger(getJsonString(job, "avgArea")).intValue();
                    uploadReturn.downloadSpeed = parseInteger(getJsonString(job, "avgIsp")).intValue();
                    uploadReturn.progress = parseInteger(getJsonString(job, "rate")).intValue();
                    uploadReturn.message = getJsonString(job, "shareUrl");
                    apiResult.data = uploadReturn;
                }
                // Set after data, so a parse error above skips these and leaves code and message
                // unset.
                apiResult.message = jsonObject.getString("errorMsg");
                apiResult.code = jsonObject.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return apiResult;
    }

    /**
     * 获取网测王速度榜信息
     */
    public ApiResult<LocationRecord> fetchPkUserSpeed(SpeedTestResult result) {
        params = new HashMap<String, Object>();
        params.put("userId", nullToEmpty(result.getName()));
        params.put("ip", nullToEmpty(result.getIp()));
        params.put("isp", nullToEmpty(result.getIsp()));
        params.put("accessType", nullToEmpty(result.getAccessType()));
        // Speed is sent as the raw number here, unlike the truncated strings in uploadSpeed.
        params.put("speed", result.getSpeed());
        String location = nullToEmpty(result.getAddress());
        if (location.isEmpty()) {
            location = "未知";
        }
        params.put("accessLocation", location);
        Map<String, String> positionJson = new HashMap<String, String>();
        positionJson.put("lat", String.valueOf(result.getLatitude()));
        positionJson.put("lon", String.valueOf(result.getLongitude()));
        params.put("position", positionJson);

        JSONObject jsonObject = execute(buildPost("https://open.service.example/wstApi/V3GetPkUserSpeed", params));
        ApiResult<LocationRecord> apiResult = new ApiResult<LocationRecord>();
        if (jsonObject != null) {
            try {
                System.out.println(jsonObject);
                if (jsonObject.getInt("status") == 1 && jsonObject.has("result")) {
                    JSONObject json = jsonObject.getJSONObject("result");
                    LocationRecord record = new LocationRecord();
                    record.setCompetitorId(getJsonString(json, "userId"));
                    record.setCompetitorName(getJsonString(json, "nickName"));
                    // Non-numeric speed text makes parseDouble throw, which the catch absorbs,
                    // leaving data, code and message unset.
                    record.setCompetitorSpeed(Double.parseDouble(getJsonString(json, "speed")));
                    apiResult.data = record;
                }
                apiResult.message = jsonObject.getString("errorMsg");
                apiResult.code = jsonObject.getInt("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return apiResult;
    }
}
