/*
 * Keeps the app's single encrypted SQLite database, opened through SQLCipher with the key from
 * GlobalApp. One process-wide instance shares one connection, and openDatabase and closeDatabase
 * count callers so the connection closes only when the last holder releases it. A fresh install
 * gets every table from onCreate at version 7. An older file goes through onUpgrade, where each
 * step from the stored version onward assumes the table shapes the earlier steps left. Steps that
 * change a table's columns go through rebuildTable, which copies rows by position inside a
 * transaction.
 */
package cnc.cad.netmaster.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.utils.LogUtil;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipher's open helper: it calls onCreate when no database file exists and onUpgrade when the
 * stored version is below DATABASE_VERSION.
 */
public class DBService extends SQLiteOpenHelper implements Serializable {

    private static final long SCHEMA_REVISION = 0x03;
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "netmaster.db";
    public static final String TAG = "DBService";
    /**
     * Read once, when this class is first initialised, so every later open uses the key GlobalApp
     * returned at that moment.
     */
    public static final String DATABASE_KEY = GlobalApp.getInstance().getDataKey();
    private static DBService instance;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; it is only changed inside the
     * synchronized methods.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private Context context;
    /**
     * The shared connection, or null while closed; closeDatabase nulls it so the next open creates
     * a new one.
     */
    private SQLiteDatabase database;

    private DBService(Context context) {
        // (context, database name, cursor factory, version)
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // SQLCipher's native libraries must be loaded before any database is opened, so this runs
        // once, when the single instance is built.
        SQLiteDatabase.loadLibs(context);
    }

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument. The kept context is later read by the version-2 upgrade step.
     */
    public static synchronized DBService getInstance(Context context) {
        if (instance == null) {
            instance = new DBService(context);
        }
        return instance;
    }

    /**
     * Returns the shared writable connection and counts the caller. Example: two callers open, so
     * the count is 2; the first close drops it to 1 and the connection stays open.
     */
    public synchronized SQLiteDatabase openDatabase() {
        LogUtil.logDebug(TAG, "openDatabase==> dbOpenCount: " + openCount + "database: " + this.database);
        if (this.database == null) {
            this.database = getWritableDatabase(DATABASE_KEY);
            // Set rather than incremented, so a count left over from earlier calls cannot carry
            // into a newly opened connection.
            openCount.set(1);
            return this.database;
        } else {
            // Opens again only when the count rises from 0 to 1; any other open just shares the
            // existing connection.
            if (openCount.incrementAndGet() == 1) {
                this.database = getWritableDatabase(DATABASE_KEY);
                LogUtil.logDebug(TAG, "openDatabase==> doOpen");
            }
            return database;
        }
    }

    /**
     * Every openDatabase needs exactly one matching call here, or the connection stays open, or is
     * closed while another caller still uses it.
     */
    public synchronized void closeDatabase() {
        LogUtil.logDebug(TAG, "closeDatabase==> dbCloseCount: " + openCount + "database: " + this.database);
        // A close with nothing open only resets the count to 0, so an extra close cannot push it
        // below zero.
        if (database == null) {
            openCount.set(0);
            return;
        }
        // Only the close that brings the count to 0 really closes; earlier ones leave the
        // connection open for the remaining holders.
        if (openCount.decrementAndGet() == 0) {
            database.close();
            database = null;
            LogUtil.logDebug(TAG, "closeDatabase==> doClose");
        }
    }

    /**
     * Builds every table of the current schema in one pass for a new database file. onUpgrade is
     * not run afterwards, so a change made here must also be reached by an upgrade step for
     * existing installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE [t_speedtest] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[test_id] TEXT,"
                + "[userid] TEXT,"
                + "[datetime] LONG,"
                + "[ip] TEXT,"
                + "[latitude] DOUBLE,"
                + "[longitude] DOUBLE,"
                + "[address] TEXT,"
                + "[access_type] TEXT,"
                + "[access_isp] TEXT,"
                + "[target_ip] TEXT,"
                + "[download_speed] TEXT,"
                + "[upload_speed] TEXT,"
                + "[loss] TEXT,"
                + "[delay] DOUBLE,"
                + "[avg_area] INTEGER,"
                + "[avg_isp] INTEGER,"
                + "[rate] INTEGER,"
                + "[result_id] TEXT,"
                + "[area] TEXT,"
                + "[url] TEXT,"
                + "[partition] TEXT,"
                + "[access_city] TEXT,"
                + "[phone_model] TEXT,"
                + "[os] TEXT,"
                + "[server_name] TEXT)");
        db.execSQL("CREATE TABLE [t_servers] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[rid] LONG UNIQUE NOT NULL,"
                + "[ip] TEXT,"
                + "[ispPinyin] TEXT,"
                + "[ispCn] TEXT,"
                + "[url] TEXT ,"
                + "[upurl] TEXT ,"
                + "[area] TEXT,"
                + "[partition] TEXT)");

        db.execSQL("CREATE TABLE [t_checks] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[datetime] LONG NOT NULL,"
                + "[isp] TEXT,"
                + "[access_type] TEXT,"
                + "[switch_check] TEXT,"
                + "[ping_check] TEXT,"
                + "[http_check] TEXT)");

        db.execSQL("CREATE TABLE [t_full_page_test] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[test_id] TEXT,"
                + "[snap_path] TEXT,"
                + "[time_map] BLOB,"
                + "[traffic_map] BLOB,"
                + "[dns_results] BLOB,"
                + "[result_url] TEXT)");

        db.execSQL("CREATE TABLE [t_single_file_test] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[report_id] TEXT,"
                + "[test_id] TEXT,"
                + "[fullpage_id] TEXT,"
                + "[userid] TEXT,"
                + "[datetime] LONG,"
                + "[out_ip] TEXT,"
                + "[isp] TEXT,"
                + "[access_type] TEXT,"
                + "[ispCity] TEXT,"
                + "[model] TEXT,"
                + "[os] TEXT,"
                + "[location] TEXT,"
                + "[latitude] DOUBLE,"
                + "[longitude] DOUBLE,"
                + "[url] TEXT,"
                + "[first_data_time] LONG,"
                + "[connect_time] INTEGER,"
                + "[dns_time] INTEGER,"
                + "[file_size] INTEGER,"
                + "[download_time] INTEGER,"
                + "[download_speed] DOUBLE,"
                + "[dns_server] TEXT,"
                + "[source_ip] TEXT,"
                + "[loss] INTEGER,"
                + "[delay] INTEGER,"
                + "[total_time] INTEGER)");

        db.execSQL("CREATE TABLE [t_command_test] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[test_id] TEXT,"
                + "[userid] TEXT,"
                + "[datetime] LONG,"
                + "[type] TEXT,"
                + "[url] TEXT,"
                + "[result] TEXT,"
                + "[result_show] TEXT,"
                + "[iscompelete] BOOLEAN"
                + ")");

        db.execSQL("CREATE TABLE [t_pk] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[pk_id] TEXT,"
                + "[userid] TEXT,"
                + "[datetime] LONG,"
                + "[test_id] TEXT,"
                + "[result] TEXT,"
                + "[p_user_id] TEXT,"
                + "[access_type] TEXT,"
                + "[location] TEXT,"
                + "[latitude] DOUBLE,"
                + "[longitude] DOUBLE,"
                + "[isp] TEXT,"
                + "[speed] DOUBLE,"
                + "[username] TEXT"
                + ")");

        db.execSQL("CREATE TABLE [t_user] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[userid] TEXT,"
                + "[username] TEXT,"
                + "[password] TEXT,"
                + "[nickname] TEXT,"
                + "[phone] TEXT,"
                + "[mail] TEXT,"
                + "[social] TEXT,"
                + "[avatar] TEXT,"
                + "[remark] TEXT,"
                + "[status] INTEGER,"
                + "[token] TEXT,"
                + "[emailStatus] INTEGER"
                + ")");

        // month is UNIQUE, so each month has at most one row, and inserting a second row for the
        // same month fails.
        db.execSQL("CREATE TABLE [t_traffic] ("
                + " [_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[month] INTEGER UNIQUE NOT NULL,"
                + "[wifi] LONG,"
                + "[mobile] LONG," + "[lastrx] LONG,"
                + "[lasttx] LONG"
                + ")");
        // datetime is UNIQUE NOT NULL here, so two footprints with the same timestamp cannot both
        // be stored.
        db.execSQL("CREATE TABLE [t_footprint] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[userid] TEXT,"
                + "[test_id] TEXT,"
                + "[datetime] LONG UNIQUE NOT NULL,"
                + "[report_type] INTEGER,"
                + "[content] TEXT)");

        db.execSQL("CREATE TABLE [t_mytest] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[test_id] TEXT,"
                + "[user_id] TEXT,"
                + "[datetime] LONG,"
                + "[task_id] TEXT,"
                + "[ip] TEXT,"
                + "[access_type] TEXT,"
                + "[location] TEXT,"
                + "[access_isp] TEXT,"
                + "[take_time] INTEGER,"
                + "[dns_code] INTEGER,"
                + "[result_url] TEXT,"
                + "[dns_ip] TEXT,"
                + "[dns_isp] TEXT,"
                + "[dns_loss] INTEGER,"
                + "[dns_delay] INTEGER,"
                + "[cname] TEXT,"
                + "[target_ip] TEXT,"
                + "[dns_response_time] INTEGER,"
                + "[mtr_code] INTEGER,"
                + "[url] TEXT,"
                + "[domain] TEXT,"
                + "[dest_ip] TEXT,"
                + "[all_time] INTEGER,"
                + "[response_time] INTEGER,"
                + "[connect_time] INTEGER,"
                + "[dns_time] INTEGER,"
                + "[redirect_time] INTEGER,"
                + "[download_time] INTEGER,"
                + "[rate] DOUBLE,"
                + "[file_size] INTEGER,"
                + "[loss] INTEGER,"
                + "[delay] INTEGER,"
                + "[poll_code] INTEGER,"
                + "[hops_num] INTEGER,"
                + "[avg_response_time] FLOAT,"
                + "[max_response_time] FLOAT,"
                + "[config] TEXT,"
                + "[siteName] TEXT,"
                + "[serverTaskId] TEXT,"
                + "[os] TEXT,"
                + "[model] TEXT,"
                + "[resultAll] TEXT,"
                + "[comparison] TEXT,"
                + "[result_cdn] TEXT)");

        db.execSQL("CREATE TABLE [t_mytest_record] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[user_id] TEXT,"
                + "[siteName] TEXT,"
                + "[datetime] LONG,"
                + "[task_id] TEXT)");


    }

    /**
     * Only oldVersion selects the entry case; newVersion is not read. Because most cases fall
     * through, an upgrade from 3 runs the version-3, version-4 and version-5 steps and stops at
     * the break, while one from 6 runs only the user-table rebuild.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.logVerbose(TAG, "数据库升级");
        switch (oldVersion) {
            case 1:
                // Runs only when the stored version is 1, and must finish before the version-2
                // step, which adds userid to the t_speedtest and t_checks built here.
                migrateFromVersion1(db);
                // fall through
            case 2:
                // added column - userid in t_speedtest,t_checks
                addUserIdColumns(db);
                //drop t_urls,t_urlresult tables
                // fall through
            case 3:
                //add column - access_city,phone_model,os in t_speedtest
                //add column - ispCity,model,os in t_single_file_test
                //create table t_footprint
                addSpeedTestColumns(db);
            // createMytestTables creates t_mytest and t_mytest_record without IF NOT EXISTS. It
            // relies on running only for versions that lack them.
            case 4:
                createMytestTables(db);
            case 5:

                rebuildServersTable(db);
                // Ends the chain for every entry from 1 to 5, so no later case runs for them.
                break;

            case 6:
                migrateUserTable(db);
            // Version 7 and any unlisted value do nothing.
            default:
                break;
        }
    }

    /**
     * Rebuilds t_user in place with status as TEXT, keeping the password column that UserHelper
     * reads and writes. Both names are the same, so rebuildTable moves the old rows through t_user_temp.
     */
    private void migrateUserTable(SQLiteDatabase db) {
        String create = "CREATE TABLE [t_user] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[userid] TEXT,"
                + "[username] TEXT,"
                + "[password] TEXT,"
                + "[nickname] TEXT,"
                + "[phone] TEXT,"
                + "[mail] TEXT,"
                + "[social] TEXT,"
                + "[avatar] TEXT,"
                + "[remark] TEXT,"
                + "[status] TEXT,"
                + "[token] TEXT,"
                + "[emailStatus] INTEGER"
                + ")";
        // The copy is positional: these thirteen names must follow the column order of the CREATE
        // above.
        String selectSQL = "_id, userid,username,password,nickname,phone,mail,social,avatar,remark,status,token,emailStatus";
        String newTable = "t_user";
        // The copy also carries _id, so each user row keeps its row id.
        rebuildTable(db, create, newTable, newTable, selectSQL);
    }

    /**
     * Empties the server list by dropping and recreating t_servers with the same columns onCreate
     * uses, and then widens the version-5 t_mytest and t_mytest_record.
     */
    private void rebuildServersTable(SQLiteDatabase db) {
        // The saved server version is set to "0" together with the wipe of t_servers below.
        SpeedTestHelper.getInstance().saveServerVersion("0");
        // No IF EXISTS here, so t_servers must already be in the file; no upgrade step creates it
        // before this point.
        db.execSQL("DROP TABLE t_servers");
        db.execSQL("CREATE TABLE [t_servers] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[rid] LONG UNIQUE NOT NULL,"
                + "[ip] TEXT,"
                + "[ispPinyin] TEXT,"
                + "[ispCn] TEXT,"
                + "[url] TEXT ,"
                + "[upurl] TEXT ,"
                + "[area] TEXT,"
                + "[partition] TEXT)");

        // ADD COLUMN fails if the column already exists. These adds therefore depend on the
        // version-5 shapes from createMytestTables, which lack siteName and the other columns
        // below.
        db.execSQL("ALTER TABLE t_mytest_record ADD COLUMN siteName TEXT");
        db.execSQL("ALTER TABLE t_mytest ADD COLUMN siteName TEXT");
        db.execSQL("ALTER TABLE t_mytest ADD COLUMN serverTaskId TEXT");
        db.execSQL("ALTER TABLE t_mytest ADD COLUMN os TEXT");
        db.execSQL("ALTER TABLE t_mytest ADD COLUMN model TEXT");
        db.execSQL("ALTER TABLE t_mytest ADD COLUMN resultAll TEXT");
        //(comparison,result_cdn added in new- sql)
    }

    /**
     * Creates the two tables without siteName, serverTaskId, os, model and resultAll, which the
     * next step appends. An upgraded t_mytest thus ends with those five after result_cdn, while
     * onCreate places them before comparison, so code must read these columns by name, not by
     * position.
     */
    private void createMytestTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE [t_mytest] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[test_id] TEXT,"
                + "[user_id] TEXT,"
                + "[datetime] LONG,"
                + "[task_id] TEXT,"
                + "[ip] TEXT,"
                + "[access_type] TEXT,"
                + "[location] TEXT,"
                + "[access_isp] TEXT,"
                + "[take_time] INTEGER,"
                + "[dns_code] INTEGER,"
                + "[result_url] TEXT,"
                + "[dns_ip] TEXT,"
                + "[dns_isp] TEXT,"
                + "[dns_loss] INTEGER,"
                + "[dns_delay] INTEGER,"
                + "[cname] TEXT,"
                + "[target_ip] TEXT,"
                + "[dns_response_time] INTEGER,"
                + "[mtr_code] INTEGER,"
                + "[url] TEXT,"
                + "[domain] TEXT,"
                + "[dest_ip] TEXT,"
                + "[all_time] INTEGER,"
                + "[response_time] INTEGER,"
                + "[connect_time] INTEGER,"
                + "[dns_time] INTEGER,"
                + "[redirect_time] INTEGER,"
                + "[download_time] INTEGER,"
                + "[rate] DOUBLE,"
                + "[file_size] INTEGER,"
                + "[loss] INTEGER,"
                + "[delay] INTEGER,"
                + "[poll_code] INTEGER,"
                + "[hops_num] INTEGER,"
                + "[avg_response_time] FLOAT,"
                + "[max_response_time] FLOAT,"
                + "[config] TEXT,"
                + "[comparison] TEXT,"
                + "[result_cdn] TEXT)");

        // siteName is appended to this table by the next step, after task_id.
        db.execSQL("CREATE TABLE [t_mytest_record] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[user_id] TEXT,"
                + "[datetime] LONG,"
                + "[task_id] TEXT)");
    }

    /**
     * Each ADD COLUMN fails if the column is already there, so this relies on t_speedtest and
     * t_single_file_test still lacking these columns. t_footprint is also created without IF NOT
     * EXISTS, so it must not exist yet.
     */
    private void addSpeedTestColumns(SQLiteDatabase db) {
        //t_speedtest add access_city,phone_model,os
        db.execSQL("ALTER TABLE t_speedtest ADD COLUMN access_city TEXT");
        db.execSQL("ALTER TABLE t_speedtest ADD COLUMN phone_model TEXT");
        db.execSQL("ALTER TABLE t_speedtest ADD COLUMN os TEXT");

        //t_single_file_test add column ispCity,model,os
        db.execSQL("ALTER TABLE t_single_file_test ADD COLUMN ispCity TEXT");
        db.execSQL("ALTER TABLE t_single_file_test ADD COLUMN model TEXT");
        db.execSQL("ALTER TABLE t_single_file_test ADD COLUMN os TEXT");

        //create t_footprint
        db.execSQL("CREATE TABLE [t_footprint] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[userid] TEXT,"
                + "[test_id] TEXT,"
                + "[datetime] LONG UNIQUE NOT NULL,"
                + "[report_type] INTEGER,"
                + "[content] TEXT)");
    }

    /**
     * Version-2 step: drops the two URL tables the version-1 step leaves behind, adds userid to
     * t_speedtest and t_checks, and creates five tables that older files do not have. The drops
     * use IF EXISTS so they succeed whether or not those tables are present.
     */
    private void addUserIdColumns(SQLiteDatabase db) {
        //drop t_urlresult table
        db.execSQL("DROP TABLE IF EXISTS t_urlresult");
        //drop t_urls table
        db.execSQL("DROP TABLE IF EXISTS t_urls");
        //speedtest table add userid
        db.execSQL("ALTER TABLE t_speedtest ADD COLUMN userid TEXT");
        //check table add userid
        db.execSQL("ALTER TABLE t_checks ADD COLUMN userid TEXT");

        // Fills the new userid column from the uid saved in SP_AppInfo. An empty or missing uid
        // leaves the column NULL.
        SharedPreferences prefs = context.getSharedPreferences(
                "SP_AppInfo", Context.MODE_PRIVATE);
        String userID = prefs.getString("uid", "");
        if (userID != null && !userID.equals("")) {
            ContentValues values = new ContentValues();
            values.put("userid", userID);
            // A null where clause updates every row, so all existing speed tests get this one
            // user; t_checks rows are not filled.
            db.update("t_speedtest", values, null, null);
        }

        // Plain CREATE TABLE, which fails if the table exists; this depends on older files not
        // having these five tables.
        db.execSQL("CREATE TABLE [t_full_page_test] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[test_id] TEXT,"
                + "[snap_path] TEXT,"
                + "[time_map] BLOB,"
                + "[traffic_map] BLOB,"
                + "[dns_results] BLOB,"
                + "[result_url] TEXT)");

        db.execSQL("CREATE TABLE [t_single_file_test] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[report_id] TEXT,"
                + "[test_id] TEXT,"
                + "[fullpage_id] TEXT,"
                + "[userid] TEXT,"
                + "[datetime] LONG,"
                + "[out_ip] TEXT,"
                + "[isp] TEXT,"
                + "[access_type] TEXT,"
                + "[location] TEXT,"
                + "[latitude] DOUBLE,"
                + "[longitude] DOUBLE,"
                + "[url] TEXT,"
                + "[first_data_time] LONG,"
                + "[connect_time] INTEGER,"
                + "[dns_time] INTEGER,"
                + "[file_size] INTEGER,"
                + "[download_time] INTEGER,"
                + "[download_speed] DOUBLE,"
                + "[dns_server] TEXT,"
                + "[source_ip] TEXT,"
                + "[loss] INTEGER,"
                + "[delay] INTEGER,"
                + "[total_time] INTEGER)");

        db.execSQL("CREATE TABLE [t_command_test] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[test_id] TEXT,"
                + "[userid] TEXT,"
                + "[datetime] LONG,"
                + "[type] TEXT,"
                + "[url] TEXT,"
                + "[result] TEXT,"
                + "[result_show] TEXT,"
                + "[iscompelete] BOOLEAN"
                + ")");

        db.execSQL("CREATE TABLE [t_pk] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[pk_id] TEXT,"
                + "[userid] TEXT,"
                + "[datetime] LONG,"
                + "[test_id] TEXT,"
                + "[result] TEXT,"
                + "[p_user_id] TEXT,"
                + "[access_type] TEXT,"
                + "[location] TEXT,"
                + "[latitude] DOUBLE,"
                + "[longitude] DOUBLE,"
                + "[isp] TEXT,"
                + "[speed] DOUBLE,"
                + "[username] TEXT"
                + ")");

        // Created with password and status INTEGER. The version-6 step later rebuilds this table
        // with status TEXT.
        db.execSQL("CREATE TABLE [t_user] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[userid] TEXT,"
                + "[username] TEXT,"
                + "[password] TEXT,"
                + "[nickname] TEXT,"
                + "[phone] TEXT,"
                + "[mail] TEXT,"
                + "[social] TEXT,"
                + "[avatar] TEXT,"
                + "[remark] TEXT,"
                + "[status] INTEGER,"
                + "[token] TEXT,"
                + "[emailStatus] INTEGER"
                + ")");

    }

    /**
     * Version-1 step: rebuilds t_speedtest in place under new column names, creates an empty
     * t_checks, and moves t_results to t_urlresult and t_url to t_urls. Each rebuild copies its
     * rows in its own transaction.
     */
    private void migrateFromVersion1(SQLiteDatabase db) {
        /* t_speedtest  */
        //alter  t_speedtest
        String newTableName = "t_speedtest";
        String createTableString = "CREATE TABLE [t_speedtest] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[test_id] TEXT,"
                + "[datetime] LONG,"
                + "[ip] TEXT,"
                + "[latitude] DOUBLE,"
                + "[longitude] DOUBLE,"
                + "[address] TEXT,"
                + "[access_type] TEXT,"
                + "[access_isp] TEXT,"
                + "[target_ip] TEXT,"
                + "[download_speed] TEXT,"
                + "[upload_speed] TEXT,"
                + "[loss] TEXT,"
                + "[delay] DOUBLE,"
                + "[avg_area] INTEGER,"
                + "[avg_isp] INTEGER,"
                + "[rate] INTEGER,"
                + "[result_id] TEXT,"
                + "[area] TEXT,"
                + "[url] TEXT,"
                + "[partition] TEXT,"
                + "[server_name] TEXT)";

        // userid, access_city, phone_model and os are added by the later steps (cases 2 and 3).
        // upload_speed stays NULL: SpeedTestDao parses every non-null speed as a number.
        String selectSQL = "_id,testid,'',ip,latitude,longitude,'',"
                + "accesstype,'',taget_ip,speed,NULL,loss,delay,avg_area,avg_isp,rate,"
                + "rid,area,url,partition,server_name";

        // The 22 select items map by position onto the 22 new columns. Old testid becomes test_id,
        // speed becomes download_speed and rid becomes result_id, while datetime, address and
        // access_isp receive empty strings.
        rebuildTable(db, createTableString, newTableName, newTableName, selectSQL);

        /* t_checks  */
        String sql = "CREATE TABLE [t_checks] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[datetime] LONG NOT NULL,"
                + "[isp] TEXT,"
                + "[access_type] TEXT,"
                + "[switch_check] TEXT,"
                + "[ping_check] TEXT,"
                + "[http_check] TEXT"
                + ")";

        // Created empty; no earlier table supplies its rows.
        db.execSQL(sql);
        /* t_results --> t_urlresult */

        newTableName = "t_urlresult";
        createTableString = "CREATE TABLE [t_urlresult] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[rid] TEXT UNIQUE NOT NULL,"
                + "[tid] TEXT NOT NULL,"
                + "[datetime] LONG UNIQUE NOT NULL,"
                + "[url] TEXT NOT NULL,"
                + "[repeat_count] INTEGER NOT NULL,"
                + "[out_ip] TEXT,"
                + "[device_ip] TEXT,"
                + "[isp] TEXT,"
                + "[access_type] TEXT,"
                + "[location] TEXT,"
                + "[first_snap_path] TEXT,"
                + "[second_snap_path] TEXT,"
                + "[first_video_path] TEXT,"
                + "[second_video_path] TEXT,"
                + "[first_time] BLOB,"
                + "[second_time] BLOB,"
                + "[dns_results] BLOB,"
                + "[file_size] LONG,"
                + "[download_time] LONG,"
                + "[download_speed] DOUBLE,"
                + "[connection_time] LONG,"
                + "[dns_server] TEXT,"
                + "[source_ip] TEXT,"
                + "[loss] INTEGER,"
                + "[delay] DOUBLE,"
                + "[dns_time] LONG,"
                + "[reponse_time] LONG,"
                + "[total_time] LONG"
                + ")";


        // Old names map by position onto the new columns: date to datetime, ip to out_ip,
        // accesslocation to location, rip to source_ip and use_time to total_time.
        selectSQL = "_id,rid,tid,date,url,repeat_count,ip,device_ip,isp,accesstype,accesslocation,"
                + "firstview_snapshot_path,repeatview_snapshot_path,firstview_video_path,repeatview_video_path,"
                + "firstview_time,repeatview_time,dns_results,file_size,download_time,download_speed,connection_time,"
                + "dns_server,rip,loss,delay,dns_time,reponse_time,use_time";
        // The two names differ, so no temporary table is made; rows are copied into t_urlresult,
        // and then t_results is dropped.
        rebuildTable(db, createTableString, newTableName, "t_results", selectSQL);

        /* t_url --> t_urls */
        newTableName = "t_urls";

        createTableString = "CREATE TABLE [t_urls] ("
                + "[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "[datetime] LONG UNIQUE NOT NULL,"
                + "[name] TEXT,"
                + "[url] TEXT"
                + ")";

        selectSQL = "_id,'',name,url";

        // Copies _id, name and url from t_url into t_urls, then drops t_url.
        rebuildTable(db, createTableString, newTableName, "t_url", selectSQL);

    }

    /**
     * @param createSql    creation sql string
     * @param newTableName and old table name can be different when using this utility method to add new table
     * @param oldTableName table the rows are copied from
     * @param sqlSelect    column list selected from the old table
     */
    private void rebuildTable(SQLiteDatabase db, String createSql,
                              String newTableName, String oldTableName, String sqlSelect) {
        // Each rebuild runs in its own transaction. Any exception is printed and thrown again, so
        // the upgrade stops and the open that started it fails, with nothing of the upgrade kept.
        try {
            db.beginTransaction();
            // With the same name, the old table has to be moved aside first, since the CREATE
            // below would otherwise fail on the existing name.
            boolean isInPlace = newTableName.equals(oldTableName);
            String oldTempTable = oldTableName;
            if (isInPlace) {
                // Example: t_user is renamed to t_user_temp, a new t_user is created, the rows are
                // copied back from t_user_temp, and then t_user_temp is dropped.
                oldTempTable = oldTableName + "_temp";
                String sql = "ALTER TABLE " + oldTableName
                        + " RENAME TO " + oldTempTable;
                db.execSQL(sql);
            }
            db.execSQL(createSql);
            // INSERT without a column list is positional, so sqlSelect must give exactly as many
            // values as the new table has columns, in the same order.
            String insertSql = "INSERT INTO " + newTableName + " SELECT "
                    + sqlSelect + " FROM " + oldTempTable;
            db.execSQL(insertSql);
            // Drops the renamed copy, or the source table when the names differ, so the old rows
            // are gone only after the copy has succeeded.
            db.execSQL("DROP TABLE IF EXISTS " + oldTempTable);
            // Reached only if every statement above succeeded; without it, endTransaction rolls
            // back the rename, the create and the copy together.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception es) {
            es.printStackTrace();
            throw es;
        } finally {
            // Runs on success and on failure, so a transaction is never left open on the
            // connection.
            db.endTransaction();
        }
    }
}
