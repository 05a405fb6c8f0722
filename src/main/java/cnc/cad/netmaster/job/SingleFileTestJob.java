/*
 * Measures how one URL performs from this device. Each run reads the system DNS server, resolves
 * the host, times a TCP connect to port 80, pings the host, and times the first byte and the
 * download of a byte range; several runs are then averaged. A SpeedTestTask drives these steps in
 * that fixed order on a background thread. Each step writes into the shared static currentResult
 * and adds its time to totalTime, and lookupDns must run before testConnection because it fills
 * hostIp. Any failing step or cancel() sets the shared finished flag, and the measuring steps
 * after it then return at once; errors reach the listener on the main thread through errorHandler,
 * and location fixes arrive asynchronously through locationHandler.
 */
package cnc.cad.netmaster.job;

import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.callback.SingleFileListener;
import cnc.cad.netmaster.config.DnsLookupThread;
import cnc.cad.netmaster.data.SingleFileTestResult;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SingleFileTestJob {

    private static final String TAG = "SingleFileTestJob";

    /**
     * Milliseconds for the current run, reset at the start of each run. The timing steps add to it
     * (ping time is not added), and it becomes the run's total time.
     */
    private long totalTime;
    private String urlString;
    private String hostIp;
    private URL url;
    private int timeout = 5 * 1000;
    /**
     * Size in bytes sent in the Range header, set by startTest from the network type or by
     * startTestWithParams from kilobytes.
     */
    private int rangeSize;
    /**
     * Set by a download path once its bytes are measured; doInBackground waits only while this is
     * false and a DownloadSpeedTest exists.
     */
    private boolean downloadDone = false;

    /**
     * Starts true, so the steps do nothing until a task run clears it. Failures and cancel() set
     * it back, which also makes doInBackground return false.
     */
    private boolean finished = true;
    /**
     * Read when errorHandler handles MSG_ERROR, not when the message is sent, so the text
     * delivered is whatever was written last.
     */
    private String errorMessage = "";
    private DownloadSpeedTest downloadTask;
    private SpeedTestTask testTask;
    private List<SingleFileTestResult> results;
    /**
     * Static so the static locationHandler can reach it. Each run replaces it, and after averaging
     * it points at the first run's result.
     */
    private static SingleFileTestResult currentResult;

    private SingleFileListener listener;
    private GlobalApp.LocationInfo locationInfo;

    private static final int MSG_ERROR = 2;
    private static final int MSG_LOCATION = 3;
    private static final int MSG_LOCATION_UNKNOWN = 4;

    /**
     * Fills the location fields of whatever result currentResult points at when the message is
     * handled, so a late fix can land on a later run's result or on the averaged first result.
     */
    static Handler locationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOCATION:
                    GlobalApp.LocationInfo info = (GlobalApp.LocationInfo) msg.obj;
                    if (!TextUtils.isEmpty(info.address)) {
                        currentResult.setAddress(info.address);
                    }
                    currentResult.setLatitude(info.latitude);
                    currentResult.setLongitude(info.longitude);
                    break;
                case MSG_LOCATION_UNKNOWN:
                    // With no fix, stores a fixed placeholder address and coordinates of 0, 0.
                    currentResult.setAddress("未知");
                    currentResult.setLatitude(0d);
                    currentResult.setLongitude(0d);
                    break;
            }
        }
    };

    Looper mainLooper = Looper.getMainLooper();
    /**
     * Bound to the main looper, so listener.onError runs on the UI thread even though the steps
     * fail on the background thread.
     */
    Handler errorHandler = new Handler(mainLooper) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener != null) {
                switch (msg.what) {
                    case MSG_ERROR:
                        listener.onError(errorMessage);
                        break;
                }
            }
        }
    };


    /**
     * Keeps the listener. If the app has no DNS server value yet, starts a lookup thread;
     * doInBackground later copies that value into the result's account name.
     */
    public SingleFileTestJob(SingleFileListener listener) {
        this.listener = listener;
        String name = GlobalApp.getInstance().getDnsServer();
        if (name == null || name.equals("")) {
            // Started only when no DNS server is set yet.
            new DnsLookupThread().start();
        }
    }

    /**
     * Ignores anything under one second, so startTestWithParams with timeout 0 keeps the previous
     * value, 5000 ms by default.
     */
    public void setTimeout(int ms) {
        if (ms >= 1000) {
            timeout = ms;
        }
    }

    /**
     * Runs a single measurement with a range size chosen from the current network type.
     */
    public void startTest(String urlString) {
        this.urlString = urlString;
        rangeSize = getDownloadSize();
        testTask = new SpeedTestTask();
        testTask.execute(1);
    }

    /**
     * @param urlString URL of the file to test
     * @param timeout timeout in seconds
     * @param times number of test runs
     * @param downSize download size in KB
     */
    public void startTestWithParams(String urlString, int timeout, int times, int downSize) {
        this.urlString = urlString;
        // Example: downSize 100 gives a 102400-byte range, and timeout 10 gives 10000 ms.
        rangeSize = downSize * 1024;
        setTimeout(timeout * 1000);
        testTask = new SpeedTestTask();
        testTask.execute(times);
    }


    /**
     * Only raises the flag, so a step already running completes while every later measuring step
     * returns at once. An active DownloadSpeedTest is stopped as well.
     */
    public void cancel() {// 取消测速的方法
        LogUtil.logInfo(TAG, "canceled!");
        finished = true;
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        errorMessage = "canceled!";
    }

    /**
     * Records the average round trip and the loss percent; a failed shell ping leaves both at 0
     * and does not stop the run.
     */
    private void testPing() {
        if (finished) {
            return;
        }
        LogUtil.logInfo(TAG, "Test[ping] start..");
        int packetLoss = 0;
        double avg = 0;

        if (NetworkUtils.canUseShell()) {
            ShellPinger shellPinger = new ShellPinger();
            // The ping utility takes seconds, so the 5000 ms default becomes 5.
            if (shellPinger.ping(url.getHost(), timeout / 1000)) {
                LogUtil.logInfo(TAG, "Test[ping] finished OK.");
                packetLoss = shellPinger.getPacketLoss();
                avg = shellPinger.getAvgRtt();
            } else {
                LogUtil.logInfo(TAG, "Test[ping] finished Failed.");
            }
        } else {

            // Without a shell, falls back to TcpPinger on the full URL rather than the host.
            TcpPinger tcpPinger = new TcpPinger();
            tcpPinger.ping(url.toString(), 4);
            packetLoss = tcpPinger.getPacketLoss();
            avg = tcpPinger.getAvgDelay();
        }

        currentResult.setPingRtt((int) avg);
        currentResult.setPacketLoss(packetLoss);
        LogUtil.logInfo(TAG, String.format("rtt:%.2f ms || PackageLost:%d%%", avg, packetLoss));
    }

    /**
     * Downloads the range either through DownloadSpeedTest, for partial responses over 100000
     * bytes, or inline; connect or read failures set finished and post MSG_ERROR.
     */
    private void runDownloadTask() {
        if (finished) {
            return;
        }
        int downloadedBytes = 0;
        HttpURLConnection connection = null;
        downloadDone = false;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            // HTTP ranges are inclusive, so bytes=0-51200 asks for 51201 bytes.
            connection.setRequestProperty("Range", "bytes=0-" + rangeSize);
            connection.connect();
        } catch (IOException e) {
            finished = true;
            errorMessage = "runDownloadTask error:connect err!";
            errorHandler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();
            return;
        }

        InputStream inputStream = null;
        long downloadTime;
        long start = System.currentTimeMillis();
        try {
            String lengthHeader = connection.getHeaderField("Content-Length");
            if (lengthHeader != null && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
                    && connection.getContentLength() > 100000) {
                LogUtil.logInfo(TAG,
                        connection.getHeaderField("Content-Length") + " "
                                + connection.getContentType());
                int len = connection.getContentLength();
                LogUtil.logDebug(TAG, "download file contentLength:" + len);
                // The recorded size is capped at rangeSize even if the server reports more.
                if (len > rangeSize) {
                    len = rangeSize;
                }
                currentResult.setFileSize(len);
                downloadTask = new DownloadSpeedTest(
                        new DownloadSpeedTest.ProgressCallback() {

                            @Override
                            public void onProgress(int percent, double speed) {
                            }

                            @Override
                            public void onFinished(boolean success, long time) {
                                // Set before the notify, so a waiting doInBackground finds the
                                // download done.
                                downloadDone = true;
                                if (success) {
                                    currentResult.setDownloadTime(time);
                                    totalTime += time;
                                    // File size over milliseconds, divided by 1.024, expresses the
                                    // rate in KiB per second.
                                    double speed = currentResult.getFileSize()
                                            / time / 1.024;
                                    currentResult.setDownloadSpeed(speed);
                                }
                                if (testTask != null) {
                                    // Wakes doInBackground, which waits on this same task object
                                    // after testFirstByte.
                                    synchronized (testTask) {
                                        testTask.notify();
                                    }
                                }
                            }
                        }, len, urlString);
                downloadTask.start();
            } else {
                // Otherwise the whole body is read here, and only its length is kept.
                inputStream = connection.getInputStream();
                byte[] bytes = new byte[4096];
                int i = 0;
                while ((i = inputStream.read(bytes)) != -1) {
                    downloadedBytes = downloadedBytes + i;
                }
                downloadTime = System.currentTimeMillis() - start;
                totalTime += downloadTime;
                // Divides by the accumulated totalTime, which already holds this run's DNS and
                // connect times, not by downloadTime alone.
                double speed = downloadedBytes
                        / (totalTime * 1.024);
                currentResult.setDownloadTime(downloadTime);
                currentResult.setDownloadSpeed(speed);
                currentResult.setFileSize(downloadedBytes);
                downloadDone = true;
            }
        } catch (IOException e) {
            finished = true;
            errorMessage = "runDownloadTask error:download err!";
            errorHandler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns 51200 bytes by default and for 2G, 102400 for 3G or 4G, and 1048576 for wifi,
     * matched by substring of the network type.
     */
    private int getDownloadSize() {
        int size = 20 * 2560;
        String type = NetworkUtils.getNetworkType();
        if (type.contains("wifi")) {
            size = 1024 * 1024; // wifi
        } else if (type.contains("2g")) {
            size = 20 * 2560; // 2G
        } else if (type.contains("3g") || type.contains("4g")) {
            size = 20 * 5120; // 3G / 4G
        }
        return size;
    }

    /**
     * Times a plain TCP connect to port 80 of the resolved IP, whatever the URL's scheme; it needs
     * hostIp from lookupDns.
     */
    private void testConnection() {
        if (finished) {
            return;
        }
        Socket socket = null;

        try {
            InetSocketAddress endpoint = new InetSocketAddress(hostIp, 80);
            socket = new Socket();
            long start = System.currentTimeMillis();
            socket.connect(endpoint, timeout);
            long time = System.currentTimeMillis() - start;
            currentResult.setConnectTime(time);
            totalTime += time;
            LogUtil.logInfo(TAG, "ConnectTime: " + time + " ms");
        } catch (IOException e) {
            finished = true;
            errorMessage = "runConnectionTask error :" + e.getMessage();
            errorHandler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Resolves the URL host and stores the literal IP in hostIp for testConnection.
     */
    private void lookupDns() {
        if (finished) {
            return;
        }
        long start = System.currentTimeMillis();
        try {
            InetAddress address = InetAddress.getByName(url.getHost()); // 解析主机IP
            // InetAddress.toString gives the host name, a slash, then the address, so the part
            // after the slash is the IP.
            hostIp = address.toString().split("/")[1];
        } catch (UnknownHostException e) {
            finished = true;
            errorMessage = "nslookup:" + e.getMessage();
            errorHandler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();
            return;
        }
        long dnsTime = System.currentTimeMillis() - start;
        // A lookup served from cache may measure 0 ms; it is stored as 1.
        dnsTime = dnsTime > 0 ? dnsTime : 1;
        currentResult.setSourceIp(hostIp);
        currentResult.setDnsTime(dnsTime);
        totalTime += dnsTime;
        LogUtil.logInfo(TAG, "SourceIP:" + hostIp);
        LogUtil.logInfo(TAG, "DNSTime:" + String.valueOf(dnsTime) + "ms");
    }

    /**
     * Reads the first line of the net.dns1 system property. A null line leaves the field unset,
     * and only an exec or read failure stops the run.
     */
    private void getDnsServer() {
        if (finished) {
            return;
        }
        try {
            Process process = Runtime.getRuntime().exec("getprop net.dns1");
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            String result = reader.readLine();
            if (result != null) {
                currentResult.setDnsServer(result);
                LogUtil.logInfo(TAG, "DNS:" + result);
            }
        } catch (IOException e) {
            finished = true;
            errorMessage = "getDNSServer error:" + e.getMessage();
            errorHandler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * Fetches the range again and splits its time into first-byte time (from connect until the
     * first byte is read) and download time (from then until the read loop ends). It also records
     * the request and response headers Base64-encoded.
     */
    public void testFirstByte() {
        if (finished) {
            return;
        }
        int downloadedBytes = 0;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        // Mirrors each header set on the connection so the request headers can be stored; the two
        // must be kept in step.
        Map<String, String> headMap = new HashMap<String, String>();
        try {
            if (url.getProtocol().toLowerCase().equals("https")) {
                // Replaces the process-wide default HTTPS socket factory before this connection is
                // opened.
                installTrustManager();
                HttpsURLConnection https = (HttpsURLConnection) url
                        .openConnection();
                https.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                urlConnection = https;
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setRequestMethod("GET");

            urlConnection.setRequestProperty("Accept", "*/*");
            headMap.put("Accept", "*/*");

            urlConnection.setRequestProperty("Accept-Encoding",
                    "gzip, deflate, sdch");
            headMap.put("Accept-Encoding", "gzip, deflate, sdch");

            urlConnection.setRequestProperty("Range", "bytes=0-" + rangeSize);
            headMap.put("Range", "bytes=0-" + rangeSize);

            urlConnection
                    .setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.101 Safari/537.36");
            headMap.put("User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.101 Safari/537.36");
            String headString = headMap.toString();
            currentResult.setRequestHeaders(CommonUtils.encodeBase64(headString));

            urlConnection.connect();
        } catch (IOException e) {
            finished = true;
            errorMessage = "runFirstByteTask error:" + e.getMessage();
            errorHandler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();
            return;
        }
        // The clock starts after connect() returns, so first-byte time excludes connection setup.
        long start = System.currentTimeMillis();
        int uid = android.os.Process.myUid();
        // Bytes are counted from the app UID's receive counter, so the delta covers everything
        // this UID received in that window, not just the bytes read below.
        long rx = TrafficStats.getUidRxBytes(uid);
        try {
            is = urlConnection.getInputStream();
            int i = 0;
            // An empty body, where the first read hits end of stream, records nothing and leaves
            // downloadDone false.
            if ((i = is.read()) != -1) {
                long firstByteAt = System.currentTimeMillis();
                byte[] bytes = new byte[4 * 1024];
                i = 0;
                int size = 0;
                // Stops at end of stream or once more than rangeSize bytes are read; this counter
                // serves only the stop test.
                while ((i = is.read(bytes)) != -1 && size <= rangeSize) {
                    size = size + i;
                }
                long end = System.currentTimeMillis();
                downloadedBytes = (int) (TrafficStats.getUidRxBytes(uid) - rx);
                long downloadTime = end - firstByteAt;

                totalTime += downloadTime;
                long firstByteTime = firstByteAt - start;

                totalTime += firstByteTime;
                currentResult.setDownloadTime(downloadTime);
                // Bytes per millisecond over 1.024 is KiB per second; for example, 102400 bytes
                // over 100 ms gives 1000.
                currentResult.setDownloadSpeed(downloadedBytes
                        / ((downloadTime + firstByteTime) * 1.024));
                currentResult.setFileSize(downloadedBytes);
                currentResult.setFirstByteTime(firstByteTime);
                currentResult.setResponseCode(urlConnection.getResponseCode());
                Map<String, List<String>> headerFields = urlConnection
                        .getHeaderFields();
                StringBuilder headerText = new StringBuilder();
                // Each header becomes its name followed by the string form of its value list, one
                // per line.
                for (Map.Entry<String, List<String>> entry : headerFields
                        .entrySet()) {
                    headerText.append(
                            entry.getKey() + entry.getValue() + "\n");
                }
                currentResult.setResponseHeaders(CommonUtils.encodeBase64(headerText.toString()));
                LogUtil.logInfo(TAG, "FirstByteTime:" + firstByteTime
                        + " mDownloadFileSize" + downloadedBytes);
                downloadDone = true;
            }
        } catch (IOException e) {
            finished = true;
            errorMessage = "runFirstByteTask error:" + e.getMessage();
            errorHandler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public boolean getFinished() {
        return finished;
    }

    /**
     * Runs the steps on a background thread; onPreExecute and onPostExecute run on the main thread
     * around it.
     */
    class SpeedTestTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... times) {
            // Cleared here as well as in onPreExecute, so a cancel() made before this line is
            // overwritten.
            finished = false;
            results = new ArrayList<>();
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
                // A bad URL returns false without posting MSG_ERROR; onPostExecute then reports
                // errorMessage.
                return false;
            }
            for (int i = 0; i < times[0]; i++) {
                totalTime = 0;
                // A fresh result for each run; observeLocation follows so its fix targets this
                // result.
                currentResult = new SingleFileTestResult();
                observeLocation();
                getDnsServer();
                lookupDns();
                testConnection();
                testPing();
                testFirstByte();
                // Only a DownloadSpeedTest download is waited for. The callback's notify on
                // testTask wakes this wait, because testTask is this instance.
                if (downloadTask != null && !downloadDone) {
                    try {
                        synchronized (this) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        errorMessage = e.getMessage();
                        e.printStackTrace();
                        return false;
                    }
                }
                currentResult.setTotalTime(totalTime);
                // After a failure the steps return at once, yet the run's partly filled result is
                // still added.
                results.add(currentResult);
            }
            // With a single run its result is reported as is; with more, the first result is
            // overwritten with the means.
            if (results != null && results.size() > 1) {
                int iterations = results.size();
                //计算平均值
                long downloadTimeSum = 0;
                double speedSum = 0;
                long firstByteTimeSum = 0;
                long connectTimeSum = 0;
                long dnsTimeSum = 0;
                long totalTimeSum = 0;
                int fileSizeSum = 0;
                int pingRttSum = 0;
                int packetLossSum = 0;
                for (int i = 0; i < results.size(); i++) {
                    downloadTimeSum += results.get(i).getDownloadTime();
                    speedSum += results.get(i).getDownloadSpeed();
                    firstByteTimeSum += results.get(i).getFirstByteTime();
                    connectTimeSum += results.get(i).getConnectTime();
                    dnsTimeSum += results.get(i).getDnsTime();
                    totalTimeSum += results.get(i).getTotalTime();
                    packetLossSum += results.get(i).getPacketLoss();
                    pingRttSum += results.get(i).getPingRtt();
                    fileSizeSum += results.get(i).getFileSize();
                }

                // Fields not averaged, such as source IP, DNS server, headers and response code,
                // stay those of the first run.
                currentResult = results.get(0);
                // Integer means truncate: ping RTTs of 10, 11 and 13 give 11, and losses of 1 and
                // 0 over two runs give 0.
                currentResult.setDownloadTime(downloadTimeSum / iterations);
                currentResult.setDownloadSpeed(speedSum / iterations);
                currentResult.setFirstByteTime(firstByteTimeSum / iterations);
                currentResult.setConnectTime(connectTimeSum / iterations);
                currentResult.setDnsTime(dnsTimeSum / iterations);
                currentResult.setTotalTime(totalTimeSum / iterations);
                currentResult.setPacketLoss(packetLossSum / iterations);
                currentResult.setPingRtt(pingRttSum / iterations);
                currentResult.setFileSize(fileSizeSum / iterations);
            }
            String name = GlobalApp.getInstance().getDnsServer();
            // The app's DNS server value is stored as the account name.
            currentResult.setAccountName(name);
            // finished is true here after any failure or cancel, which turns the run into an error
            // report.
            if (finished) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            totalTime = 0;
            downloadTask = null;
            finished = false;
            if (listener != null) {
                listener.onFinish();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Marks the job idle before the listener callbacks run.
            finished = true;
            if (listener != null) {
                // onFinish marked the start (onPreExecute); onStart marks the end.
                listener.onStart();
                if (result) {
                    // complete() and setUrl apply only to the reported result, which is the
                    // averaged first one when there were several runs.
                    currentResult.complete();
                    currentResult.setUrl(urlString);
                    listener.onSingleFileResult(currentResult);
                } else {
                    listener.onError(errorMessage);
                }
            }
        }
    }

    // Installs a TLS context whose trust manager logs and then delegates to the system trust store.
    private static void installTrustManager() {
        // Failures are only printed, leaving the previous default factory in place.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // A platform factory initialised with a null KeyStore uses the system trust store, and
            // its first manager is taken as the delegate.
            final X509TrustManager systemTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
            TrustManager checkingTrustManager = new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return systemTrustManager.getAcceptedIssuers();
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    LogUtil.logDebug(TAG, "checkClientTrusted");
                    systemTrustManager.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    LogUtil.logDebug(TAG, "checkServerTrusted");
                    systemTrustManager.checkServerTrusted(chain, authType);
                }
            };
            TrustManager[] trustManagers = new TrustManager[] {checkingTrustManager};
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trustManagers, new SecureRandom());
            // Sets the default for every HttpsURLConnection opened afterwards in the process, not
            // just this job's.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the app for a location. The callback may fire after the run and forwards either the fix
     * or an unknown marker to locationHandler.
     */
    private void observeLocation() {
        GlobalApp.getInstance().requestLocation(new GlobalApp.LocationCallback() {
            @Override
            public void onLocation(GlobalApp.LocationInfo info) {
                // locationInfo keeps the last fix, while locationHandler fills in the result
                // itself.
                locationInfo = info;
                if (info != null) {
                    Message message = locationHandler.obtainMessage(MSG_LOCATION, info);
                    locationHandler.sendMessage(message);
                } else {
                    locationHandler.sendEmptyMessage(MSG_LOCATION_UNKNOWN);
                }
            }
        }, true);
    }

}
