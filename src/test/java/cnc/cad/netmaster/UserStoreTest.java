package cnc.cad.netmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cnc.cad.netmaster.service.DBService;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The t_user table that UserHelper keeps the logged-in user in, after an upgrade from version 6. */
@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {

	@Test
	public void theUpgradeFromVersion6KeepsTheStoredUser() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase v6 = new SQLiteOpenHelper(context, "v6.db", null, 6) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// t_user as the earlier versions created it
				db.execSQL("CREATE TABLE [t_user] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[userid] TEXT,[username] TEXT,"
						+ "[password] TEXT,[nickname] TEXT,[phone] TEXT,[mail] TEXT,[social] TEXT,[avatar] TEXT,"
						+ "[remark] TEXT,[status] INTEGER,[token] TEXT,[emailStatus] INTEGER)");
				ContentValues row = new ContentValues();
				row.put("userid", "20000001");
				row.put("username", "13800000000");
				row.put("password", "c0ffee");
				row.put("status", 1);
				row.put("token", "t1");
				db.insert("t_user", null, row);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase("");
		v6.close();

		SQLiteDatabase v7 = new SQLiteOpenHelper(context, "v6.db", null, 7) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				DBService.getInstance(context).onUpgrade(db, oldVersion, newVersion);
			}
		}.getWritableDatabase("");
		Cursor c = v7.query("t_user", null, "userid = ?", new String[] {"20000001"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("13800000000", c.getString(c.getColumnIndexOrThrow("username")));
		assertEquals("UserHelper reads and writes the password column", "c0ffee", c.getString(c.getColumnIndexOrThrow("password")));
		assertEquals(1, c.getShort(c.getColumnIndexOrThrow("status")));
		assertEquals("t1", c.getString(c.getColumnIndexOrThrow("token")));
		c.close();
		v7.close();
	}
}
