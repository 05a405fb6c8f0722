/*
 * Wraps individual wstApi endpoints on top of ApiClient. Each signed call fills the inherited
 * params map when it has a body, builds a post with buildPost, runs it through execute, and copies
 * fields of the reply into an ApiResult, a map or a plain string. Because execute returns null on
 * failure, a failed signed call leaves code and message unset in the returned ApiResult, and
 * getDownloadUrl returns an empty string instead. getPublicDns and getIpCoolInfo send unsigned
 * posts straight through httpClient and parse the body themselves. Those two calls therefore skip
 * the decryption and status checks done in execute.
 */
package cnc.cad.netmaster.request;

import android.content.Context;
import android.os.Build;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.IspInfo;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;
import cnc.cad.netmaster.utils.TelephonyTool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class NetApi extends ApiClient {
    private final String logTag = NetApi.class.getSimpleName();
    public static final int DEFAULT_CODE = 11;

    /**
     * 获取本机IP详情
     */
    public ApiResult<IspInfo> getMyIpDetail() {
        // This method fetches the caller's IP details and sends no body.
        String target = "https://api.example/wstApi/V2GetMyIpDetail";
        HttpPost post = buildPost(target, null);
        JSONObject resultJson = this.execute(post);
        // data is set to this IspInfo even when the request fails, so a non-null data does not by
        // itself mean success. Its fields are filled only when the reply contains a result object.
        ApiResult<IspInfo> msg = new ApiResult<IspInfo>();
        IspInfo result = new IspInfo();
        if (resultJson != null) {
            try {
                if (resultJson.has("result")) {
                    JSONObject user = resultJson.getJSONObject("result");
                    result.ip = getJsonString(user, "ip");
                    result.isp = getJsonString(user, "isp");
                    result.ispCn = getJsonString(user, "ispCn");
                    result.city = getJsonString(user, "city");
                    result.cityCn = getJsonString(user, "cityCn");
                    result.province = getJsonString(user, "province");
                    result.provinceCn = getJsonString(user, "provinceCn");
                    // code and message are read after the address fields. A reply with status 1
                    // but no errorMsg therefore keeps the filled fields and the status, but gets
                    // no message.
                    msg.code = resultJson.getInt("status");
                    msg.message = resultJson.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        msg.data = result;
        return msg;
    }

    /**
     * 注册用户
     */
    public ApiResult<String> registerUser(Context ctx) {
        // Sends the IMEI, platform, OS release and device model as plain UTF-8 JSON, since no
        // token key is present. data receives userId; if that field is missing, the JSONException
        // also skips setting code and message.
        String target = "https://api.example/wstApi/V2RegMobileUser";
        String osVersion = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        TelephonyTool telephonyTool = new TelephonyTool(ctx);
        StringBuilder imeibuilder = telephonyTool.getImei();
        // Replaces the inherited params map, so the post built next carries only these four
        // fields.
        params = new HashMap<String, Object>();
        params.put("imei", imeibuilder.toString());
        params.put("os", PLATFORM);
        params.put("osVersion", osVersion);
        params.put("model", model);

        HttpPost post = buildPost(target, params);
        JSONObject resultJson = this.execute(post);

        ApiResult<String> msg = new ApiResult<String>();
        if (resultJson != null) {
            try {
                if (resultJson.has("result")) {
                    JSONObject user = resultJson.getJSONObject("result");
                    msg.data = user.getString("userId");
                    msg.code = resultJson.getInt("status");
                    msg.message = resultJson.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * Maps the reply's downloadUrl to the url key and version to the version key. A missing field
     * becomes an empty string through getJsonString. A missing status or errorMsg skips code and
     * message, but data is already set by then.
     */
    public ApiResult<Map<String, String>> getLatestVersion() {
        // Asks for the latest version for this platform.
        params = new HashMap<String, Object>();
        params.put("os", PLATFORM);
        HttpPost post = buildPost("https://api.example/wstApi/V2GetLatestVersion", params);
        JSONObject resultJson = this.execute(post);

        ApiResult<Map<String, String>> msg = new ApiResult<Map<String, String>>();
        if (resultJson != null) {
            try {
                if (resultJson.has("result")) {
                    Map<String, String> result = new HashMap<String, String>();
                    JSONObject user = resultJson.getJSONObject("result");
                    result.put("url", getJsonString(user, "downloadUrl"));
                    result.put("version", getJsonString(user, "version"));
                    msg.data = result;
                    msg.code = resultJson.getInt("status");
                    msg.message = resultJson.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * 获取下载地址
     */
    public String getDownloadUrl() {
        // Returns the url field of the result object. The result is an empty string when the
        // request fails, the reply lacks a result object or the field is missing. Status and
        // message are not exposed to the caller.
        String target = "https://api.example/wstApi/V2GetDownUrl";
        HttpPost post = buildPost(target, null);
        JSONObject resultJson = this.execute(post);
        String url = "";
        if (resultJson != null) {
            try {
                if (resultJson.has("result")) {
                    JSONObject result = resultJson.getJSONObject("result");
                    url = getJsonString(result, "url");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Unlike the other signed calls, this needs no result object. data is true only for status 1
     * and false for any other status, and it stays null when the request fails.
     */
    public ApiResult<Boolean> sendFeedback(String feedBack, String contact) {
        String target = "https://api.example/wstApi/V2FeedBack";
        params = new HashMap<String, Object>();
        // The sender is identified by the app's user id or session value, together with the app
        // version name.
        params.put("userId", GlobalApp.getInstance().getUserIdOrSession());
        params.put("os", PLATFORM);
        params.put("version", NetworkUtils.getVersionName(GlobalApp.getInstance()));
        params.put("message", feedBack);
        params.put("contact", contact);
        HttpPost post = buildPost(target, params);
        JSONObject resultJson = this.execute(post);

        ApiResult<Boolean> msg = new ApiResult<Boolean>();
        try {
            if (resultJson != null) {
                if (resultJson.getInt("status") == 1) {
                    msg.data = true;
                } else {
                    msg.data = false;
                }
                msg.code = resultJson.getInt("status");
                msg.message = resultJson.getString("errorMsg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Same shape as getLatestVersion, but for the given version. modifyLog, url and modifyTime are
     * copied as strings, and any missing field becomes an empty string. No token key is present,
     * so the body goes out unencrypted.
     */
    public ApiResult<Map<String, String>> getVersionDetail(String version) {
        params = new HashMap<String, Object>();
        params.put("version", version);
        params.put("os", PLATFORM);
        HttpPost post = buildPost("https://api.example/wstApi/V2GetVersionDetail", params);
        JSONObject resultJson = this.execute(post);

        ApiResult<Map<String, String>> msg = new ApiResult<Map<String, String>>();
        if (resultJson != null) {
            try {
                if (resultJson.has("result")) {
                    Map<String, String> result = new HashMap<String, String>();
                    JSONObject user = resultJson.getJSONObject("result");
                    result.put("modifyLog", getJsonString(user, "modifyLog"));
                    result.put("url", getJsonString(user, "url"));
                    result.put("modifyTime", getJsonString(user, "modifyTime"));
                    msg.data = result;
                    msg.code = resultJson.getInt("status");
                    msg.message = resultJson.getString("errorMsg");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * Posts without the signing headers and without going through execute, so the body is parsed
     * as plain JSON and no status check applies. Only the first entry of a comma-separated dns
     * value is kept; for example, "x","y" gives x after stripQuotes. Any failure, including a
     * non-200 status, returns an empty string.
     */
    public String getPublicDns() {
        String result = "";
        HttpPost post = new HttpPost("https://who.example?key=wstong&form=json");
        HttpResponse response = null;
        int statusCode = 0;
        try {
            response = httpClient.execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent()));
                String line = "";
                StringBuffer sb = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                LogUtil.logInfo(logTag, "result：" + sb);
                JSONObject resultJson = new JSONObject(sb.toString());
                String dnsValue = getJsonString(resultJson, "dns");
                // dnsValue comes from getJsonString, so it is never null. A missing field yields
                // an empty string, which stripQuotes cannot cut; the resulting exception lands in
                // the catch below and leaves the result empty.
                if (null != dnsValue && dnsValue.contains(",")) {
                    result = stripQuotes(dnsValue.split(",")[0]);
                } else {
                    result = stripQuotes(dnsValue);
                }
            } else {
                LogUtil.logVerbose(logTag, "request failed errorCode=" + statusCode + "    target="
                        + "https://who.example?key=wstong&form=json");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps the text between the first and last double quote, so "x" becomes x. Text with fewer
     * than two quotes makes substring throw, so callers rely on their own catch; null passes
     * through unchanged.
     */
    private String stripQuotes(String dns) {
        if (null != dns) {
            dns = dns.substring(dns.indexOf('"') + 1, dns.lastIndexOf('"'));
        }
        return dns;
    }

    /**
     * Returns null for a null or empty ip. Otherwise the ip and a licence value computed from it
     * go into the query string, and the post is sent unsigned. data is set only after all seven
     * fields have been read, so any missing field leaves data null, along with code and message.
     */
    public ApiResult<Map<String, String>> getIpCoolInfo(String ip) {
        if (null != ip && !ip.equals("")) {
            String target = "https://api.example/wstApi/WIpCool?ip=%s&wstlicence=%s";
            // The licence is the Base64 of CommonUtils.md5 applied to the ip followed by udt, so
            // it differs for each ip.
            target = String.format(target, ip, CommonUtils.encodeBase64(CommonUtils.md5(ip + "udt")));
            LogUtil.logVerbose(logTag, "ipcool url: " + target);
            ApiResult<Map<String, String>> msg = new ApiResult<Map<String, String>>();
            Map<String, String> result = null;
            HttpPost post = new HttpPost(target);
            HttpResponse response = null;
            int statusCode = 0;
            try {
                response = httpClient.execute(post);
                statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(entity.getContent()));
                    String line = "";
                    StringBuffer sb = new StringBuffer();
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    LogUtil.logInfo(logTag, "ipcool result：" + sb);
                    JSONObject resultJson = new JSONObject(sb.toString());
                    result = new HashMap<String, String>();
                    JSONObject user = resultJson.getJSONObject("result");
                    result.put("ip", user.getString("ip"));
                    // The reply field is read as proviceCn and stored under the provinceCn key, so
                    // the two spellings must stay as they are.
                    result.put("provinceCn", user.getString("proviceCn"));
                    result.put("cityCn", user.getString("cityCn"));
                    result.put("ispCn", user.getString("ispCn"));
                    result.put("province", user.getString("province"));
                    result.put("city", user.getString("city"));
                    result.put("isp", user.getString("isp"));
                    msg.data = result;
                    msg.code = resultJson.getInt("status");
                    msg.message = resultJson.getString("errorMsg");
                } else {
                    // The failure log names the endpoint without its query string, unlike the
                    // earlier log line that prints the full URL.
                    LogUtil.logVerbose(logTag, "request failed errorCode=" + statusCode + "    target="
                            + "https://api.example/wstApi/WIpCool");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return msg;
        } else {
            return null;
        }

    }
}
