/*
 * Stores command-tool test records in the t_command_test table and reads them back for the current
 * session key and the signed-in user. saveCommandTest inserts one row. getCommandTests runs
 * queryCommandTestsByUserId once per known id and joins the results. Each method pairs
 * openDatabase with closeDatabase on the shared DBService instance, which comes from the
 * application-wide GlobalApp.
 */
package cnc.cad.netmaster.helper;

import android.content.ContentValues;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.data.ToolTestRecord;
import cnc.cad.netmaster.service.DBService;
import cnc.cad.netmaster.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CommandTestHelper {

    public static final String TAG = "CommandTestHelper";

    private DBService dbService;

    public CommandTestHelper() {
        dbService = DBService.getInstance(GlobalApp.getInstance());
    }

    public long saveCommandTest(ToolTestRecord r) {
        // Stays -1 when r is null or insert throws; -1 is also what insert returns when the row
        // cannot be written.
        long rowId = -1;
        if (r != null) {
            LogUtil.logDebug(TAG, "save");
            SQLiteDatabase db = dbService.openDatabase();
            ContentValues values = new ContentValues();
            // Column names differ from the getters: getName goes to userid, getResult to url and
            // getOutput to result. queryCommandTestsByUserId reads them back in the same pairs.
            values.put("test_id", r.getTestId());
            values.put("userid", r.getName());
            values.put("datetime", r.getTimestamp());
            values.put("type", r.getTarget());
            values.put("url", r.getResult());
            values.put("result", r.getOutput());
            values.put("result_show", r.getLabel());
            // The boolean is stored as a number and turned back into a boolean by testing for
            // non-zero when read.
            values.put("iscompelete", r.isFinished());
            try {
                rowId = db.insert("t_command_test", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after a failed insert too, because the exception is caught above, so every open
            // is matched by a close.
            dbService.closeDatabase();
        }

        return rowId;
    }

    /**
     * 获取所有的历史结果
     */
    public List<ToolTestRecord> getCommandTests() {
        // Rows saved under the session key come first, then rows under the user id are appended;
        // if both ids are equal the same rows appear twice.
        List<ToolTestRecord> list = queryCommandTestsByUserId(GlobalApp.getInstance().getSessionKey());
        String uid = GlobalApp.getInstance().getCurrentUserId();
        // A null or empty user id skips the second query, so only session-key rows are returned.
        if (uid != null && !uid.equals("")) {
            list.addAll(queryCommandTestsByUserId(uid));
        }

        return list;
    }

    /**
     * Never returns null: no matching rows or a failed query give an empty list, and an exception
     * partway through keeps the records already read.
     */
    private List<ToolTestRecord> queryCommandTestsByUserId(String userId) {
        LogUtil.logDebug(TAG, "getResultsByUID");
        SQLiteDatabase db = dbService.openDatabase();

        List<ToolTestRecord> list = new ArrayList<ToolTestRecord>();
        String whereClause = "userid=?";
        String[] whereArgs = new String[] {userId};
        Cursor cursor = null;
        try {
            cursor = db.query("t_command_test", null, whereClause, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    ToolTestRecord record = new ToolTestRecord();
                    record.setTestId(cursor.getString(cursor.getColumnIndex("test_id")));
                    record.setName(cursor.getString(cursor.getColumnIndex("userid")));
                    record.setTimestamp(cursor.getLong(cursor.getColumnIndex("datetime")));
                    record.setResult((cursor.getString(cursor.getColumnIndex("url"))));
                    record.setOutput(cursor.getString(cursor.getColumnIndex("result")));
                    record.setTarget(cursor.getString(cursor.getColumnIndex("type")));
                    record.setLabel(cursor.getString(cursor.getColumnIndex("result_show")));
                    record.setFinished(cursor.getInt(cursor.getColumnIndex("iscompelete")) != 0);

                    list.add(record);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            // In finally so the database is closed even when the query or a column read throws.
            dbService.closeDatabase();
        }

        return list;
    }
}
