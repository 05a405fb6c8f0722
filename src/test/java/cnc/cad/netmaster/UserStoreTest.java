/*
 * Builds old-version encrypted databases by hand with anonymous SQLiteOpenHelper subclasses, then
 * reopens them at a later version so the app's upgrade runs, and checks that stored rows survive
 * and new records can be written. The first test upgrades a version-6 file holding one t_user row,
 * passing the 6-to-7 step straight to DBService.onUpgrade. The other two tests build a version-1
 * netmaster.db through version1 and then go through the app's own DAO, helper and DBService calls.
 * version1 resets the SpeedTestHelper and DBService singletons after writing the file, so it must
 * run before those calls in each test.
 */
package cnc.cad.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cnc.cad.netmaster.data.SingleFileTestResult;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.helper.WebsiteTestHelper;
import cnc.cad.netmaster.service.DBService;
import cnc.cad.netmaster.service.SpeedTestDao;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's database after an upgrade: from version 6 the t_user table that UserHelper keeps the logged-in user in, from version 1 the speed tests. */
@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {

	@Test
	public void theUpgradeFromVersion6KeepsTheStoredUser() {
		// Robolectric's application context, so the database files are created in the sandboxed
		// app's data directory.
		Context context = RuntimeEnvironment.getApplication();
		// On a file that does not exist yet, opening at version 6 runs only onCreate, which leaves
		// the table and its single row in the earlier layout.
		SQLiteDatabase v6 = new SQLiteOpenHelper(context, "v6.db", null, 6) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// t_user as the earlier versions created it
				db.execSQL("CREATE TABLE [t_user] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[userid] TEXT,[username] TEXT,"
						+ "[password] TEXT,[nickname] TEXT,[phone] TEXT,[mail] TEXT,[social] TEXT,[avatar] TEXT,"
						+ "[remark] TEXT,[status] INTEGER,[token] TEXT,[emailStatus] INTEGER)");
				// Only some columns are set; nickname, phone, mail and the others stay null, so
				// the upgrade also has to carry null columns across.
				ContentValues row = new ContentValues();
				row.put("userid", "20000001");
				row.put("username", "13800000000");
				row.put("password", "c0ffee");
				row.put("status", 1);
				row.put("token", "t1");
				db.insert("t_user", null, row);
			}

			// Never called here, because the file is new and onCreate runs instead.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase("");
		// Closing releases the file before a second helper reopens it at another version.
		v6.close();

		// Same file name at version 7: the helper finds stored version 6 and calls onUpgrade(db,
		// 6, 7) instead of onCreate, which is left empty.
		SQLiteDatabase v7 = new SQLiteOpenHelper(context, "v6.db", null, 7) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// Hands the step to the app's upgrade code, so the test exercises exactly what the
				// app runs from version 6.
				DBService.getInstance(context).onUpgrade(db, oldVersion, newVersion);
			}
		}.getWritableDatabase("");
		// The row is looked up by userid rather than _id, so the test only needs the user to
		// survive, whatever its row id becomes.
		Cursor c = v7.query("t_user", null, "userid = ?", new String[] {"20000001"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("13800000000", c.getString(c.getColumnIndexOrThrow("username")));
		assertEquals("UserHelper reads and writes the password column", "c0ffee", c.getString(c.getColumnIndexOrThrow("password")));
		// status is read as a short and compared with the int 1 that was stored.
		assertEquals(1, c.getShort(c.getColumnIndexOrThrow("status")));
		assertEquals("t1", c.getString(c.getColumnIndexOrThrow("token")));
		c.close();
		v7.close();
	}

	/** A version-1 netmaster.db with the tables its upgrade reads; t_speedtest with these columns. */
	private static void version1(Context context, String speedColumns) {
		// Deleting first makes the version-1 onCreate run even when an earlier test left a
		// netmaster.db behind.
		context.deleteDatabase("netmaster.db");
		new SQLiteOpenHelper(context, "netmaster.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The caller chooses the t_speedtest columns; the failing-upgrade test passes only
				// two, so whatever the upgrade copies out of this table is missing.
				db.execSQL("CREATE TABLE t_speedtest (_id INTEGER PRIMARY KEY AUTOINCREMENT," + speedColumns + ")");
				db.execSQL("CREATE TABLE t_results (_id INTEGER PRIMARY KEY AUTOINCREMENT,rid,tid,date,url,repeat_count,ip,"
						+ "device_ip,isp,accesstype,accesslocation,firstview_snapshot_path,repeatview_snapshot_path,"
						+ "firstview_video_path,repeatview_video_path,firstview_time,repeatview_time,dns_results,file_size,"
						+ "download_time,download_speed,connection_time,dns_server,rip,loss,delay,dns_time,reponse_time,use_time)");
				db.execSQL("CREATE TABLE t_url (_id INTEGER PRIMARY KEY AUTOINCREMENT,name,url)");
				db.execSQL("CREATE TABLE t_servers (_id INTEGER PRIMARY KEY AUTOINCREMENT,rid LONG UNIQUE NOT NULL,ip)");
				// One speed-test row whose values are checked again after the upgrade; speed is
				// stored as the text "12.5".
				ContentValues row = new ContentValues();
				row.put("testid", "v1-test");
				row.put("ip", "10.1.2.3");
				row.put("latitude", 31.23);
				row.put("longitude", 121.47);
				row.put("taget_ip", "198.18.0.11");
				row.put("speed", "12.5");
				db.insert("t_speedtest", null, row);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase("").close();
		// as a new process: the upgrade makes SpeedTestHelper again, on this DBService
		AppFlow.resetSingletons(SpeedTestHelper.class, DBService.class);
	}

	@Test
	public void theUpgradeFromVersion1KeepsTheSpeedTestsAndStoresTheNewRecords() {
		Context context = RuntimeEnvironment.getApplication();
		// The uid is saved before the upgrade, and the kept result's name is later expected to
		// equal it.
		context.getSharedPreferences("SP_AppInfo", 0).edit().putString("uid", "20000001").commit();
		// The full column list, so every column the upgrade reads from t_speedtest exists.
		version1(context, "testid,ip,latitude,longitude,accesstype,taget_ip,speed,loss,delay,avg_area,avg_isp,rate,rid,area,url,partition,server_name");

		// Nothing calls the upgrade directly here; this DAO read is the first access after
		// version1, so any upgrade runs inside it.
		SpeedTestResult kept = new SpeedTestDao().getResultByTestID("v1-test");
		assertEquals("20000001", kept.getName());
		assertEquals("10.1.2.3", kept.getIp());
		// The stored target address is expected as the name of the result's first detail entry.
		assertEquals("198.18.0.11", kept.getDetails().get(0).name);
		// The text "12.5" has to come back as the number 12.5, compared with a delta of 0.
		assertEquals(12.5, kept.getSpeed(), 0);

		SingleFileTestResult file = new SingleFileTestResult();
		file.setTestId("v7-file");
		file.setReportId("30000001");
		WebsiteTestHelper website = new WebsiteTestHelper();
		// -1 from the save means the insert failed, so a row in the single-file table proves that
		// table exists after the upgrade.
		assertTrue(website.saveSingleFileTestResult(file) != -1);
		assertEquals("30000001", website.getSingleFileTestResultByTestId("v7-file").getReportId());
	}

	@Test
	public void anUpgradeThatCannotCopyATableFailsTheOpen() {
		Context context = RuntimeEnvironment.getApplication();
		version1(context, "testid,ip");
		// With t_speedtest reduced to two columns, opening must throw; any RuntimeException
		// satisfies the check.
		assertThrows(RuntimeException.class, () -> DBService.getInstance(context).openDatabase());
		// Removes the broken file so it does not stay around for later tests.
		context.deleteDatabase("netmaster.db");
	}
}
