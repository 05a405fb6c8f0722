/*
 * Provides file helpers rooted at one application folder on external storage: creating and
 * checking folders, removing a folder through a shell command, appending timestamped log lines and
 * saving bitmaps as JPEG. rootPath is computed once when the class loads. writeLog and saveBitmap
 * each call makeDirs on a subfolder (Log or Image) before opening their file, so callers need not
 * create folders first. Failures are logged through LogUtil or printed rather than thrown.
 */
package cnc.cad.netmaster.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileUtils {
    public static final String appFolderName = File.separator + "cnc.cad.netmaster" + File.separator;
    /**
     * Evaluated at class load and ending with a separator, so subfolder names can be appended to
     * it directly.
     */
    public static final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + appFolderName;

    /**
     * 判断文件夹是否存在,不存在则创建.
     *
     * @param dir 文件夹路径
     * @return <code>true<code>表示存在
     */
    public static boolean makeDirs(String dir) {
        boolean result = false;

        File f = new File(dir);
        // Returns true when the folder is created here or already exists as a directory; an
        // existing plain file at the path, or a failed mkdirs, gives false.
        if (!f.exists()) {
            result = f.mkdirs();
        } else {
            if (f.exists() && f.isDirectory()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * 判断文件是否不存在
     * @param filePath 文件路径
     * @return <code>true<code>表示不存在
     */
    public static boolean notExists(String filePath) {
        File file = new File(filePath);
        return !file.exists();
    }

    /**
     * 删除目录
     * @param dir 目录路径
     * @return <code>true<code>表示已执行删除命令
     */
    public static boolean deleteDir(String dir) {
        boolean result = false;
        if (!notExists(dir)) {
            Runtime runtime = Runtime.getRuntime();
            try {
                // exec starts rm -rf without waiting for it, so true means the command was
                // launched, not that the folder is gone; a path that does not exist returns false
                // without running anything.
                runtime.exec(new String[]{"rm", "-rf", dir});
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    // 追加一行带时间的日志到Log目录下的文件
    public static void writeLog(Context context, String fileName, String content) {
        RandomAccessFile out = null;
        try {
            // Each line is the timestamp, "--", the content and CRLF.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            content = date + "--" + content + "\r\n";

            FileUtils.makeDirs(rootPath + "Log");
            out = new RandomAccessFile(rootPath + "Log" + File.separator + fileName, "rw");
            // "rw" opens the file positioned at its start, so seeking to the current length makes
            // the write append instead of overwriting.
            out.seek((int) out.length());
            // getBytes encodes with the platform default charset.
            out.write(content.getBytes());
            out.close();
        } catch (FileNotFoundException e) {
            LogUtil.logDebug("Exception", "Exception:" + e);
        } catch (IOException e) {
            LogUtil.logDebug("Exception", "Exception:" + e);
        } finally {
            // The close in finally covers the case where an exception skipped the close inside the
            // try.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.logDebug("Exception", "Exception:" + e);
                }
            }
        }
    }

    public static String saveBitmap(String filename, Bitmap bitmap) {
        FileUtils.makeDirs(rootPath + "Image");
        File f = new File(rootPath + "Image" + File.separator + filename);
        String savePath = null;
        try {
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                    new FileOutputStream(f));
            // Written as JPEG at quality 100 under rootPath/Image, replacing any file of the same
            // name; the absolute path is returned, or null if any exception occurs.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bufferedOutputStream);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();

            savePath = f.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.logDebug("Exception", "Exception:" + e);
        }
        return savePath;
    }

}
