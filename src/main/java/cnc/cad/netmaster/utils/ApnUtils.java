/*
 * Compares the device's preferred APN, read from the telephony provider, with candidate APN rows
 * read from a bundled SQLite database. The constructor reads both sets once, so later checks
 * reflect the state at construction time. Candidates are the rows whose apn column starts with the
 * active network's extra info, with "uninet" and "uniwap" first renamed to "3gnet" and "3gwap".
 * matchesCurrentApn returns true when there are no candidates, false when there is no preferred
 * APN, and otherwise true only if some candidate equals the preferred APN in every column it has
 * except name, apn and current.
 */
package cnc.cad.netmaster.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApnUtils {

    public static final String TAG = "APNUtils";
    private final Context context;
    private final Map<String, String> defaultApn;
    private List<Map<String, String>> apnList;
    private final TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;

    /**
     * A SecurityException raised while reading the preferred APN leaves the constructor, so no
     * instance is made.
     */
    public ApnUtils(Context context) throws SecurityException {
        this.context = context;
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The system services must already be set at this point, because queryApnList reads the
        // active network from connectivityManager.
        defaultApn = queryPreferredApn();
        apnList = queryApnList();
    }

    /**
     * 取当前使用的apn
     *
     * @return map 如果未找到返回null
     */
    private Map<String, String> queryPreferredApn() throws SecurityException {
        final String preferredAPN = "content://telephony/carriers/preferapn";
        Uri uri = Uri.parse(preferredAPN);
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        // Only the first row is read, and each column becomes an entry keyed by column name with
        // its value as a string. The method returns null when the query gives no cursor or no row.
        if (cursor != null && cursor.moveToFirst()) {

            Map<String, String> map = null;
            map = new HashMap<>();
            int columnCount = cursor.getColumnCount();
            LogUtil.logInfo(TAG, "columnCount=" + columnCount);
            for (int i = 0; i < columnCount; i++) {
                map.put(cursor.getColumnName(i), cursor.getString(i));
            }
            cursor.close();
            return map;
        } else {
            LogUtil.logVerbose(TAG, "cursor is null");
            return null;
        }
    }

    /**
     * 查询apn list
     *
     * @return 匹配结果
     */
    private List<Map<String, String>> queryApnList() {
        // curApnName stays "" when there is no active network, so the LIKE pattern becomes "%",
        // which matches every row.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        String curApnName = "";
        if (networkInfo != null) {
            curApnName = networkInfo.getExtraInfo();
        }
        List<Map<String, String>> list = null;
        // For example, an active "uninet" connection is searched with the pattern "3gnet%".
        if ("uninet".equals(curApnName)) {
            curApnName = "3gnet";
        }
        if ("uniwap".equals(curApnName)) {
            curApnName = "3gwap";
        }

        // init must run before getInstance. The database is opened by name here and released by
        // name at the end of the method.
        DatabaseManager.init(context);
        DatabaseManager apnSqliteManager = DatabaseManager.getInstance();

        SQLiteDatabase sqLiteDatabase = apnSqliteManager.openDatabase("apn_setting.db");
        Cursor cursor = sqLiteDatabase.query("carriers",//表名
                null,//列名
                "apn like ?",//where条件
                new String[]{curApnName + "%"},//查询条件
                null,//GROUP BY
                null,//HAVING
                null//ORDER BY
        );
        // list stays null when the cursor is null or empty, and matchesCurrentApn treats that as
        // having no candidates. If an exception is thrown partway through, list keeps the rows
        // read so far.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                list = new ArrayList<>();
                do {
                    Map<String, String> map = new HashMap<>();
                    int columnCount = cursor.getColumnCount();
                    LogUtil.logInfo(TAG, "columnCount=" + columnCount);
                    for (int i = 0; i < columnCount; i++) {
                        map.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    list.add(map);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs after the try, so the cursor is closed and the database released even when an
        // exception was caught.
        if (cursor != null) {
            cursor.close();
        }
        apnSqliteManager.closeDatabase("apn_setting.db");
        return list;
    }

    /**
     * GPRS, UMTS and HSDPA give "3g", EDGE gives "cm", and CDMA and the EVDO types give "ct".
     */
    private String getOperatorPrefix() {
        String apnPrefix = "";
        // Network types listed under the empty-prefix group give "", and any unlisted type gives
        // "x".
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                apnPrefix = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                apnPrefix = "cm";
                break;

            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                apnPrefix = "ct";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                apnPrefix = "";
                break;
            default:
                apnPrefix = "x";
        }
        return apnPrefix;
    }

    /**
     * 是否匹配系统默认的apn
     *
     * @return 匹配结果
     */
    public boolean matchesCurrentApn() {
        // This check comes before the default-APN check, so the result is true when both sets are
        // empty.
        if (apnList == null || apnList.size() == 0) {
            LogUtil.logVerbose(TAG, "apn data is null" + defaultApn);
            return true;
        }
        if (defaultApn == null || defaultApn.size() == 0) {
            LogUtil.logVerbose(TAG, "def apn data is null");
            return false;
        }
        // Null or empty candidate maps are skipped, and the first full match ends the loop.
        for (Map<String, String> apn : apnList) {
            if (apn != null && apn.size() != 0) {
                if (matchesDefaultApn(apn)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the candidate's keys are compared, so keys found only in defaultApn are ignored. A
     * missing or null value counts as "". For example, candidate {mcc=460, apn=a} against default
     * {mcc=460, apn=b, name=c} gives true, because apn is skipped and mcc is equal.
     */
    private boolean matchesDefaultApn(Map<String, String> apn_data) {
        for (String key : apn_data.keySet()) {
            if (key.equals("name") || key.equals("apn") || key.equals("current")) {
                continue;
            }
            String apnValue = apn_data.get(key);
            String defApnValue = defaultApn.get(key);
            if (apnValue == null) {
                apnValue = "";
            }
            if (defApnValue == null) {
                defApnValue = "";
            }
            LogUtil.logInfo(TAG, key + "=(" + apnValue + " , " + defApnValue + ")");
            // The comparison is exact and case-sensitive, and the first differing column decides
            // false.
            if (!apnValue.equals(defApnValue)) {
                return false;
            }
        }
        return true;
    }

}
