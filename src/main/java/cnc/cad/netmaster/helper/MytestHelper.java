/*
 * Stores and reads network-test data in two tables of the encrypted database that DBService
 * manages. t_mytest_record holds one row per user and task, with its latest time and site name,
 * and t_mytest holds one flattened row per test result. Methods that touch the database pair
 * openDatabase with closeDatabase on the shared DBService. Reads and deletes of the current user's
 * rows go through buildUserFilter, which matches the session key or the user id. saveRecord picks
 * update or insert by first asking recordExists, and toContentValues and readResult are the
 * matching writer and reader for t_mytest rows.
 */
package cnc.cad.netmaster.helper;

import android.content.ContentValues;
import android.database.Cursor;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.MytestConfig;
import cnc.cad.netmaster.data.MytestResult;
import cnc.cad.netmaster.data.ResultDNS;
import cnc.cad.netmaster.data.ResultMTR;
import cnc.cad.netmaster.data.ResultPOLL;
import cnc.cad.netmaster.data.ResultPOLL.PoolItem;
import cnc.cad.netmaster.service.DBService;
import cnc.cad.netmaster.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的测试数据库 helper
 */
public class MytestHelper {
	private static final String TAG = "MytestHelper";
	private DBService dbService;
	
	public MytestHelper() {
		dbService = DBService.getInstance(GlobalApp.getInstance());
	}

	/**
	 * 根据用户和任务ID删除我的测试数据
	 * @param taskId 任务ID
	 */
	public int deleteByTaskId(String taskId) {
		SQLiteDatabase db = dbService.openDatabase();
		String filter = buildUserFilter();
		// When buildUserFilter returns null because neither a session key nor a user id is set,
		// only "task_id = ?" remains, so that task's rows are deleted for every user; otherwise
		// the clause reads, for example, "user_id = 'u1' and task_id = ?". Returns the number of
		// deleted rows.
		int ret = db.delete("t_mytest_record", (filter == null ? "" : filter + " and ") + "task_id = ?", new String[] {taskId});
		dbService.closeDatabase();
		return ret;
	}
	
	/**
	 * 根据用户删除我的测试数据
	 */
	public int deleteAll() {
		SQLiteDatabase db = dbService.openDatabase();
		// A null filter means a null where clause, which deletes every row in t_mytest_record, not
		// just the current user's.
		int ret = db.delete("t_mytest_record", buildUserFilter(), null);
		dbService.closeDatabase();
		return ret;
	}

	/**
	 * 获取我的测试任务信息
	 */
	public List<MytestResult> getTaskRecords() {
		// Stays null, not an empty list, when there are no rows or the query throws, so callers
		// must check for null.
		List<MytestResult> ret = null;
		SQLiteDatabase db = dbService.openDatabase();
		Cursor cursor = null;

		try {
			// Grouping by task_id yields one entry per task, ordered newest datetime first; when
			// both session key and user id are set, a task saved under either id still appears
			// only once.
			cursor = db.query("t_mytest_record", null, buildUserFilter(), null, "task_id", 
					"max(datetime)", "datetime desc");

			if (cursor != null && cursor.moveToFirst()) {
				ret = new ArrayList<MytestResult>();
				do {
					MytestResult result = new MytestResult();
					// The user_id column goes into the name field, the reverse of toContentValues,
					// which writes getName() to user_id.
					result.setName(cursor.getString(cursor.getColumnIndex("user_id")));
					result.setTaskId(cursor.getString(cursor.getColumnIndex("task_id")));
					result.setTimestamp(cursor.getLong(cursor.getColumnIndex("datetime")));
					result.setSiteName(cursor.getString(cursor.getColumnIndex("siteName")));
					ret.add(result);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbService.closeDatabase();
		}

		return ret;
	}

	/**
	 * 保存任务纪录
	 * @param taskId 任务ID
	 * @param datetime 任务时间
	 */
	public long saveRecord(String taskId, long datetime, String siteName) {
		String userId = GlobalApp.getInstance().getUserIdOrSession();
		// recordExists also answers true when its query throws, so a failed check leads to
		// updateRecord.
		if (recordExists(userId, taskId)) {
			return updateRecord(userId, taskId, datetime, siteName);
		} else {
			return insertRecord(userId, taskId, datetime, siteName);
		}
	}
	
	/**
	 * 保存任务纪录
	 * @param userId 用户ID
	 * @param taskId 任务ID
	 * @param datetime 任务时间
	 */
	public long insertRecord(String userId, String taskId, long datetime, String siteName) {
		SQLiteDatabase db = dbService.openDatabase();
	    ContentValues cv = new ContentValues();
		cv.put("user_id", userId);
		cv.put("task_id", taskId);
		cv.put("datetime", datetime);
		cv.put("siteName", siteName);
		long ret = -1;
		try {
			// insert returns the new row id, or -1 on failure; an exception also leaves -1.
			ret = db.insert("t_mytest_record", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbService.closeDatabase();
		return ret;
	}

	public long updateRecord(String userId, String taskId, long datetime, String siteName) {
		SQLiteDatabase db = dbService.openDatabase();
	    ContentValues cv = new ContentValues();
		cv.put("datetime", datetime);
		cv.put("siteName", siteName);
		long ret = -1;
		try {
			// Only datetime and siteName change; returns the number of matching rows, which is 0
			// when no row has this user and task.
			ret = db.update("t_mytest_record", cv, 
					"user_id = ? and task_id = ?", new String[] {userId, taskId});
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbService.closeDatabase();
		return ret;
	}
	
	/**
	 * 判断任务纪录是否存在
	 * @param userId 用户ID
	 * @param taskId 任务ID
	 */
	private boolean recordExists(String userId, String taskId) {
		SQLiteDatabase db = dbService.openDatabase();
		try {
			// Only the _id column is fetched, because the method needs nothing beyond whether at
			// least one row matches.
			Cursor cursor = db.query("t_mytest_record", new String[]{"_id"}, 
					"user_id = ? and task_id = ?", new String[]{userId, taskId}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.close();
				dbService.closeDatabase();
				return true;
			}
			if (cursor != null) {
				cursor.close();
			}
			dbService.closeDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			dbService.closeDatabase();
			// A failed query is reported as an existing record, so saveRecord goes to
			// updateRecord.
			return true;
		}
		return false;
	}

	/**
	 * 保存MyTestResult
	 * @param result MyTestResult实例
	 */
	public long insertResult(MytestResult result) {
		SQLiteDatabase db = dbService.openDatabase();
		// A null result gives empty ContentValues.
		ContentValues cv = toContentValues(result);
		long ret = -1;
		try {
			ret = db.insert("t_mytest", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbService.closeDatabase();
		return ret;
	}
	
	/**
	 * 由MytestResult转换成 ContentValues 结构
	 * @param result MyTestResult实例
	 */
	private ContentValues toContentValues(MytestResult result) {
		ContentValues cv = new ContentValues();
		if (result != null) {
			cv.put("test_id", CommonUtils.nullToEmpty(result.getTestId()));
			cv.put("user_id", CommonUtils.nullToEmpty(result.getName()));
			cv.put("datetime", result.getTimestamp());
			cv.put("task_id", CommonUtils.nullToEmpty(result.getTaskId()));
			// Column names differ from the fields they hold: ip gets the public IP, location the
			// ISP name, access_type the local IP and access_isp the province name; readResult
			// relies on the same mapping.
			cv.put("ip", CommonUtils.nullToEmpty(result.getPublicIp()));
			cv.put("location", CommonUtils.nullToEmpty(result.getIspName()));
			cv.put("take_time", result.getTakeTime());
			cv.put("access_type", CommonUtils.nullToEmpty(result.getLocalIp()));
			cv.put("result_url", CommonUtils.nullToEmpty(result.getResultUrl()));
			cv.put("access_isp", CommonUtils.nullToEmpty(result.getProvinceName()));
			
			//config
			MytestConfig config = result.getConfig();
			// A missing config is replaced by a default MytestConfig, so the JSON always carries
			// every key that readResult later reads with getString or getInt, which throw on a
			// missing key.
			if (config == null) {
				config = new MytestConfig();
			}
			Map<String, Object> configMap = new HashMap<String, Object>();
			configMap.put("website", CommonUtils.nullToEmpty(config.url));
			configMap.put("siteName", config.siteName);
			configMap.put("isTestDNS", config.isTestDns);
			configMap.put("isTestMTR", config.isTestMtr);
			configMap.put("isTestPOLL", config.isTestPoll);
			configMap.put("mtrPkgCount", config.mtrPkgCount);
			configMap.put("mtrTimeOut", config.mtrTimeOut);
			configMap.put("mtrPeriod", config.mtrPeriod);
			configMap.put("httpCount", config.httpCount);
			configMap.put("httpTimeOut", config.httpTimeOut);
			configMap.put("httpMaxSize", config.httpMaxSize);
			// The config column holds the map as JSON text from Gson; readResult parses it back
			// with org.json using these same key names, so renaming a key here means renaming it
			// there too.
			cv.put("config", new com.google.gson.Gson().toJson(configMap));
			
			//dns
			ResultDNS resultDNS = result.getDnsResult();
			if (resultDNS == null) {
				resultDNS = new ResultDNS();
			}
			cv.put("dns_code", resultDNS.getStatus());
			cv.put("cname", CommonUtils.nullToEmpty(resultDNS.getCname()));
			cv.put("target_ip", CommonUtils.nullToEmpty(resultDNS.getAnswer()));
			cv.put("dns_response_time", resultDNS.getResponseTime());
			cv.put("dns_ip", CommonUtils.nullToEmpty(resultDNS.getDnsServerIp()));
			cv.put("dns_loss", resultDNS.getDnsServerLoss());
			cv.put("dns_delay", resultDNS.getDnsServerDelay());
			cv.put("dns_isp", CommonUtils.nullToEmpty(resultDNS.getDnsServerLocation()));
			// Writes the defaulted DNS object back into the caller's result, so getDnsResult() is
			// non-null after this call; the MTR and POLL defaults are not written back.
			result.setDnsResult(resultDNS);
			//mtr
			ResultMTR resultMTR = result.getMtrResult();
			if (resultMTR == null) {
				resultMTR = new ResultMTR();
			}
			cv.put("mtr_code", resultMTR.getStatus());
			cv.put("max_response_time", resultMTR.getMaxLatency());
			cv.put("avg_response_time", resultMTR.getAvgLatency());
			cv.put("hops_num", resultMTR.getHopCount());
			//poll
			ResultPOLL resultPOLL = result.getPollResult();
			if (resultPOLL == null) {
				resultPOLL = new ResultPOLL();
			}
			cv.put("poll_code", resultPOLL.getStatus());
			//poll - poolItem，取id为"-1"的汇总项
			List<PoolItem> poolList = resultPOLL.getPoolItems();
			if (poolList == null) {
				poolList = new ArrayList<PoolItem>();
			}
			PoolItem poolItem = new PoolItem();
			// If several items have id "-1", the last one wins; if none does, the fresh PoolItem
			// supplies its default values.
			for(PoolItem item : poolList) {
				if (null != item && "-1".equals(item.getId())) {
					poolItem = item;
				}
			}
			cv.put("url", CommonUtils.nullToEmpty(poolItem.getUrl()));
			cv.put("domain", CommonUtils.nullToEmpty(poolItem.getDomain()));
			cv.put("dest_ip", CommonUtils.nullToEmpty(CommonUtils.nullToEmpty(poolItem.getDestIp())));
			cv.put("loss", poolItem.getLoss());
			cv.put("delay", poolItem.getDelay());
			cv.put("dns_time", poolItem.getDnsTime());
			cv.put("connect_time", poolItem.getConnectTime());
			cv.put("response_time", poolItem.getResponseTime());
			cv.put("redirect_time", poolItem.getRedirectTime());
			cv.put("download_time", poolItem.getDownloadTime());
			cv.put("all_time", poolItem.getAllTime());
			cv.put("file_size", poolItem.getFileSize());
			cv.put("rate", poolItem.getRate());

			//收藏名SiteName
			cv.put("siteName", result.getSiteName());
			// The session id is stored under serverTaskId, and readResult reads it back into
			// sessionId.
			cv.put("serverTaskId", result.getSessionId());
			//OS型号
			cv.put("os", result.getOsName());
			//手机型号
			cv.put("model", result.getDeviceModel());
			cv.put("resultAll", result.getUploadJson());
			
			//与历史对比及CDN结果，入库置空
			cv.put("comparison", "");
			cv.put("result_cdn", "");
		}
		
		return cv;
	}

	/**
	 * 获取所有的MytestResult
	 */
	public List<MytestResult> getAllResults() {
		// Null when the user has no rows or the query throws.
		List<MytestResult> ret = null;
		SQLiteDatabase db = dbService.openDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("t_mytest", null, buildUserFilter(), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				ret = new ArrayList<MytestResult>();
				do {
					// If readResult throws on a row, the catch ends the loop, and the method
					// returns the rows read before it.
					ret.add(readResult(cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbService.closeDatabase();
		}
		return ret;
	}
	
	public MytestResult getResultByTestId(String testId) {
		Cursor cursor = null;
		SQLiteDatabase db = dbService.openDatabase();
		MytestResult result = null;
		try {
			// Not restricted by buildUserFilter, so a matching result of any user is found; with
			// duplicate test ids only the first row is used.
			cursor = db.query("t_mytest", null, " test_id = ? ", new String[] {testId}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = readResult(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbService.closeDatabase();
		}
		return result;
	}

	/**
	 * select输出转MytestResult输出
	 * @param cursor select输出
	 * @throws JSONException
	 */
	private MytestResult readResult(Cursor cursor) throws JSONException {
		MytestResult result = new MytestResult();
		result.setTestId(cursor.getString(cursor.getColumnIndex("test_id")));
		result.setName(cursor.getString(cursor.getColumnIndex("user_id")));
		String taskId = cursor.getString(cursor.getColumnIndex("task_id"));
		result.setTaskId(taskId);
		result.setTimestamp(cursor.getLong(cursor.getColumnIndex("datetime")));
		result.setPublicIp(cursor.getString(cursor.getColumnIndex("ip")));
		result.setIspName(cursor.getString(cursor.getColumnIndex("location")));
		result.setLocalIp(cursor.getString(cursor.getColumnIndex("access_type")));
		result.setResultUrl(cursor.getString(cursor.getColumnIndex("result_url")));
		result.setSiteName(cursor.getString(cursor.getColumnIndex("siteName")));
		result.setSessionId(cursor.getString(cursor.getColumnIndex("serverTaskId")));
		result.setOsName(cursor.getString(cursor.getColumnIndex("os")));
		result.setDeviceModel(cursor.getString(cursor.getColumnIndex("model")));
		result.setUploadJson(cursor.getString(cursor.getColumnIndex("resultAll")));
		//json map 中取出
		JSONObject configObj = new JSONObject(cursor.getString(cursor.getColumnIndex("config")));
		MytestConfig config = new MytestConfig();
		// taskId comes from the row's task_id column, not from the JSON.
		config.taskId = taskId;
		config.url = configObj.getString("website");
		config.isTestDns = configObj.getInt("isTestDNS");
		config.isTestMtr = configObj.getInt("isTestMTR");
		config.isTestPoll = configObj.getInt("isTestPOLL");
		config.mtrPkgCount = configObj.getInt("mtrPkgCount");
		config.mtrTimeOut = configObj.getInt("mtrTimeOut");
		config.mtrPeriod = configObj.getInt("mtrPeriod");
		config.httpCount = configObj.getInt("httpCount");
		config.httpTimeOut = configObj.getInt("httpTimeOut");
		config.httpMaxSize = configObj.getInt("httpMaxSize");
		result.setConfig(config);
		
		ResultDNS resultDns = new ResultDNS();
		resultDns.setStatus(cursor.getInt(cursor.getColumnIndex("dns_code")));
		resultDns.setDnsServerIp(cursor.getString(cursor.getColumnIndex("dns_ip")));
		resultDns.setAnswer(cursor.getString(cursor.getColumnIndex("target_ip")));
		resultDns.setDnsServerDelay(cursor.getInt(cursor.getColumnIndex("dns_delay")));
		resultDns.setDnsServerLoss(cursor.getInt(cursor.getColumnIndex("dns_loss")));
		resultDns.setResponseTime(cursor.getInt(cursor.getColumnIndex("dns_response_time")));
		resultDns.setCname(cursor.getString(cursor.getColumnIndex("cname")));
		resultDns.setDnsServerLocation(cursor.getString(cursor.getColumnIndex("dns_isp")));
		result.setDnsResult(resultDns);
		
		ResultPOLL resultPOLL = new ResultPOLL();
		resultPOLL.setStatus(cursor.getInt(cursor.getColumnIndex("poll_code")));
		List<PoolItem> list = new ArrayList<PoolItem>();
		// Rebuilds a single summary item with id "-1", matching the one item toContentValues
		// chose, so a round trip keeps only that item.
		PoolItem resultPOLLItem = new PoolItem();
		resultPOLLItem.setId("-1");
		resultPOLLItem.setAllTime(cursor.getInt(cursor.getColumnIndex("all_time")));
		resultPOLLItem.setResponseTime(cursor.getInt(cursor.getColumnIndex("response_time")));
		resultPOLLItem.setConnectTime(cursor.getInt(cursor.getColumnIndex("connect_time")));
		resultPOLLItem.setDnsTime(cursor.getInt(cursor.getColumnIndex("dns_time")));
		resultPOLLItem.setDownloadTime(cursor.getInt(cursor.getColumnIndex("download_time")));
		resultPOLLItem.setRedirectTime(cursor.getInt(cursor.getColumnIndex("redirect_time")));
		resultPOLLItem.setRate(cursor.getDouble(cursor.getColumnIndex("rate")));
		resultPOLLItem.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
		resultPOLLItem.setLoss(cursor.getInt(cursor.getColumnIndex("loss")));
		resultPOLLItem.setDelay(cursor.getInt(cursor.getColumnIndex("delay")));
		resultPOLLItem.setDomain(cursor.getString(cursor.getColumnIndex("domain")));
		resultPOLLItem.setDestIp(cursor.getString(cursor.getColumnIndex("dest_ip")));
		list.add(resultPOLLItem);
		resultPOLL.setPoolItems(list);
		result.setPollResult(resultPOLL);

		ResultMTR resultMTR = new ResultMTR();
		resultMTR.setStatus(cursor.getInt(cursor.getColumnIndex("mtr_code")));
		resultMTR.setHopCount(cursor.getInt(cursor.getColumnIndex("hops_num")));
		resultMTR.setAvgLatency(cursor.getFloat(cursor.getColumnIndex("avg_response_time")));
		resultMTR.setMaxLatency(cursor.getFloat(cursor.getColumnIndex("max_response_time")));
		int time = cursor.getInt(cursor.getColumnIndex("take_time"));
		// Values above 1000 are divided by 1000 with integer division: 2500 becomes 2, while 1000
		// and 800 stay as they are.
		result.setTakeTime(time>1000 ? time/1000 : time);
		
		result.setMtrResult(resultMTR);
		return result;
	}

	/**
	 * 构造基于用户ID或SessionKey的过滤条件
	 */
	private String buildUserFilter() {
		String sessionKey = GlobalApp.getInstance().getSessionKey();
		String userId = GlobalApp.getInstance().getCurrentUserId();
		String filter = null;
		ArrayList<String> list = new ArrayList<String>();
		addIfNotEmpty(sessionKey, list);
		addIfNotEmpty(userId, list);
		switch (list.size()) {
			case 1:
				// Values are quoted inline with each single quote doubled, so O'Neil becomes
				// 'O''Neil'. With session "s1" and user "u7", the two-value case gives "(user_id =
				// 's1' or user_id = 'u7')".
				filter = "user_id = '" + list.get(0).replace("'", "''") + "'"; 
				break;
			case 2:
				filter = "(user_id = '" + list.get(0).replace("'", "''") + "' or user_id = '"
						+ list.get(1).replace("'", "''") + "')"; 
				break;
		}
		// Null when neither value is set; the callers pass it on as no condition at all.
		return filter;
	}

	/**
	 * 非空字符串加入列表
	 * @param value 待加入的字符串
	 * @param list 字符串列表
	 */
	private void addIfNotEmpty(String value, ArrayList<String> list) {
		// Both null and "" are left out, so an empty session key adds no clause.
		if (value != null && !value.equals("")) {
			list.add(value);
		}
	}
}
