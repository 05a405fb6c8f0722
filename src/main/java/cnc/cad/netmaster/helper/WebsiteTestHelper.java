/*
 * Stores and reads network test results in two tables: t_single_file_test holds each file download
 * test and t_full_page_test holds page-level data. A full-page test is saved as one file row whose
 * fullpage_id holds the page's test id, plus one page row keyed by that same id as test_id, both
 * in one transaction. Reads join the two tables back on that id. The public list methods open the
 * database once and pass it to the query routines, first for the session key and then for the
 * current user id if one is set, and close it only after both queries.
 */
package cnc.cad.netmaster.helper;

import android.content.ContentValues;
import android.database.Cursor;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.FullPageloadTestResult;
import cnc.cad.netmaster.data.SingleFileTestResult;
import cnc.cad.netmaster.service.DBService;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.SerializationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class WebsiteTestHelper {
    private static final String LOG_TAG = "WebsiteTestHelper";
    private DBService dbService = DBService.getInstance(GlobalApp.getInstance());

    /**
     * Set by saveFullPageloadTestResult from the page's phase times and left holding the values
     * from the last save; no other method reads them.
     */
    private Map<String, Long> timeMap;
    private byte[] timeBytes;

    /**
     * 保存单文件下载测试结果
     */
    public long saveSingleFileTestResult(SingleFileTestResult data) {
        LogUtil.logDebug(LOG_TAG, "saveSingleFileTestResult");
        SQLiteDatabase db = dbService.openDatabase();
        // toContentValues returns empty values for null data.
        ContentValues values = toContentValues(data);
        // Stays -1 if the insert throws.
        long id = -1;
        try {
            id = db.insert("t_single_file_test", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbService.closeDatabase();
        }
        return id;
    }

    /**
     * 保存整页下载测试结果
     */
    public long saveFullPageloadTestResult(FullPageloadTestResult data) {
        LogUtil.logDebug(LOG_TAG, "saveFullFileTestResult");
        SQLiteDatabase db = dbService.openDatabase();
        // data must not be null, since getFileResult is called before any check.
        ContentValues values = toContentValues(data.getFileResult());
        long id = -1;
        // Both inserts share one transaction: endTransaction in finally rolls everything back
        // unless setTransactionSuccessful ran, so a file row is not kept without its page row.
        db.beginTransaction();
        try {
            // fullpage_id links this file row to the page row through the page's test id, while
            // the row's own test_id comes from the file result.
            values.put("fullpage_id", data.getTestId());
            // The id from this insert is overwritten by the next one; only the page insert's id is
            // checked and returned.
            id = db.insert("t_single_file_test", null, values);
            values = new ContentValues();
            values.put("test_id", data.getTestId());
            values.put("snap_path", data.getScreenshotPath());
            values.put("result_url", data.getPageUrl());
            timeMap = data.getPhaseTimes();
            // A null or empty map leaves the time_map column out of the insert.
            if (timeMap != null && timeMap.size() != 0) {
                // The map is stored as a serialized byte array in the time_map column.
                timeBytes = SerializationUtil.serializeMap(timeMap);
                values.put("time_map", timeBytes);
            }
            id = db.insert("t_full_page_test", null, values);
            // Commits only when the page insert returned a row id; if it returned -1, the file row
            // is rolled back with it.
            if (id != -1) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            dbService.closeDatabase();
        }
        return id;
    }

    /**
     * DTO对象转换为ContentValues对象
     */
    private ContentValues toContentValues(SingleFileTestResult data) {
        // Null data yields empty values and no exception.
        ContentValues values = new ContentValues();
        if (data != null) {
            values.put("report_id", data.getReportId());
            values.put("test_id", data.getTestId());
            // The userid column takes the result's name value, and querySingleFileResults reads it
            // back through setName; the list lookups filter on this column.
            values.put("userid", data.getName());
            // The timestamp is stored in datetime and read back with getLong.
            values.put("datetime", data.getTimestamp());
            values.put("out_ip", data.getOutIp());
            values.put("isp", data.getIsp());
            values.put("ispCity", data.getIspCity());
            values.put("model", data.getDeviceModel());
            values.put("os", data.getOs());
            values.put("access_type", data.getAccessType());
            values.put("location", data.getAddress());
            values.put("latitude", data.getLatitude());
            values.put("longitude", data.getLongitude());
            values.put("url", data.getUrl());
            values.put("first_data_time", data.getFirstByteTime());
            values.put("connect_time", data.getConnectTime());
            values.put("dns_time", data.getDnsTime());
            values.put("file_size", data.getFileSize());
            values.put("download_time", data.getDownloadTime());
            values.put("download_speed", data.getDownloadSpeed());
            values.put("dns_server", data.getDnsServer());
            values.put("source_ip", data.getSourceIp());
            values.put("loss", data.getPacketLoss());
            values.put("delay", data.getPingRtt());
            values.put("total_time", data.getTotalTime());
        }
        return values;
    }

    /**
     * 检索单文件下载测试结果列表
     */
    private synchronized List<SingleFileTestResult> querySingleFileResults(String selection, String[] selectionArgs, SQLiteDatabase db) {
        // synchronized on the helper instance, so threads sharing one instance run queries one at
        // a time. The caller owns db and must close it, which is why only the cursor is closed
        // here.
        LogUtil.logDebug(LOG_TAG, "getSingleFileTestResults");
        List<SingleFileTestResult> dataList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Callers pass conditions on userid, test_id or fullpage_id; a null column list reads
            // every column.
            cursor = db.query("t_single_file_test", null, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    SingleFileTestResult data = new SingleFileTestResult();
                    data.setReportId(cursor.getString(cursor.getColumnIndex("report_id")));
                    data.setTestId(cursor.getString(cursor.getColumnIndex("test_id")));
                    data.setName(cursor.getString(cursor.getColumnIndex("userid")));
                    // fullpage_id is null for stand-alone file tests and holds the page's test id
                    // for file rows saved with a full-page test.
                    data.setFullpageId(cursor.getString(cursor.getColumnIndex("fullpage_id")));
                    data.setTimestamp(cursor.getLong(cursor.getColumnIndex("datetime")));
                    data.setOutIp(cursor.getString(cursor.getColumnIndex("out_ip")));
                    data.setIsp(cursor.getString(cursor.getColumnIndex("isp")));
                    data.setIspCity(cursor.getString(cursor.getColumnIndex("ispCity")));
                    data.setDeviceModel(cursor.getString(cursor.getColumnIndex("model")));
                    data.setOs(cursor.getString(cursor.getColumnIndex("os")));
                    data.setAccessType(cursor.getString(cursor.getColumnIndex("access_type")));
                    data.setAddress(cursor.getString(cursor.getColumnIndex("location")));
                    // Latitude, longitude and download speed are read as doubles, and the timing,
                    // size, loss and delay columns as ints.
                    data.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                    data.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                    data.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    data.setFirstByteTime(cursor.getInt(cursor.getColumnIndex("first_data_time")));
                    data.setConnectTime(cursor.getInt(cursor.getColumnIndex("connect_time")));
                    data.setDnsTime(cursor.getInt(cursor.getColumnIndex("dns_time")));
                    data.setFileSize(cursor.getInt(cursor.getColumnIndex("file_size")));
                    data.setDownloadTime(cursor.getInt(cursor.getColumnIndex("download_time")));
                    data.setDownloadSpeed(cursor.getDouble(cursor.getColumnIndex("download_speed")));
                    data.setDnsServer(cursor.getString(cursor.getColumnIndex("dns_server")));
                    data.setSourceIp(cursor.getString(cursor.getColumnIndex("source_ip")));
                    data.setPacketLoss(cursor.getInt(cursor.getColumnIndex("loss")));
                    data.setPingRtt(cursor.getInt(cursor.getColumnIndex("delay")));
                    data.setTotalTime(cursor.getInt(cursor.getColumnIndex("total_time")));
                    dataList.add(data);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure part-way returns the results read so far.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return dataList;
    }

    /**
     * 检索所有单文件下载测试结果列表
     */
    public List<SingleFileTestResult> getAllSingleFileTestResults() {
        // The session key is queried as a userid first, then the logged-in user's id if it is
        // non-empty. Both result lists are joined in that order, with no de-duplication when the
        // two ids are equal.
        String userId = GlobalApp.getInstance().getSessionKey();
        SQLiteDatabase db = dbService.openDatabase();
        List<SingleFileTestResult> results = getSingleFileTestResultsByUser(userId, db);
        userId = GlobalApp.getInstance().getCurrentUserId();
        if (null != userId && !userId.equals("")) {
            results.addAll(getSingleFileTestResultsByUser(userId, db));
        }
        // Closed only after both queries, because they share the same open db.
        dbService.closeDatabase();
        return results;
    }

    /**
     * 检索单文件下载测试结果列表(按用户ID)
     *
     * @param userId 用户ID
     */
    public List<SingleFileTestResult> getSingleFileTestResultsByUser(String userId, SQLiteDatabase db) {
        // The caller supplies an open db and closes it afterwards.
        return querySingleFileResults("fullpage_id is null and userid = ?", new String[]{userId}, db);// 排除整页计划的测试
    }

    /**
     * Builds page results for a user from the file rows that have a fullpage_id, looking up each
     * page row by that id in the caller's open db. File rows whose page row is missing are
     * skipped, and a failure part-way returns the pages built so far.
     */
    public List<FullPageloadTestResult> getFullPageloadTestResultsByUser(String userId, SQLiteDatabase db) {
        List<SingleFileTestResult> fileResults = querySingleFileResults("fullpage_id is not null and userid = ?", new String[]{userId}, db);
        List<FullPageloadTestResult> pageResults = new ArrayList<>();
        LogUtil.logDebug(LOG_TAG, "getFullPageloadTestResultsById");
        Cursor cursor = null;

        if (fileResults != null) {
            try {
                for (SingleFileTestResult fileResult : fileResults) {
                    String fullPageId = fileResult.getFullpageId();

                    if (fullPageId != null && !fullPageId.equals("")) {
                        FullPageloadTestResult pageResult = new FullPageloadTestResult();
                        // One query is run per file row, matching the page row whose test_id
                        // equals the file row's fullpage_id.
                        cursor = db.query("t_full_page_test", null, "test_id=?", new String[]{fullPageId}, null, null, null);
                        // Only the first matching page row is used, and only its result_url is
                        // read.
                        if (cursor.moveToFirst()) {
                            pageResult.setTestId(fullPageId);
                            pageResult.setFileResult(fileResult);
                            pageResult.setPageUrl(cursor.getString(cursor.getColumnIndex("result_url")));
                            pageResults.add(pageResult);
                        }
                        // The cursor is closed and cleared on each pass, so the finally block only
                        // closes one left open by an exception.
                        cursor.close();
                        cursor = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return pageResults;
    }

    /**
     * 检索所有整页下载测试结果列表
     */
    public List<FullPageloadTestResult> getAllFullPageloadTestResults() {
        // Same order as the single-file list: rows for the session key first, then rows for the
        // current user id if one is set.
        String userId = GlobalApp.getInstance().getSessionKey();
        SQLiteDatabase db = dbService.openDatabase();
        List<FullPageloadTestResult> results = getFullPageloadTestResultsByUser(userId, db);
        userId = GlobalApp.getInstance().getCurrentUserId();
        if (null != userId && !userId.equals("")) {
            results.addAll(getFullPageloadTestResultsByUser(userId, db));
        }
        dbService.closeDatabase();
        return results;
    }

    /**
     * 根据测试ID检索单文件测试结果
     */
    public SingleFileTestResult getSingleFileTestResultByTestId(String id) {
        SQLiteDatabase db = dbService.openDatabase();
        // The caller's id is matched against each row's own test_id, not against fullpage_id.
        List<SingleFileTestResult> results = querySingleFileResults("test_id = ?", new String[]{id}, db);
        // Returns the first matching row, or null when none matches.
        SingleFileTestResult result = results != null & results.size() > 0 ? results.get(0) : null;
        // The database is closed here, directly after the query and not in a finally block.
        dbService.closeDatabase();
        return result;
    }

    /**
     * 根据测试ID检索整页测试结果
     */
    public FullPageloadTestResult getFullPageloadTestResultByTestId(String id) {
        FullPageloadTestResult result = null;
        Cursor cursor = null;

        SQLiteDatabase db = dbService.openDatabase();
        String[] selectionArgs = new String[]{id};
        // The page's file row is found by fullpage_id, which is the same id the page row uses as
        // test_id. Without it there is no report to show.
        List<SingleFileTestResult> files = querySingleFileResults("fullpage_id = ?", selectionArgs, db);
        SingleFileTestResult file = files != null & files.size() > 0 ? files.get(0) : null;

        try {
            cursor = db.query("t_full_page_test", null, "test_id=?", selectionArgs, null, null, null);
            // A null result is returned when no t_full_page_test row or no file row has this id.
            if (file != null && cursor != null && cursor.moveToFirst()) {
                result = new FullPageloadTestResult();
                result.setTestId(id);
                result.setFileResult(file);
                result.setPageUrl(cursor.getString(cursor.getColumnIndex("result_url")));
                // The upload's report id was saved as the page URL; it is also the session id.
                result.setSessionId(result.getPageUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cursor is closed after the try, whether reading succeeded or threw.
        if (cursor != null) {
            cursor.close();
        }

        // The shared database is released only after both the file query and the page query have
        // run.
        dbService.closeDatabase();
        return result;
    }
}
