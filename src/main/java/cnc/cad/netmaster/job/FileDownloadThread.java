/*
 * Downloads one byte range of a URL on its own thread and feeds every chunk read to the owning
 * DownloadSpeedTest through addBytes, so that object can total the bytes across threads. run sends
 * a ranged GET, reads in 50 KiB chunks until end of stream or interruption, and finally marks
 * itself finished and reports the outcome through markActivity. Interruption, end of stream and a
 * read timeout all count as success; any other exception counts as failure.
 */
package cnc.cad.netmaster.job;

import cnc.cad.netmaster.utils.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class FileDownloadThread extends Thread {
    private static final String FILE_TAG = "FileDownloadThread";
    private static final int BUFFER_SIZE = 50 * 1024;

    private URL url;
    private int startOffset;// download from share offset
    private int endOffset;// download to share offset
    private boolean finished = false;// whether finished
    private boolean success = false;
    private DownloadSpeedTest listener;
    private int downloadedBytes = 0;// downloaded bytes in this thread

    public FileDownloadThread(DownloadSpeedTest listener, URL url, int startOffset, int endOffset) {
        this.listener = listener;
        this.url = url;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    @Override
    public void run() {
        InputStream input = null;
        HttpURLConnection connection = null;
        success = true;
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            LogUtil.logInfo(FILE_TAG, "thread " + this.getName() + " start");
            LogUtil.logInfo(FILE_TAG, "download from: " + startOffset + "  to:" + endOffset);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty( "Connection", "Keep-Alive");
            /*
	        	bytes=M-N
	        	要求服务器从文档中自M至N字节返回该文档的一段。
         	* */
            connection.setRequestProperty("Range","bytes=" + startOffset + "-" + endOffset);
            connection.connect();
            input = connection.getInputStream();
            LogUtil.logInfo(FILE_TAG, "download thread start..");
            long startTime = System.currentTimeMillis();
            while (true) {
                // Interruption is only noticed between reads; a blocked read waits until data
                // arrives or the 20 s read timeout fires.
                if(isInterrupted()){
                    LogUtil.logError(FILE_TAG, "download thread interrupted.");
                    success = true;
                    break;
                }else{
                    int len = input.read(buf, 0, BUFFER_SIZE);
                    if (len <= 0) {
                        success = true;
                        break;
                    }
                    downloadedBytes += len;
                    listener.addBytes(len);
                }
            }
            LogUtil.logInfo(FILE_TAG, "download time: " + (System.currentTimeMillis() - startTime));
        } catch(SocketTimeoutException e){
            // A read timeout still counts as success, so a slow server ends the range early
            // without marking the thread failed.
            success = true;
            e.printStackTrace();
        }catch (Exception e) {
            success = false;
            e.printStackTrace();
        }finally {
            // Set before the stream is closed, so pollers may see finished while cleanup and
            // markActivity are still running.
            finished = true;

            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            LogUtil.logInfo(FILE_TAG, String.format("[%s]thread end, result:%b", getName(), success));
            // Called from finally, so the listener hears the outcome on every path, including
            // failures before connecting.
            listener.markActivity(success);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Counts only the bytes this thread read; the same amounts were also passed to addBytes.
     */
    public int getDownloadedSize()// get downloaded bytes in this thread
    {
        LogUtil.logDebug(FILE_TAG, "get download size: " + downloadedBytes);
        return downloadedBytes;
    }
}
