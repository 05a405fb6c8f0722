package cnc.cad.netmaster.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the read-only databases that ship as assets (apn_setting.db for ApnUtils): the asset of
 * the same name is copied into the app's database folder on first use. Opens are counted per
 * name, and the database is closed when the last user closes it.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final Context context;
    private final Map<String, SQLiteDatabase> databases = new HashMap<>();
    private final Map<String, Integer> openCounts = new HashMap<>();

    private DatabaseManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context.getApplicationContext());
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseManager.init(Context) must run first");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase(String name) {
        SQLiteDatabase db = databases.get(name);
        if (db == null || !db.isOpen()) {
            File file = context.getDatabasePath(name);
            if (!file.exists()) {
                copyAsset(name, file);
            }
            db = SQLiteDatabase.openDatabase(file.getPath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            databases.put(name, db);
            openCounts.put(name, 0);
        }
        openCounts.put(name, openCounts.get(name) + 1);
        return db;
    }

    public synchronized void closeDatabase(String name) {
        Integer count = openCounts.get(name);
        if (count == null) {
            return;
        }
        if (count > 1) {
            openCounts.put(name, count - 1);
            return;
        }
        openCounts.remove(name);
        SQLiteDatabase db = databases.remove(name);
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Copies through a temporary file, so an interrupted copy never leaves a partial database.
     */
    private void copyAsset(String name, File target) {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(target.getPath() + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(name);
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot move " + tmp + " to " + target);
            }
        } catch (IOException e) {
            tmp.delete();
            throw new IllegalStateException("cannot copy asset " + name, e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
