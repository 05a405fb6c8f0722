/*
 * Stores and reads speed-test data in two tables of an SQLCipher database reached through the
 * shared DBService: a server list that is replaced as a whole, and per-server test rows that share
 * one test id. Each public method opens the database, works on it and closes it again on every
 * exit path. Writes of several rows run in one transaction, and all reading methods catch their
 * own errors and return what they have gathered. Results are stored as one row per server and
 * rebuilt as one merged result per test id.
 */
package cnc.cad.netmaster.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.data.SpeedTestResult.Detail;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class SpeedTestDao {
	/**
	 * Tag passed to every LogUtil call from this class.
	 */
	private final String logTag = SpeedTestDao.class.getSimpleName();

	private String serverTable = "t_servers";
	private String speedTestTable = "t_speedtest";

	/**
	 * Taken once from the app-wide DBService, and used by every method for each open and close
	 * pair.
	 */
	private DBService dbService;

	public SpeedTestDao() {
		dbService = DBService.getInstance(GlobalApp.getInstance());
	}
	
	/**
	 * Returns an empty list when the table is empty or the cursor is null. If an exception occurs
	 * partway through, it returns the servers read before the failure.
	 */
	public synchronized List<ServerInfo> getServerInfoList() {
		LogUtil.logDebug(logTag, "getServerInfoList");

		boolean successed = false;
		SQLiteDatabase db = dbService.openDatabase();
		List<ServerInfo> list = new ArrayList<ServerInfo>();

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(String.format("SELECT * FROM %s", serverTable),
					null);

			if (cursor == null) {
				LogUtil.logInfo(logTag,
						"db getServerInfoList select return 0 cursor");
				dbService.closeDatabase();
				return list;
			}

			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					ServerInfo server = new ServerInfo();
					// Columns are paired with ServerInfo fields in the same odd way as in
					// insertServerInfos, for example rid holds the server name and ip holds the
					// region, so stored servers read back unchanged.
					server.setServerName(cursor.getString(cursor
							.getColumnIndex("rid")));
					server.setRegion(cursor.getString(cursor
							.getColumnIndex("ip")));
					server.setDomain(cursor.getString(cursor
							.getColumnIndex("ispPinyin")));
					server.setHost(cursor.getString(cursor
							.getColumnIndex("ispCn")));
					server.setCity(cursor.getString(cursor
							.getColumnIndex("url")));
					server.setProtocol(cursor.getString(cursor
							.getColumnIndex("area")));

					server.setPort(cursor.getString(cursor
							.getColumnIndex("partition")));

					server.setCountry(cursor.getString(cursor
							.getColumnIndex("upurl")));

					list.add(server);
					// Set only once a row is actually read, so the "ok" log below is skipped when
					// the table is empty.
					successed = true;
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			successed = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbService.closeDatabase();
		}

		if (successed) {
			LogUtil.logInfo(logTag, "db getServerInfoList ok");
		}
		return list;
	}

	/**
	 * Replaces the whole server table with the given list. A null or empty list is rejected before
	 * the database is opened, so the existing rows are kept.
	 */
	public synchronized boolean insertServerInfos(List<ServerInfo> list) {
		if(null==list || list.size()<=0){
			LogUtil.logError(logTag, "insertServerInfos failed list is empty");
			return false;
		}
		SQLiteDatabase db = dbService.openDatabase();
		try
		{
			// The delete runs outside the transaction below. It is committed even if a later
			// insert throws, in which case the table is left empty.
			db.execSQL("DELETE FROM " + serverTable);
		}catch(SQLException e)
		{
			e.printStackTrace();
			dbService.closeDatabase();
			// Closes here because this early return skips the finally block further down.
			return false;
		}
		

		db.beginTransaction();

		try {
			for (ServerInfo server : list) {
				LogUtil.logInfo(
						logTag,
						String.format("db insert: %s,%s,%s,%s,%s,%s",
								server.getServerName(), server.getRegion(),
								server.getDomain(), server.getCity(),
								server.getProtocol(), server.getPort()));

				ContentValues values = new ContentValues();
				values.put("rid", server.getServerName());
				values.put("ip", server.getRegion());
				values.put("ispPinyin", server.getDomain());
				values.put("ispCn", server.getHost());
				values.put("url", server.getCity());
				values.put("area", server.getProtocol());
				values.put("partition", server.getPort());
				values.put("upurl", server.getCountry());

				db.insert(serverTable, null, values);
			}
			LogUtil.logInfo(logTag, "db insertServerInfos ok");
			// Only reached after every row was inserted. If an exception occurs first,
			// endTransaction rolls back the inserts.
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();

			dbService.closeDatabase();
		}
	}

	/**
	 * Writes one row for each Detail, and all the rows share the test id and every result-level
	 * column. For example, a test against 3 servers gives 3 rows with the same test_id. A result
	 * with no details commits nothing but still returns true.
	 */
	public synchronized boolean insertTestResult(SpeedTestResult result) {
		LogUtil.logDebug(logTag, "insertResult");
		SQLiteDatabase db = dbService.openDatabase();
		db.beginTransaction();
		try {
			List<SpeedTestResult.Detail> details;
			details = result.getDetails();
			for (SpeedTestResult.Detail detail : details) {
				ContentValues values = new ContentValues();
				values.put("test_id", result.getTestId());
				values.put("userid", result.getName());
				values.put("datetime", result.getTimestamp());
				values.put("target_ip", detail.name);
				values.put("upload_speed", detail.upSpeed);
				values.put("download_speed", detail.downSpeed);
				values.put("loss", detail.lossRate);
				values.put("delay", detail.rtt);
				values.put("avg_area", result.getAvgArea());
				values.put("avg_isp", result.getAvgIsp());
				values.put("rate", result.getRank());

				values.put("ip", result.getIp());

				values.put("access_isp", result.getIsp());
				values.put("latitude", result.getLatitude());
				values.put("longitude", result.getLongitude());
				values.put("address", result.getAddress());
				values.put("access_type", result.getAccessType());
				values.put("server_name", detail.address);

				values.put("phone_model", result.getPhoneModel());
				values.put("os", result.getOs());
				values.put("access_city", result.getCity());

				db.insert(speedTestTable, null, values);
			}
			LogUtil.logInfo(logTag, "db insertTestResults ok");
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
			dbService.closeDatabase();
		}
	}

	/**
	 * Collects ids stored under the session key first, then adds ids stored under the current user
	 * id if there is one. Because the methods are synchronized, the nested calls re-enter the same
	 * lock.
	 */
	public synchronized List<String> getAllTestIDs() {
		List<String> ids = getAllTestIDByUid(GlobalApp.getInstance().getSessionKey());
		String userid = GlobalApp.getInstance().getCurrentUserId();
		if(userid != null && !userid.equals(""))
			ids.addAll(getAllTestIDByUid(userid));
		return ids;
	}

	public synchronized List<String> getAllTestIDByUid(String uid) {
		SQLiteDatabase db = null;

		List<String> list = new ArrayList<String>();

		LogUtil.logDebug(logTag, "getAllTestIDByUid");

		db = dbService.openDatabase();
		Cursor cursor = null;
		try {
			// Grouping by test_id gives each test once, however many server rows it has. Groups
			// are ordered by datetime, ascending by default.
			cursor = db.query("t_speedtest",
					new String[] { "test_id" },
					"userid=?", new String[] { uid },
					"test_id", null, "datetime");
			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(cursor.getColumnIndex("test_id")));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			dbService.closeDatabase();
		}
		return list;
	}

	/**
	 * Turns every stored row back into its own SpeedTestResult with exactly one Detail, so a
	 * 3-server test yields 3 results. Those results are recombined by mergeResults.
	 */
	public synchronized List<SpeedTestResult> getResultsByTestID(String testID) {
		List<SpeedTestResult> list = new ArrayList<SpeedTestResult>();

		LogUtil.logDebug(logTag, "getByTestID");

		SQLiteDatabase db = null;

		db = dbService.openDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("t_speedtest", null,
					"test_id=?", new String[] { testID },
					null, null, null);
			if (cursor.moveToFirst()) {
				do {
					SpeedTestResult testResult = new SpeedTestResult();

					testResult.setTestId(cursor.getString(cursor.getColumnIndex("test_id")));
					testResult.setName(cursor.getString(cursor.getColumnIndex("userid")));

					testResult.setAvgArea(cursor.getInt(cursor.getColumnIndex("avg_area")));
					testResult.setAvgIsp(cursor.getInt(cursor.getColumnIndex("avg_isp")));
					testResult.setRank(cursor.getInt(cursor.getColumnIndex("rate")));

					testResult.setTimestamp(cursor.getLong(cursor.getColumnIndex("datetime")));

					testResult.setIp(cursor.getString(cursor.getColumnIndex("ip")));

					testResult.setAddress(cursor.getString(cursor.getColumnIndex("address")));

					// A null latitude or longitude makes parseDouble throw. The catch then ends
					// the loop and returns only the rows read before that one.
					testResult.setLatitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex("latitude"))));
					testResult.setLongitude(Double.parseDouble(cursor.getString(cursor.getColumnIndex("longitude"))));

					testResult.setIsp(cursor.getString(cursor.getColumnIndex("access_isp")));

					testResult.setAccessType(cursor.getString(cursor.getColumnIndex("access_type")));
					testResult.setCity(cursor.getString(cursor.getColumnIndex("access_city")));

					testResult.setPhoneModel(cursor.getString(cursor.getColumnIndex("phone_model")));
					testResult.setOs(cursor.getString(cursor.getColumnIndex("os")));

					List<Detail> details = new ArrayList<Detail>();
					Detail detail = new Detail();
					detail.rtt = cursor.getDouble(cursor.getColumnIndex("delay"));
					detail.lossRate = cursor.getString(cursor.getColumnIndex("loss"));
					detail.name = cursor.getString(cursor.getColumnIndex("target_ip"));

					detail.address = cursor.getString(cursor.getColumnIndex("server_name"));

					// The speeds are parsed only when present. A missing value leaves the Detail
					// default in place instead of throwing.
					String downloadSpeed = cursor.getString(cursor.getColumnIndex("download_speed"));
					if (downloadSpeed != null)
						detail.downSpeed = Double.parseDouble(downloadSpeed);

					String uploadSpeed = cursor.getString(cursor.getColumnIndex("upload_speed"));
					if (uploadSpeed != null)
						detail.upSpeed = Double.parseDouble(uploadSpeed);

					details.add(detail);
					testResult.setDetails(details);

					list.add(testResult);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			dbService.closeDatabase();
		}
		return list;
	}

	/**
	 * Builds one merged result per test id, following the order returned by getAllTestIDs.
	 */
	public List<SpeedTestResult> getAllResults() {
		List<SpeedTestResult> list = new ArrayList<SpeedTestResult>();

		List<String> testIDs = getAllTestIDs();
		if (testIDs != null && testIDs.size() > 0) {
			for (String testid : testIDs) {
				list.add(mergeResults(getResultsByTestID(testid)));
			}
		}

		return list;
	}
	
	/**
	 * Takes header fields from the first row and gathers the first Detail of every row. The three
	 * summary values are then computed by SpeedTestHelper over all gathered details. A null or
	 * empty input gives null, not an empty result.
	 */
	private SpeedTestResult mergeResults(List<SpeedTestResult> results) {
		SpeedTestResult summary = new SpeedTestResult();
		if (results != null && results.size() > 0) {
			summary.copyFrom(results.get(0));
			List<Detail> details = new ArrayList<Detail>();
			for (SpeedTestResult r : results) {
				List<Detail> itemList = r.getDetails();
				if (itemList != null && itemList.size() > 0)
					details.add(itemList.get(0));
			}
			SpeedTestHelper helper = SpeedTestHelper.getInstance();
			summary.setDetails(details);
			summary.setSpeed(helper.maxDownloadSpeed(details));
			summary.setJitter(helper.maxUploadSpeed(details));
			summary.setPacketLoss(helper.averagePing(details));
		} else
			summary = null;
		return summary;
	}

	public SpeedTestResult getResultByTestID(String testID) {
		// A null or empty id returns null without touching the database.
		if (testID == null || "".equals(testID))
			return null;
		return mergeResults(getResultsByTestID(testID));
	}

	/**
	 * Gives null when no user is known or no row matches.
	 */
	public SpeedTestResult getLatestResult() {
		String testID = getLatestTestID();
		return (testID != null) ? getResultByTestID(testID) : null;
	}

	private String getLatestTestID() {
		String testID = null;
		String userFilter = buildUserFilter();
		// 没有用户,则不返回数据
		if (!"".equals(userFilter)) {
			SQLiteDatabase db = dbService.openDatabase();
			Cursor cursor = null;
			try {
				// The filter already holds quoted literals, so no selection arguments are passed.
				// Sorting by datetime descending puts the newest row first, and its test_id is
				// taken.
				cursor = db.query("t_speedtest", null, userFilter,
						null, null, null, "datetime desc",
						null);
				if (cursor != null && cursor.moveToFirst())
					testID = cursor.getString(cursor.getColumnIndex("test_id"));
				else
					testID = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (cursor != null)
				cursor.close();
			dbService.closeDatabase();
		}
		return testID;
	}

	/**
	 * Builds a WHERE clause from whichever of session key and user id are non-empty. For example,
	 * the values "abc" and "u1" give userid = 'abc' or userid = 'u1'. sqlEscapeString adds the
	 * quotes and escapes any quote inside a value.
	 */
	private String buildUserFilter() {
		String userFilter = "";
		String sessionKey = GlobalApp.getInstance().getSessionKey();
		String userId = GlobalApp.getInstance().getCurrentUserId();
		ArrayList<String> userCons = new ArrayList<String>();
		addIfNotEmpty(sessionKey, userCons);
		addIfNotEmpty(userId, userCons);
		switch (userCons.size()) {
		case 1:
			userFilter = "userid = " + DatabaseUtils.sqlEscapeString(userCons.get(0));
			break;
		case 2:
			userFilter = "userid = " + DatabaseUtils.sqlEscapeString(userCons.get(0))
					+ " or userid = " + DatabaseUtils.sqlEscapeString(userCons.get(1));
			break;
		}
		return userFilter;
	}

	/**
	 * Null and empty strings are both left out, so they never reach the filter.
	 */
	private void addIfNotEmpty(String val, ArrayList<String> list) {
		if (val != null && !val.equals(""))
			list.add(val);
	}
}
