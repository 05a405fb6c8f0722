/*
 * Saves a JSON summary of each finished test as a footprint row in t_footprint, and pages
 * footprints back for the current session key and user id. saveFootprint turns a record into a
 * numeric report type with getReportType and a JSON map with buildContentJson, whose per-type put
 * methods fill the map before Gson serializes it. For command tests the raw tool output of ping,
 * dig or traceroute is parsed into packet loss and average RTT, query time, or hop count, and -1
 * marks a value that could not be found. Reads and writes pair openDatabase with closeDatabase on
 * the shared DBService.
 */
package cnc.cad.netmaster.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.FullPageloadTestResult;
import cnc.cad.netmaster.data.IdHolder;
import cnc.cad.netmaster.data.LocationRecord;
import cnc.cad.netmaster.data.MytestConfig;
import cnc.cad.netmaster.data.MytestResult;
import cnc.cad.netmaster.data.SingleFileTestResult;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.data.TimedRecord;
import cnc.cad.netmaster.data.ToolTestRecord;
import cnc.cad.netmaster.data.UrlBean;
import cnc.cad.netmaster.service.DBService;
import cnc.cad.netmaster.utils.CommonUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 足迹处理类
 */
public class FootprintHelper {

    public static final String TAG = "FootprintHelper";

    private DBService dbService;

    public FootprintHelper() {
        this.dbService = DBService.getInstance(GlobalApp.getInstance());
    }

    /**
     * Returns null, not an empty list, when there are no rows or when neither a session key nor a
     * user id is set.
     */
    public List<FootprintRecord> getFootprints(int limit, int offset) {
        SQLiteDatabase db = dbService.openDatabase();
        Cursor cursor = queryFootprints(limit, offset, db);
        List<FootprintRecord> list = null;
        if (cursor != null && cursor.moveToFirst()) {
            list = new ArrayList<FootprintRecord>();
            do {
                FootprintRecord record = new FootprintRecord();

                record.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
                record.setTestId(cursor.getString(cursor.getColumnIndex("test_id")));
                record.setContent(cursor.getString(cursor.getColumnIndex("content")));
                record.setTimestamp(cursor.getLong(cursor.getColumnIndex("datetime")));
                record.setReportType(cursor.getInt(cursor.getColumnIndex("report_type")));

                list.add(record);

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        // The cursor is closed first because it reads from this database.
        dbService.closeDatabase();

        return list;
    }

    /**
     * The caller owns both the open database and the returned cursor and must close them. Rows
     * come newest first, and the limit string is "offset,limit", so offset 20 and limit 10 give
     * "20,10": skip 20 rows, return the next 10. Null is returned when no id is known or the query
     * throws.
     */
    public Cursor queryFootprints(int limit, int offset, SQLiteDatabase db) {
        String whereClause = buildUserIdSelection();
        Cursor cursor = null;
        if (!"".equals(whereClause)) {
            try {
                cursor = db.query("t_footprint", null, whereClause, null, null, null,
                        "datetime desc", offset + "," + limit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cursor;
    }

    /**
     * Each id is quoted with sqlEscapeString, so it is matched as a string literal. A session key
     * of k and an empty user id give "userid = 'k'". With both present the session key comes first
     * in an or clause. With neither present the result is an empty string.
     */
    private String buildUserIdSelection() {
        String sessionKey = GlobalApp.getInstance().getSessionKey();
        String uid = GlobalApp.getInstance().getCurrentUserId();
        ArrayList<String> uidSelections = new ArrayList<String>();
        addIfPresent(sessionKey, uidSelections);
        addIfPresent(uid, uidSelections);
        String whereClause = "";
        switch (uidSelections.size()) {
            case 1:
                whereClause = "userid = " + DatabaseUtils.sqlEscapeString(uidSelections.get(0));
                break;
            case 2:
                whereClause = "userid = " + DatabaseUtils.sqlEscapeString(uidSelections.get(0))
                        + " or " + "userid = " + DatabaseUtils.sqlEscapeString(uidSelections.get(1));
                break;
            default:
                break;
        }
        return whereClause;
    }

    private void addIfPresent(String uid, ArrayList<String> uidSelections) {
        if (uid != null && !uid.equals("")) {
            uidSelections.add(uid);
        }
    }

    /**
     * Returns the saved footprint only when insert yields a row id, otherwise null. The userid
     * column takes the record's name, as CommandTestHelper does for its own table.
     */
    public FootprintRecord saveFootprint(TimedRecord r) {
        FootprintRecord savedFootprint = null;

        SQLiteDatabase db = dbService.openDatabase();
        String content = buildContentJson(r);
        int reportType = getReportType(r);
        long rowId = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("userid", r.getName());
            values.put("datetime", r.getTimestamp());
            values.put("test_id", r.getTestId());
            values.put("content", content);
            values.put("report_type", reportType);
            rowId = db.insert("t_footprint", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbService.closeDatabase();
        }

        if (rowId != -1) {
            savedFootprint = new FootprintRecord(reportType, content, r.getName(),
                    r.getTimestamp(), r.getTestId());
        }

        return savedFootprint;
    }

    /**
     * Speed test 1, single file 2, full page load 3, ping 4, dig 5, traceroute 6, location 7,
     * mytest 8; anything else, including a tool target not listed, is 0. Checks run in order, so a
     * record matching more than one type takes the first.
     */
    private int getReportType(TimedRecord r) {
        int type = 0;
        if (r instanceof SpeedTestResult) {
            type = 1;
        } else if (r instanceof ToolTestRecord) {
            ToolTestRecord tr = (ToolTestRecord) r;
            String target = tr.getTarget();
            if ("dig".equals(target)) {
                type = 5;
            } else if ("ping".equals(target)) {
                type = 4;
            } else if ("traceroute".equals(target)) {
                type = 6;
            }
        } else if (r instanceof SingleFileTestResult) {
            type = 2;
        } else if (r instanceof FullPageloadTestResult) {
            type = 3;
        } else if (r instanceof LocationRecord) {
            type = 7;
        } else if (r instanceof MytestResult) {
            type = 8;
        }

        return type;
    }

    /**
     * A record of no listed type leaves the map empty, serialized as "{}".
     */
    private String buildContentJson(TimedRecord r) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (r instanceof SpeedTestResult) {
            putSpeedTestResult(map, (SpeedTestResult) r);
        } else if (r instanceof ToolTestRecord) {
            putCommandTestResult(map, (ToolTestRecord) r);
       } else if (r instanceof SingleFileTestResult) {
            putSingleFileResult(map, (SingleFileTestResult) r);
        } else if (r instanceof FullPageloadTestResult) {
            // A full page load is summarized only by its file result, giving the same totalTime,
            // speed and url keys as a single file test.
            putSingleFileResult(map, ((FullPageloadTestResult) r).getFileResult());
        } else if (r instanceof LocationRecord) {
            putPkResult(map, (LocationRecord) r);
        } else if (r instanceof MytestResult) {
            putMytestResult(map, (MytestResult) r);
        }

        Gson gson = new Gson();
        return gson.toJson(map);
    }

    private void putMytestResult(Map<String, Object> map, MytestResult r) {
        map.put("id", CommonUtils.nullToEmpty(r.getTaskId()));
        MytestConfig config = r.getConfig();
        if (config != null) {
            // Each code is computed only for a check whose int flag in the config is set to 1;
            // without a config only the id key is written.
            map.put("cdnCode", checkStatus(r.getCdnResult(), config.isTestCdn));
            map.put("dnsCode", checkStatus(r.getDnsResult(), config.isTestDns));
            map.put("mtrCode", checkStatus(r.getMtrResult(), config.isTestMtr));
            map.put("pollCode", checkStatus(r.getPollResult(), config.isTestPoll));
        }
    }

    // -1 when the check is off or has no result, 0 for a non-zero code, 1 for a zero code
    private int checkStatus(IdHolder result, int testFlag) {

        // Flag 1 with status 0 gives 1, flag 1 with status 3 gives 0, and flag 0 gives -1 whatever
        // the result.
        return testFlag != 1 || result == null ? -1 : result.getStatus() != 0 ? 0 : 1;
    }

    private Map<String, Object> putPkResult(Map<String, Object> map, LocationRecord r) {
        map.put("pkNickname", CommonUtils.nullToEmpty(r.getCompetitorName()));
        map.put("userSpeed", r.getOwnerSpeed());
        map.put("pkSpeed", r.getCompetitorSpeed());
        map.put("pkId", r.getCompetitorId());
        return map;
    }

    private Map<String, Object> putSingleFileResult(Map<String, Object> map, SingleFileTestResult r) {
        String url = CommonUtils.nullToEmpty(r.getUrl());
        map.put("totalTime", r.getTotalTime());
        map.put("speed", r.getDownloadSpeed());
        putUrl(map, url);
        return map;
    }

    private Map<String, Object> putCommandTestResult(Map<String, Object> map, ToolTestRecord r) {
        String url = CommonUtils.nullToEmpty(r.getResult());
        // Targets other than these three add only the url key.
        switch (r.getTarget()) {
            case "ping": {
                putPingResult(map, r.getOutput());
                break;
            }
            case "dig": {
                putDigResult(map, r.getOutput());
                break;
            }
            case "traceroute": {
                putTracerouteResult(map, r.getOutput());
                break;
            }
            default: {
                break;
            }
        }

        // The url comes from getResult, which CommandTestHelper stores in its url column.
        putUrl(map, url);

        return map;
    }

    /**
     * The raw url is kept unless an entry in UrlListHelper's list has a url equal to it,
     * ignoring case. In that case the first such entry's url replaces it.
     */
    private void putUrl(Map<String, Object> map, String url) {
        List<UrlBean> urls = UrlListHelper.getInstance().urlList;
        map.put("url", url);

        // The url passed in is never null, because both callers first apply nullToEmpty.
        for (UrlBean item : urls) {
            if (url.equalsIgnoreCase(item.url)) {
                map.put("url", item.url);
                break;
            }
        }
    }

    private Map<String, Object> putSpeedTestResult(Map<String, Object> map, SpeedTestResult r) {
        map.put("isp", CommonUtils.nullToEmpty(r.getIsp()));
        map.put("accessType", CommonUtils.nullToEmpty(r.getAccessType()));
        map.put("speedDown", r.getSpeed());
        map.put("rate", r.getRank());

        return map;
    }

    private Map<String, Object> putPingResult(Map<String, Object> map, String result) {
        // Every line is checked against both patterns, so a later matching line overwrites an
        // earlier value.
        String[] lines = result.split("\n");
        int lossPercent = -1;
        double rtt = -1;
        for (String line : lines) {
            if (line.contains("packet loss")) { // statistics line
                if (line.contains("errors")) {
                    // 242 packets transmitted, 242 received, +12 errors, 0%
                    // packet loss, time 241594ms
                }

                // Splitting on commas isolates the loss field, such as " 0% packet loss", from the
                // packet counts and time.
                String[] features = line.split(",");
                for (int k = 0; k < features.length; k++) {
                    if (features[k].contains("packet loss")) {
                        // For " 0% packet loss" the text before % trims to "0", giving 0. A
                        // partial loss comes with decimals, " 33.3333%" is rounded to 33.
                        String lossStr = features[k].split("%")[0];
                        lossPercent = (int) Math.round(Double.parseDouble(lossStr.trim()));
                        break;
                    }
                }
            }

            // For "rtt min/avg/max/mdev = 1.0/2.5/4.0/0.5 ms", splitting on "/" gives "rtt min",
            // "avg", "max", "mdev = 1.0", "2.5", "4.0", "0.5 ms", so index 4 holds the average,
            // 2.5.
            if (line.startsWith("rtt")) {
                // Other lines may hold "rtt" inside a host name.
                // round-trip min/avg/max/stddev = 22.096/21437.321/85898.915/34671.455 ms
                String[] features = line.split("/");
                String rttstr = features[4];
                rtt = Double.parseDouble(rttstr);
            }
        }

        // Both values stay -1 when no statistics or rtt line is present.
        map.put("packetLoss", lossPercent);
        map.put("avgRTT", rtt);
        return map;
    }

    private Map<String, Object> putDigResult(Map<String, Object> map, String result) {
        int time = -1;
        // Only output containing NOERROR is parsed; an empty output or a failed lookup keeps -1.
        if (result != null && !result.equals("")) {
            String[] lines = result.split("\n");
            if (result.contains("NOERROR")) {
                for (String line : lines) {
                    if (line.contains("Query time")) {
                        // ;; Query time: 308 msec
                        String[] feature = line.split(":");
                        // ";; Query time: 308 msec" splits on ":" into ";; Query time" and " 308
                        // msec"; cutting at the first "m" leaves " 308 ", which trims to 308.
                        String timeStr = feature[1].split("m")[0];
                        time = Integer.valueOf(timeStr.trim());
                        break;
                    }
                }
            }
        }

        map.put("queryTime", time);
        return map;
    }

    private Map<String, Object> putTracerouteResult(Map<String, Object> map, String result) {
        int hops = -1;
        if (result != null && !result.trim().equals("")) {
            String[] lines = result.split("\n");
            int start = lines[0].indexOf('(');
            int end = lines[0].indexOf(')');
            if (start >= 0) {
                if (end > start) {
                    String ip = lines[0].substring(start + 1, end);
                    if (lines[lines.length - 1].contains(ip)) {
                        hops = lines.length - 1;
                    }
                }
            }
        }

        // -1 when the header has no parenthesised address or the last line does not contain it,
        // meaning the target was not reached.
        map.put("hops", hops);
        return map;
    }

}
