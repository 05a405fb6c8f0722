/*
 * Parses a JSON timing report in the background and appends one FullPageItemResult per entry of
 * its data array to the list given to the constructor. The caller passes the JSON text as the
 * first execute argument. doInBackground hands it to parseResults, which reads navigationStart as
 * a base time and then copies each entry's timing fields. Items are added from the worker thread
 * to the caller's own list object.
 */
package cnc.cad.netmaster.config;

import android.os.AsyncTask;
import android.text.TextUtils;

import cnc.cad.netmaster.data.FullPageItemResult;
import cnc.cad.netmaster.utils.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElemResultTask extends AsyncTask<String, Void, Void> {
	private static final String TAG = "GetElemResultTask";

	/**
	 * The caller's list that parsing appends to. When it is null, parseResults does nothing.
	 */
	private List<FullPageItemResult> results;

	public ElemResultTask(List<FullPageItemResult> list) {
		results = list;
	}

	@Override
	protected Void doInBackground(String... data) {
		return parseResults(data);
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
	}

	protected Void parseResults(String... params) {
		// Only the first argument is read. An empty or null string, or a null list, skips parsing.
		if (!TextUtils.isEmpty(params[0]) && results != null) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(params[0]);
				// The value is read through toString, so a JSON number or a numeric string both
				// parse. A missing key throws JSONException before any item is added.
				long basetime = Long.parseLong(jsonObj.get("navigationStart")
						.toString());
				JSONArray dataArray = jsonObj.getJSONArray("data");
				for (int i = 0; i < dataArray.length(); i++) {
					FullPageItemResult result = new FullPageItemResult();
					double startTime = JsonUtils.getDouble(
							(JSONObject) dataArray.get(i), "startTime", null);
					int totalTime = JsonUtils.getInteger(
							(JSONObject) dataArray.get(i), "allTime", null);
					// DNS解析时间
					int dnsTime = JsonUtils.getInteger(
							(JSONObject) dataArray.get(i), "dnsTime", null);
					// tcp建立连接的过程时间
					int connectTime = JsonUtils.getInteger(
							(JSONObject) dataArray.get(i), "connectTime", null);
					int sendTime = JsonUtils.getInteger(
							(JSONObject) dataArray.get(i), "sendTime", null);
					// 后端处理完成并写入返回结果之前的时间
					int waitTime = JsonUtils.getInteger(
							(JSONObject) dataArray.get(i), "responseStart", null);
					// 客户端从后端拿到数据的时间
					int downloadTime = JsonUtils.getInteger(
							(JSONObject) dataArray.get(i), "downTime", null);
					// 跳转等待时间
					int redirectTime = JsonUtils.getInteger(
							(JSONObject) dataArray.get(i), "redirectTime", null);

					// startTime is truncated to int before basetime is added, e.g. basetime 1000
					// and startTime 12.7 give 1012.
					result.setTimestamp((int) startTime + basetime);
					String orgUrl = (String) ((JSONObject) dataArray.get(i)).get("name");
					// nonEmpty turns a null or empty name into an empty string.
					result.setUrl(nonEmpty(orgUrl));
					// The index is the 1-based position of the item in the data array.
					result.setIndex(i + 1);
					// Unlike the timestamp, this keeps the fractional part of startTime.
					result.setRelativeStartTime(startTime);
					result.setAllTime(totalTime);
					result.setDnsTime(dnsTime);
					result.setConnectTime(connectTime);
					result.setSendTime(sendTime);
					// waitTime holds the value read from the responseStart key.
					result.setWaitTime(waitTime);
					result.setDownloadTime(downloadTime);
					result.setRedirectTime(redirectTime);
					results.add(result);
				}
			} catch (JSONException e) {
				// Items added before the failing entry stay in the list.
				e.printStackTrace();
			}
			return null;
		}
		return null;
	}

	class ElemWorkerThread extends Thread {
	}

	private String nonEmpty(String srcStr) {
		return (srcStr == null || srcStr.isEmpty()) ? "" : srcStr;
	}
}
