/*
 * Tracks this app's own network bytes per calendar month, split into wifi and mobile totals, in
 * t_traffic with one row per month. Each update samples the TrafficStats counters for this process
 * uid and adds the difference from the last sample to the bucket that the network type selects.
 * The last sampled counters are stored next to the totals, so the next sample, even after a
 * restart, can take a difference. initTrafficData loads or creates the month's row and has to run
 * before saveTrafficData, which only updates an existing row.
 */
package cnc.cad.netmaster.helper;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.TrafficStats;

import cnc.cad.netmaster.service.DBService;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.util.Calendar;

import net.sqlcipher.database.SQLiteDatabase;

public class TrafficHelper {
	private final static String TAG = "TrafficHelper";

	private static TrafficHelper instance;
	private DBService dbService;
	private int month;

	private final int uid = android.os.Process.myUid();

	private TrafficData trafficData;
	private Application application;

	/**
	 * The Application given on the first call is kept; arguments on later calls are ignored.
	 */
	public static TrafficHelper getInstance(Application app) {
		if (instance == null) {
			instance = new TrafficHelper(app);
		}
		return instance;
	}

	private TrafficHelper(Application app) {
		application = app;

		// The month is the year and month as yyyymm (202501 for January 2025), so this month's row
		// is never that of the same month of an earlier year. Saves update its row until
		// accumulateTraffic moves on to the next month.
		month = currentMonth();

		trafficData = new TrafficData();
		dbService = DBService.getInstance(app);
		initTrafficData();
	}

	private void initTrafficData() {
		LogUtil.logDebug(TAG, "initTrafficData");
		Cursor cursor = null;
		Cursor lastMonthCursor = null;
		SQLiteDatabase db = dbService.openDatabase();
		// queryMonth returns null only when the query throws; trafficData then keeps its current
		// values and no row is created.
		cursor = queryMonth(month, db);
		if (cursor == null) {
			dbService.closeDatabase();
			return;
		}

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();

			trafficData.wifi = cursor.getLong(cursor.getColumnIndex("wifi"));
			trafficData.mobile = cursor.getLong(cursor.getColumnIndex("mobile"));
			trafficData.lastRx = cursor.getLong(cursor.getColumnIndex("lastrx"));
			trafficData.lastTx = cursor.getLong(cursor.getColumnIndex("lasttx"));
			cursor.close();
		} else  {
			cursor.close();
			// 一月的上个月是上一年的十二月
			lastMonthCursor = queryMonth(month % 100 == 1 ? month - 89 : month - 1, db);
			if (lastMonthCursor == null) {
				dbService.closeDatabase();
				return;
			}
			trafficData.wifi = 0;
			trafficData.mobile = 0;
			// Starting from last month's saved counters counts the traffic since the last save;
			// with no earlier row, the current counters are the baseline, so earlier traffic is
			// not counted.
			if (lastMonthCursor.getCount() != 0) {
				lastMonthCursor.moveToFirst();
				trafficData.lastRx = lastMonthCursor.getLong(lastMonthCursor.getColumnIndex("lastrx"));
				trafficData.lastTx = lastMonthCursor.getLong(lastMonthCursor.getColumnIndex("lasttx"));
			} else {
				trafficData.lastRx = TrafficStats.getUidRxBytes(uid);
				trafficData.lastTx = TrafficStats.getUidTxBytes(uid);
			}
			lastMonthCursor.close();

			ContentValues cv = new ContentValues();
			// Month and totals are stored as strings, and the month string matches the argument
			// that queryMonth and saveTrafficData use.
			cv.put("month", Integer.toString(month));
			cv.put("wifi", Integer.toString(0));
			cv.put("mobile", Integer.toString(0));
			cv.put("lasttx", Long.toString(trafficData.lastTx));
			cv.put("lastrx", Long.toString(trafficData.lastRx));
			try {
				db.insert("t_traffic", null, cv);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		dbService.closeDatabase();
	}

	public synchronized void updateCurrentTraffic() {
		int netType = NetworkUtils.getNetworkType(application);
		accumulateTraffic(netType);
	}

	public synchronized void updateTraffic(int netType) {
		accumulateTraffic(netType);
	}

	/**
	 * 累加流量数据
	 * @param netType
	 */
	private void accumulateTraffic(int netType) {
		// A new month gets its own row, which starts at zero from the counters saved last month.
		if (currentMonth() != month) {
			month = currentMonth();
			initTrafficData();
		}
		trafficData.netType = netType;
		long tmpRx, tmpTx;
		tmpRx = TrafficStats.getUidRxBytes(uid);
		tmpTx = TrafficStats.getUidTxBytes(uid);

		LogUtil.logInfo(TAG,
				String.format("updateTrafficFlow  tmpRx:%d tmpTx:%d lastRx:%d lastTx:%d",
						tmpRx, tmpTx, trafficData.lastRx, trafficData.lastTx));
		// When neither counter moved, nothing is added or written.
		if (tmpRx != trafficData.lastRx || tmpTx != trafficData.lastTx) {
			long increment = 0;
			// A received counter below the last sample, as after a counter reset, counts the whole
			// current counters. Otherwise, for example, last 5000/1000 and now 7000/1500 give
			// (7000 + 1500) - (5000 + 1000) = 2500.
			if (trafficData.lastRx > tmpRx) {
				increment = tmpTx + tmpRx;
			} else {
				increment = tmpTx + tmpRx - trafficData.lastRx - trafficData.lastTx;
			}

			LogUtil.logInfo(TAG, "updateTrafficFlow networkType:" + netType + " increasrment:" + increment);

			// TYPE_MOBILE counts as mobile; any other value counts as wifi.
			if (netType == ConnectivityManager.TYPE_MOBILE) {
				trafficData.mobile += increment;
			} else {
				trafficData.wifi += increment;
			}

			trafficData.lastRx = tmpRx;
			trafficData.lastTx = tmpTx;

			saveTrafficData();
		}
	}

	private static int currentMonth() {
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH starts at 0, so March 2025 gives 2025 * 100 + 2 + 1 = 202503.
		return cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
	}

	private Cursor queryMonth(int month, SQLiteDatabase db) {
        String  monthString = Integer.toString(month);
        String[] sqlArgs = new String[] { monthString };
        Cursor cursor = null;
        try {
            cursor = db.query("t_traffic", null, "month=?" , sqlArgs, null, null,null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
	}

	private void saveTrafficData() {
		String  monthString = Integer.toString(month);
        String[] sqlArgs = new String[] { monthString };

        ContentValues cv = new ContentValues();
		cv.put("wifi", Long.toString(trafficData.wifi));
		cv.put("mobile", Long.toString(trafficData.mobile));
		cv.put("lasttx", Long.toString(trafficData.lastTx));
		cv.put("lastrx", Long.toString(trafficData.lastRx));

		LogUtil.logDebug(TAG, "save");

		SQLiteDatabase db = dbService.openDatabase();
		try {
			// Update only; if the month's row was never inserted, nothing is stored.
			db.update("t_traffic", cv, "month=?" , sqlArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}

		dbService.closeDatabase();
	}

	/**
	 * Read from memory, not from the database, and counts only traffic seen by the last update.
	 */
	public long getWifiTraffic() {
		return trafficData.wifi;
	}

	public long getMobileTraffic() {
		return trafficData.mobile;
	}

	public int getNetworkType() {
		return trafficData.netType;
	}

	/**
	 * In-memory copy of the current month's row, plus the network type of the last update.
	 */
	private class TrafficData {
		long wifi, mobile, lastTx, lastRx;
		int netType;

		TrafficData() {
			wifi = mobile = lastTx = lastRx = 0;
		}
	}
}
