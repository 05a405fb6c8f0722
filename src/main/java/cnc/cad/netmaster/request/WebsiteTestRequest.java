/*
 * Sends website test results to the report service. uploadSingleFileTest posts one flat set of
 * fields taken from a SingleFileTestResult. uploadFullPageTest posts the same flat fields, read
 * from the page's file result, plus a listDetectElem list with one map per loaded element. Both
 * methods replace the inherited params field, post it through buildPost and execute, and read
 * status, errorMsg and the reportId inside result into an ApiResult. reportId is read whatever the
 * status is, and a JSONException is printed and swallowed, keeping the fields already set before
 * it.
 */
package cnc.cad.netmaster.request;

import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.FullPageItemResult;
import cnc.cad.netmaster.data.FullPageloadTestResult;
import cnc.cad.netmaster.data.SingleFileTestResult;
import cnc.cad.netmaster.utils.CommonUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsiteTestRequest extends ApiClient {

    private static final String TAG = "WebsiteTestRequest";

    /**
     * Every field comes from target, so target must be non-null. Strings go through nullToEmpty,
     * while numbers are put as their own values.
     */
    public ApiResult<String> uploadSingleFileTest(SingleFileTestResult target) {
        params = new HashMap<String, Object>();
        params.put("testId", nullToEmpty(target.getTestId()));
        // Several keys take getters with unlike names, for example userId from getName() and prov
        // from getUploadUrl(). The value is sent under the key, not the getter name, so a pairing
        // changes what the server receives under that key.
        params.put("userId", nullToEmpty(target.getName()));           /* 用户id */
        params.put("detectIp", nullToEmpty(target.getOutIp())); /* 域名/兼容IP */
        params.put("dns", nullToEmpty(target.getDnsServer()));     /* DNS */
        params.put("isp", nullToEmpty(target.getIsp()));          /* ISP */
        params.put("prov", nullToEmpty(target.getUploadUrl()));       /* 省份 */
        params.put("city", nullToEmpty(target.getIspCity()));       /* 城市 */
        // ispCode and destIspCode below both read getExtraInfo(), so the same value is sent under
        // two keys.
        params.put("ispCode", nullToEmpty(target.getExtraInfo()));     /* ISP */
        params.put("provCode", nullToEmpty(target.getPingHost()));   /* 省份编码 */
        params.put("os", nullToEmpty(target.getOs()));           /* 操作系统 */
        params.put("osVersion", nullToEmpty(target.getOsRelease()));
        params.put("model", nullToEmpty(target.getDeviceModel()));
        params.put("appVersion", nullToEmpty(target.getUserAgent()));
        params.put("accessType", nullToEmpty(target.getAccessType()));
        params.put("accessLocation", nullToEmpty(target.getAddress()));
        // lat and lon are put without nullToEmpty, as whatever the getters return.
        params.put("lat", target.getLatitude());
        params.put("lon", target.getLongitude());
        // The pattern yields 19 characters, four-digit year first and 24-hour time last.
        params.put("detectTime", nullToEmpty(CommonUtils.formatDate(target.getTimestamp(), "yyyy-MM-dd HH:mm:ss")));
        // String.valueOf turns a null url into the four-letter text "null", not an empty string.
        params.put("detectUrl", String.valueOf(target.getUrl()));/* IP或域名 */
        // The (int) casts drop any fraction toward zero, so 12.9 is sent as 12. The same applies
        // to the timing fields below.
        params.put("allTime", (int)target.getTotalTime());        /* time总耗时 */
        // downRate, loss, delay and filesize are put uncast, unlike the timing fields around them.
        params.put("downRate", target.getDownloadSpeed());  /* HTTP速率 */
        params.put("loss", target.getPacketLoss());            /* 丢包率 */
        params.put("delay", target.getPingRtt());           /* 响应时间 */
        params.put("filesize", target.getFileSize());          /* 文件大小 */
        params.put("dnsTime", (int)target.getDnsTime());         /* DNS时间 */
        params.put("connectTime", (int)target.getConnectTime());     /* 连接时间 */
        // sendTime carries getThreadCount() and redirectTime carries getRetryCount(), both uncast.
        params.put("sendTime", target.getThreadCount());        /* 发送时间 */
        params.put("firstPackageTime", (int)target.getFirstByteTime());
        params.put("downTime", (int)target.getDownloadTime());          /* 下载时间 */
        params.put("redirectTime", target.getRetryCount());
        params.put("requestHeader", nullToEmpty(target.getRequestHeaders()));   /* 请求头 */
        params.put("responseHeader", nullToEmpty(target.getResponseHeaders()));
        // The response code is sent as decimal text, for example 404 becomes "404".
        params.put("status", nullToEmpty(String.valueOf(target.getResponseCode())));
        params.put("destIp", nullToEmpty(target.getSourceIp()));
        params.put("destDns", nullToEmpty(target.getRemark()));
        params.put("destIspCode", nullToEmpty(target.getExtraInfo()));    /* 目标ISP编码 */
        params.put("destCityCode", nullToEmpty(target.getExtraData()));  /* 目标城市编码 */
        params.put("destProvCode", nullToEmpty(target.getExtraLog()));   /* 目标省份编码 */

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/UploadWebPageDetect", params));

        ApiResult<String> result = new ApiResult<String>();
        if (object != null) {
            try {
                // status is read first here, so a reply missing errorMsg still keeps code. A reply
                // missing the result object keeps both code and message but leaves data null.
                result.code = object.getInt("status");
                result.message = object.getString("errorMsg");
                JSONObject json = object.getJSONObject("result");
                // reportId is taken even when status is not 1, so any reply that carries it fills
                // data.
                result.data = json.getString("reportId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The top-level fields mirror uploadSingleFileTest. Only testId, userId and detectTime come
     * from target itself; the rest come from its file result.
     */
    public ApiResult<String> uploadFullPageTest(FullPageloadTestResult target) {
        // fileResult is dereferenced outside any try block, so a null file result throws to the
        // caller before anything is sent.
        SingleFileTestResult fileResult = target.getFileResult();
        params = new HashMap<String, Object>();
        params.put("testId", nullToEmpty(target.getTestId()));
        params.put("userId", nullToEmpty(target.getName()));           /* 用户id */
        params.put("detectIp", nullToEmpty(fileResult.getOutIp())); /* 域名/兼容IP */
        params.put("dns", nullToEmpty(fileResult.getDnsServer()));     /* DNS */
        params.put("isp", nullToEmpty(fileResult.getIsp()));          /* ISP */
        params.put("prov", nullToEmpty(fileResult.getUploadUrl()));       /* 省份 */
        params.put("city", nullToEmpty(fileResult.getIspCity()));       /* 城市 */
        params.put("ispCode", nullToEmpty(fileResult.getExtraInfo()));     /* ISP */
        params.put("provCode", nullToEmpty(fileResult.getPingHost()));   /* 省份编码 */
        params.put("os", nullToEmpty(fileResult.getOs()));           /* 操作系统 */
        params.put("osVersion", nullToEmpty(fileResult.getOsRelease()));
        params.put("model", nullToEmpty(fileResult.getDeviceModel()));
        params.put("appVersion", nullToEmpty(fileResult.getUserAgent()));
        params.put("accessType", nullToEmpty(fileResult.getAccessType()));
        params.put("accessLocation", nullToEmpty(fileResult.getAddress()));
        params.put("lat", fileResult.getLatitude());
        params.put("lon", fileResult.getLongitude());
        // The top-level detectTime uses the page's timestamp, not the file result's.
        params.put("detectTime", nullToEmpty(CommonUtils.formatDate(target.getTimestamp(), "yyyy-MM-dd HH:mm:ss")));
        params.put("detectUrl", String.valueOf(fileResult.getUrl()));/* IP或域名 */
        params.put("allTime", (int)fileResult.getTotalTime());        /* time总耗时 */
        params.put("downRate", fileResult.getDownloadSpeed());  /* HTTP速率 */
        params.put("loss", fileResult.getPacketLoss());            /* 丢包率 */
        params.put("delay", fileResult.getPingRtt());           /* 响应时间 */
        params.put("filesize", fileResult.getFileSize());          /* 文件大小 */
        params.put("dnsTime", (int)fileResult.getDnsTime());         /* DNS时间 */
        params.put("connectTime", (int)fileResult.getConnectTime());     /* 连接时间 */
        params.put("sendTime", fileResult.getThreadCount());        /* 发送时间 */
        params.put("firstPackageTime", (int)fileResult.getFirstByteTime());
        params.put("downTime", (int)fileResult.getDownloadTime());          /* 下载时间 */
        params.put("redirectTime", fileResult.getRetryCount());
        params.put("requestHeader", nullToEmpty(fileResult.getRequestHeaders()));   /* 请求头 */
        params.put("responseHeader", nullToEmpty(fileResult.getResponseHeaders()));
        params.put("status", nullToEmpty(String.valueOf(fileResult.getResponseCode())));
        params.put("destIp", nullToEmpty(fileResult.getSourceIp()));
        params.put("destDns", nullToEmpty(fileResult.getRemark()));
        params.put("destIspCode", nullToEmpty(fileResult.getExtraInfo()));    /* 目标ISP编码 */
        params.put("destCityCode", nullToEmpty(fileResult.getExtraData()));  /* 目标城市编码 */
        params.put("destProvCode", nullToEmpty(fileResult.getExtraLog()));   /* 目标省份编码 */

        // One map per item, kept in the order getItems returns them, so elementSeq and list
        // position agree whenever the items are already ordered.
        List<Map<String, Object>> listDetectElem = new LinkedList<Map<String, Object>>();
        // A null item list and an empty one differ: null sends the single placeholder below, while
        // an empty list sends listDetectElem with no entries.
        if(target.getItems()!= null) {
            for (FullPageItemResult itemResult : target.getItems()){
                Map<String, Object> listDetectElemParam = new HashMap<String, Object>();
                listDetectElemParam.put("detectTime", nullToEmpty(CommonUtils.formatDate(itemResult.getTimestamp(), "yyyy-MM-dd HH:mm:ss")));
                listDetectElemParam.put("detectUrl", nullToEmpty(itemResult.getUrl()));
                listDetectElemParam.put("urlType", nullToEmpty(itemResult.getContentType()));
                listDetectElemParam.put("method", nullToEmpty(itemResult.getMethod()));
                // Unlike the top-level timings, the element timings are put without int casts, as
                // their getters return them.
                listDetectElemParam.put("elementSeq", itemResult.getIndex());
                listDetectElemParam.put("startTimeOffset", itemResult.getRelativeStartTime());
                listDetectElemParam.put("filesize", itemResult.getBodySize());
                listDetectElemParam.put("allTime", itemResult.getAllTime());
                listDetectElemParam.put("dnsTime", itemResult.getDnsTime());
                listDetectElemParam.put("connectTime", itemResult.getConnectTime());
                listDetectElemParam.put("sendTime", itemResult.getSendTime());
                listDetectElemParam.put("firstPackageTime", itemResult.getWaitTime());
                listDetectElemParam.put("downTime", itemResult.getDownloadTime());
                listDetectElemParam.put("redirectTime", itemResult.getRedirectTime());
                listDetectElemParam.put("requestHeader", nullToEmpty(itemResult.getRequestHeaders()));
                listDetectElemParam.put("responseHeader", nullToEmpty(itemResult.getResponseHeaders()));
                listDetectElemParam.put("status", nullToEmpty(itemResult.getStatusCode()));
                listDetectElemParam.put("destIp", nullToEmpty(itemResult.getServerIp()));
                listDetectElemParam.put("destDns", nullToEmpty(itemResult.getBypassReason()));
                listDetectElemParam.put("destIspCode", nullToEmpty(itemResult.getSignal()));
                listDetectElemParam.put("destCityCode", nullToEmpty(itemResult.getErrorFrom()));
                listDetectElemParam.put("destProvCode", nullToEmpty(itemResult.getMaaHost()));
                listDetectElem.add(listDetectElemParam);
            }
        } else {
            // The placeholder uses the same keys as a real element, with empty strings for text
            // and 0 for numbers, so the receiving side sees one well-formed entry.
            Map<String, Object> listDetectElemParam = new HashMap<String, Object>();
            listDetectElemParam.put("detectTime", "");
            listDetectElemParam.put("detectUrl", "");
            listDetectElemParam.put("urlType", "");
            listDetectElemParam.put("method", "");
            listDetectElemParam.put("elementSeq", 0);
            listDetectElemParam.put("startTimeOffset", 0);
            listDetectElemParam.put("filesize", 0);
            listDetectElemParam.put("allTime", 0);
            listDetectElemParam.put("dnsTime", 0);
            listDetectElemParam.put("connectTime", 0);
            listDetectElemParam.put("sendTime", 0);
            listDetectElemParam.put("firstPackageTime", 0);
            listDetectElemParam.put("downTime", 0);
            listDetectElemParam.put("redirectTime", 0);
            listDetectElemParam.put("requestHeader", "");
            listDetectElemParam.put("responseHeader", "");
            listDetectElemParam.put("status", "");
            listDetectElemParam.put("destIp", "");
            listDetectElemParam.put("destDns", "");
            listDetectElemParam.put("destIspCode", "");
            listDetectElemParam.put("destCityCode", "");
            listDetectElemParam.put("destProvCode", "");
            listDetectElem.add(listDetectElemParam);
        }
        // The list goes in as a single value under listDetectElem, after all flat fields are set.
        params.put("listDetectElem",listDetectElem);

        JSONObject object = execute(buildPost("https://api.nettest.example/wstApi/UploadFullPageDetect", params));

        ApiResult<String> result = new ApiResult<String>();
        if (object != null) {
            try {
                result.code = object.getInt("status");
                result.message = object.getString("errorMsg");
                // As in uploadSingleFileTest, a missing result object throws here after code and
                // message are set, leaving data null.
                JSONObject json = object.getJSONObject("result");
                result.data = json.getString("reportId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
