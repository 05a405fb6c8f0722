/*
 * Talks to the remote test service for one test task: fetchConfig posts a task id and maps the
 * returned JSON into a MytestConfig, and uploadReport flattens a MytestResult into nested maps and
 * posts them. Both replace the params field inherited from ApiClient at the start of each call,
 * send through buildPost and execute, and read the same envelope of status, errorMsg and result. A
 * status of 1 marks success, and only then is the result payload parsed; otherwise just code and
 * message come back. Because params is a single field, calls on one instance need to run one at a
 * time.
 */
package cnc.cad.netmaster.request;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.MytestConfig;
import cnc.cad.netmaster.data.MytestResult;
import cnc.cad.netmaster.data.ResultCDN;
import cnc.cad.netmaster.data.ResultDNS;
import cnc.cad.netmaster.data.ResultMTR;
import cnc.cad.netmaster.data.ResultPOLL;
import cnc.cad.netmaster.utils.NetworkUtils;
import cnc.cad.netmaster.utils.CommonUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyTestRequest extends ApiClient {
    private final static String TAG = "MyTestRequest";

    /**
     * data is set only when status is 1 and a result object exists; a null response or any JSON
     * error drops the partly filled result and returns an empty ApiResult instead.
     */
    public ApiResult<MytestConfig> fetchConfig(String taskId) {
        ApiResult<MytestConfig> result = new ApiResult<MytestConfig>();
        MytestConfig config = new MytestConfig();

        // A new map per call keeps keys from an earlier request out of this one.
        params = new HashMap<String, Object>();
        params.put("taskId", taskId);
        JSONObject jsonObject = execute(buildPost("https://open.service.example/wstApi/V2GetMytestParameter", params));
        if (jsonObject != null) {
            try {
                // getString and getInt throw when a key is missing, so an envelope lacking
                // errorMsg or status ends in the catch and yields an empty result.
                result.message = jsonObject.getString("errorMsg");
                result.code = jsonObject.getInt("status");
                if (result.code == 1 && jsonObject.has("result")) {
                    config.taskId = taskId;
                    JSONObject job = jsonObject.getJSONObject("result");
                    config.url = getJsonString(job, "website");
                    config.siteName = getJsonString(job, "siteName");
                    config.industry = getJsonString(job, "industry");
                    config.startTime = getJsonString(job, "validTime");
                    // The four isTest flags are required ints, while the item groups below are
                    // optional, so a config can enable a test whose tuning fields are left as
                    // MytestConfig set them.
                    config.isTestDns = job.getInt("isTestDNS");
                    config.isTestMtr = job.getInt("isTestMTR");
                    config.isTestPoll = job.getInt("isTestPOLL");
                    config.isTestCdn = job.getInt("isTestCDN");

                    // Each item group is read only if present, but within a present group every
                    // key is required; one missing key throws and discards the whole config.
                    if (job.has("itemDNS")) {
                        JSONObject item = job.getJSONObject("itemDNS");
                        config.dnsLoss = item.getInt("dnsLoss");
                        config.dnsDelay = item.getInt("dnsDelay");
                    }

                    if (job.has("itemMTR")) {
                        JSONObject item = job.getJSONObject("itemMTR");
                        config.mtrPkgCount = item.getInt("mtrPkgCount");
                        config.mtrTimeOut = item.getInt("mtrTimeOut");
                        config.mtrPeriod = item.getInt("mtrPeriod");
                    }

                    if (job.has("itemPOLL")) {
                        JSONObject item = job.getJSONObject("itemPOLL");
                        config.httpCount = item.getInt("httpCount");
                        config.httpTimeOut = item.getInt("httpTimeOut");
                        config.httpMaxSize = item.getInt("httpMaxSize");
                        config.httpRate = item.getInt("httpRate");
                    }

                    if (job.has("itemCDN")) {
                        JSONObject item = job.getJSONObject("itemCDN");
                        config.cdnHost = item.getString("cdnTarget");
                    }
                    result.data = config;
                }
                // Returned for any parsed envelope, including a non-1 status, in which case data
                // stays unset and the caller gets only code and message.
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ApiResult<MytestConfig>();
    }

    /**
     * Each test section is added only when its result is present, so the server receives only the
     * tests that ran; on success the server's sessionId is written back into the report.
     */
    public ApiResult<String> uploadReport(MytestResult report) {
        ApiResult<String> result = new ApiResult<String>();
        params = new HashMap<String, Object>();
        // Identity fields go through nullToEmpty, while os, model, version and takeTime are passed
        // as they are.
        params.put("sessionId", nullToEmpty(report.getSessionId()));
        params.put("taskId", nullToEmpty(report.getTaskId()));
        params.put("userId", nullToEmpty(report.getName()));
        params.put("ip", nullToEmpty(report.getPublicIp()));
        params.put("isp", nullToEmpty(report.getIspName()));
        params.put("prov", nullToEmpty(report.getProvinceName()));
        // The timestamp is sent as text with a 24-hour clock in the pattern yyyy-MM-dd HH:mm:ss.
        params.put("detectTime", CommonUtils.formatDate(report.getTimestamp(), "yyyy-MM-dd HH:mm:ss"));
        params.put("takeTime", report.getTakeTime());
        params.put("os", report.getOsName());
        params.put("model", report.getDeviceModel());
        params.put("version", NetworkUtils.getVersionName(GlobalApp.getInstance()));

        // DNS data.
        if (report.getDnsResult() != null) {
            // The DNS section holds the overall code, a one-element dnsResolv list for the queried
            // domain, and a dnsServerOut map for the resolver; the same status is repeated at each
            // level.
            ResultDNS dnsResult = report.getDnsResult();
            Map<String, Object> dnsJson = new HashMap<String, Object>();
            dnsJson.put("code", dnsResult.getStatus());

            List<Map<String, Object>> resolvJson = new ArrayList<Map<String, Object>>();
            Map<String, Object> retDnsJson = new HashMap<String, Object>();
            // The lone resolve entry always carries the literal task id "-1", independent of the
            // report's task id.
            retDnsJson.put("taskId", "-1");
            retDnsJson.put("domain", nullToEmpty(dnsResult.getDomain()));
            retDnsJson.put("cname", nullToEmpty(dnsResult.getCname()));
            retDnsJson.put("ip", nullToEmpty(dnsResult.getAnswer()));
            retDnsJson.put("responseTime", dnsResult.getResponseTime());
            retDnsJson.put("code", dnsResult.getStatus());
            resolvJson.add(retDnsJson);
            dnsJson.put("dnsResolv", resolvJson);

            Map<String, Object> serverOutJson = new HashMap<String, Object>();
            serverOutJson.put("ip", nullToEmpty(dnsResult.getDnsServerIp()));
            serverOutJson.put("loss", dnsResult.getDnsServerLoss());
            serverOutJson.put("delay", dnsResult.getDnsServerDelay());
            serverOutJson.put("location", nullToEmpty(dnsResult.getDnsServerLocation()));
            serverOutJson.put("code", dnsResult.getStatus());
            dnsJson.put("dnsServerOut", serverOutJson);

            params.put("resultDNS", dnsJson);
        }

        // MTR data
        if (report.getMtrResult() != null) {
            ResultMTR mtrResult = report.getMtrResult();
            Map<String, Object> mtrJson = new HashMap<String, Object>();
            mtrJson.put("code", mtrResult.getStatus());

            // MTR data is wrapped in a one-element mtrs list, and routeList is added only when
            // hops are present, with one map per hop in the order getHops returns them.
            List<Map<String, Object>> retMtrsJson = new ArrayList<Map<String, Object>>();
            Map<String, Object> retMtrJson = new HashMap<String, Object>();
            retMtrJson.put("taskId", mtrResult.getTaskId());
            retMtrJson.put("domain", mtrResult.getDomain());
            retMtrJson.put("ip", mtrResult.getTargetIp());
            retMtrJson.put("code", mtrResult.getStatus());
            if (mtrResult.getHops() != null) {
                List<Map<String, Object>> routeListJson = new ArrayList<Map<String, Object>>();
                // Each hop sends its index as sequence, avg/min/max latency, loss and routeIp.
                for (ResultMTR.Hop hop : mtrResult.getHops()) {
                    Map<String, Object> retMapJson = new HashMap<String, Object>();
                    retMapJson.put("sequence", hop.getHopIndex());
                    retMapJson.put("avg", hop.getAvgLatency());
                    retMapJson.put("min", hop.getMinLatency());
                    retMapJson.put("max", hop.getMaxLatency());
                    retMapJson.put("loss", hop.getLoss());
                    retMapJson.put("routeIp", hop.getIp());
                    routeListJson.add(retMapJson);
                }
                retMtrJson.put("routeList", routeListJson);
            }
            retMtrsJson.add(retMtrJson);
            mtrJson.put("mtrs", retMtrsJson);

            params.put("resultMTR", mtrJson);
        }

        // HTTP data
        if (report.getPollResult() != null) {
            // One POLL result feeds two sections: resultPOLL with the full per-item timings, and
            // resultPING built from the same items with only addressing, loss and delay.
            ResultPOLL pollResult = report.getPollResult();
            Map<String, Object> httpJson = new HashMap<String, Object>();
            httpJson.put("code", pollResult.getStatus());
            if (pollResult.getPoolItems() != null) {
                List<Map<String, Object>> retHttpsJson = new ArrayList<Map<String, Object>>();
                for (ResultPOLL.PoolItem pollItem : pollResult.getPoolItems()) {
                    Map<String, Object> retMapJson = new HashMap<String, Object>();
                    retMapJson.put("taskId", pollItem.getId());
                    retMapJson.put("url", pollItem.getUrl());
                    retMapJson.put("domain", pollItem.getDomain());
                    retMapJson.put("siteName", pollItem.getSiteName());
                    retMapJson.put("ip", pollItem.getIp());
                    retMapJson.put("destIp", pollItem.getDestIp());
                    retMapJson.put("loss", pollItem.getLoss());
                    retMapJson.put("delay", pollItem.getDelay());
                    retMapJson.put("dnsTime", pollItem.getDnsTime());
                    // Key spellings are part of the wire format: connecTime takes getConnectTime,
                    // firstPackageTime takes getResponseTime, downTime takes getDownloadTime,
                    // status takes getResponseCode and code the item's own status.
                    retMapJson.put("connecTime", pollItem.getConnectTime());
                    retMapJson.put("firstPackageTime", pollItem.getResponseTime());
                    retMapJson.put("redirectTime", pollItem.getRedirectTime());
                    retMapJson.put("downTime", pollItem.getDownloadTime());
                    retMapJson.put("allTime", pollItem.getAllTime());
                    retMapJson.put("filesize", pollItem.getFileSize());
                    retMapJson.put("rate", pollItem.getRate());
                    retMapJson.put("header", pollItem.getHeader());
                    retMapJson.put("tryTimes", pollItem.getTryTimes());
                    retMapJson.put("status", pollItem.getResponseCode());
                    retMapJson.put("code", pollItem.getStatus());
                    retHttpsJson.add(retMapJson);
                }
                httpJson.put("polls", retHttpsJson);
            }
            params.put("resultPOLL", httpJson);

            Map<String, Object> pingJson = new HashMap<String, Object>();
            pingJson.put("code", pollResult.getStatus());
            if (pollResult.getPoolItems() != null) {
                List<Map<String, Object>> retPingsJson = new ArrayList<Map<String, Object>>();
                for (ResultPOLL.PoolItem pollItem : pollResult.getPoolItems()) {
                    Map<String, Object> retMapJson = new HashMap<String, Object>();
                    retMapJson.put("taskId", pollItem.getId());
                    retMapJson.put("domain", pollItem.getDomain());
                    retMapJson.put("siteName", pollItem.getSiteName());
                    retMapJson.put("ip", pollItem.getIp());
                    retMapJson.put("loss", pollItem.getLoss());
                    retMapJson.put("delay", pollItem.getDelay());
                    // In pings every entry's code is the overall poll status, whereas in polls
                    // each entry carries its item's status.
                    retMapJson.put("code", pollResult.getStatus());
                    retPingsJson.add(retMapJson);
                }
                pingJson.put("pings", retPingsJson);
            }
            params.put("resultPING", pingJson);
        }

        // CDN data
        if (report.getCdnResult() != null) {
            ResultCDN cdnResult = report.getCdnResult();
            Map<String, Object> cdnJson = new HashMap<String, Object>();
            cdnJson.put("code", cdnResult.getStatus());
            // The loss key carries the hit count and the delay key the miss count.
            cdnJson.put("loss", cdnResult.getHitCount());
            cdnJson.put("delay", cdnResult.getMissCount());
            params.put("resultCDN", cdnJson);
        }

        // The serialized body is stored on the report before the post, so it is kept even when the
        // upload fails.
        report.setUploadJson(new Gson().toJson(params));

        JSONObject jsonObject = execute(buildPost("https://open.service.example/wstApi/V2UploadMytestReport", params));
        if (jsonObject != null) {
            try {
                result.message = jsonObject.getString("errorMsg");
                result.code = jsonObject.getInt("status");
                if (result.code == 1) {
                    // On status 1 the result url becomes data and the server's sessionId replaces
                    // the one sent; a missing key here throws and the caller gets an empty result.
                    JSONObject json = jsonObject.getJSONObject("result");
                    result.data = json.getString("url");
                    report.setSessionId(json.getString("sessionId"));
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached on a null response or a parse error.
        return new ApiResult<String>();
    }
}
