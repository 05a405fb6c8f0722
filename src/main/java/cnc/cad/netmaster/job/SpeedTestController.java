/*
 * Runs an upload speed test against a list of servers and reports through a SpeedResultListener.
 * startTest clears idle and starts UploadTask, which PUTs a slice of the bundled test.rar asset to
 * each server in turn and times it with the app's sent-byte counter, while a HandlerThread timer
 * shuts the HTTP client down if an upload runs too long. During each upload a TrafficMonitorTask
 * polls that counter every 200 ms for live progress and speed. At the end, onPostExecute reports
 * the best speed and merges upSpeed into the caller's list, or calls onError. The idle flag is
 * shared state that every loop and callback checks, and reset() stops a run.
 */
package cnc.cad.netmaster.job;

import android.content.Context;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.callback.SpeedResultListener;
import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.request.HttpClientHelper;
import cnc.cad.netmaster.utils.CryptoUtil;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;

public class SpeedTestController {

    private static final String TAG = SpeedTestController.class.getSimpleName();
    /**
     * True between runs; startTest clears it, and onPostExecute or reset sets it again, which
     * makes both background loops stop.
     */
    private boolean idle = true;

    /**
     * Created lazily by initHttpClient and nulled by shutdownClient, so after a timeout or a
     * failed upload the next server builds a new client.
     */
    private DefaultHttpClient httpClient;

    private SpeedTestHelper helper;
    private SpeedResultListener listener;
    private List<SpeedTestResult.Detail> results; // 上传结果列表
    private List<SpeedTestResult.Detail> outputResults; // 总结果列表
    private List<ServerInfo> servers;//节点服务器列表
    /**
     * Bytes taken from the asset per server, set at the start of each UploadTask run; the monitor
     * divides by it to get progress.
     */
    private int uploadSize;
    private int startedCount; // 已开始测试的节点数，用于计算百分比

    private HandlerThread handlerThread;
    /**
     * Runs timeoutTask on the upload-handle thread, apart from the upload, so it can close the
     * client while execute blocks.
     */
    private Handler handler;

    /**
     * Fixed from servers.size() in startTest; it divides both the per-server timeout and each
     * server's share of progress.
     */
    private int serverCount; // 节点数

    /**
     * Total timeout budget of 36000 ms, split evenly: each server's upload gets TIMEOUT_MS /
     * serverCount, e.g. 12000 ms with 3 servers.
     */
    private final int TIMEOUT_MS = 12000 * 3;

    /**
     * Kept so reset() can cancel the running task, its monitor and its request.
     */
    private UploadTask uploadTask;

    public SpeedTestController(Context context, SpeedResultListener listener) {
        this.listener = listener;
        helper = SpeedTestHelper.getInstance();
        // The thread is started here and lives as long as the controller; every startTimer and
        // stopTimer call goes through its looper.
        handlerThread = new HandlerThread("upload-handle",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * 开始测速
     */
    public boolean startTest(List<ServerInfo> servers, List<SpeedTestResult.Detail> allResults) {
        boolean started = false;
        // Only an idle controller starts a run; a call during a run returns false and changes
        // nothing.
        if (idle) {
            started = true;
            idle = false;
            if (listener != null) {
                listener.onStart();
            }
            // servers must be non-null, since its size is read just below; allResults is the
            // caller's list that mergeResults later writes upSpeed into.
            this.servers = servers;
            outputResults = allResults;
            // A fresh list per run, so entries from an earlier run never reach this run's merge.
            results = new ArrayList<>();
            startedCount = 0;
            serverCount = this.servers.size();
            uploadTask = new UploadTask();
            // THREAD_POOL_EXECUTOR lets this task and its TrafficMonitorTask run at the same time;
            // on the default serial executor the monitor would wait until the whole upload loop
            // ended.
            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return started;
    }

    public boolean isIdle() {
        return idle;
    }

    /**
     * Any exception here lands in the upload loop's catch block and affects only the current
     * server.
     */
    private void initHttpClient() throws Exception {
        // An existing client is reused, so credentials are set only when a new one is built, first
        // or after shutdownClient.
        if (httpClient == null) {
            String usernameSalted = "b9028f6d54dbfdd681817f865c0e5e1b";
            String pwdSalted = "a936409d1d37eb766d43427839873cff";
            // The two constants go through CryptoUtil.decrypt to give the user name and password.
            String username = CryptoUtil.getInstance().decrypt(usernameSalted);
            String password = CryptoUtil.getInstance().decrypt(pwdSalted);
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                    username, password);
            // The credentials apply to any host and port, limited to the realm given as the third
            // argument.
            AuthScope scope = new AuthScope(AuthScope.ANY_HOST,
                    AuthScope.ANY_PORT, "auth.example");
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(scope, creds);

            // A client of its own: shutdownClient must not close the app's shared client.
            httpClient = (DefaultHttpClient) HttpClientHelper
                    .createBasicClient();
            httpClient.setCredentialsProvider(credentialsProvider);

        }
    }



    /**
     * 上传任务
     */
    class UploadTask extends AsyncTask<Integer, Boolean, Void> {
        private long startTxBytes; // 开始上传时已发送的总字节
        private long endTxBytes; // 结束上传时已发送的总字节
        private long startTime; // 开始上传的系统时间
        private long endTime; // 结束上传的系统时间

        TrafficMonitorTask monitor;
        volatile HttpPut put; // the current upload, which reset() aborts

        @Override
        protected Void doInBackground(Integer... params) {
            // Computed once per run, from the network type at that moment.
            uploadSize = computeUploadSize();
            for (ServerInfo server : servers) {
                // After reset(), the loop stops before the next server and the current upload is
                // aborted; the task's own cancel stops it even when a new run clears idle.
                if (idle || isCancelled())
                    break;
                // One Detail per server, named and addressed from its ServerInfo; only upSpeed is
                // filled in here.
                SpeedTestResult.Detail result = new SpeedTestResult.Detail();
                result.name = server.getRegion();
                result.address = server.getAddress();

                // This is incremented before the upload, so the monitor counts startedCount - 1
                // servers as finished and this one as in progress.
                startedCount++;

                double speed = 0;
                try {
                    HttpResponse res;
                    // The value from getCountry serves as the URL prefix, with the asset name
                    // appended.
                    String uploadUrl = server.getCountry();
                    uploadUrl += "test.rar";

                    initHttpClient();
                    put = new HttpPut(uploadUrl);
                    // The asset is opened again for each server and cut to about uploadSize bytes
                    // by readUpTo.
                    ByteArrayEntity entity=new ByteArrayEntity(readUpTo(GlobalApp.getInstance().getResources().getAssets().open("test.rar"), uploadSize));
                    put.setEntity(entity);
                    // Asks the UI thread to start a TrafficMonitorTask for this server before
                    // timing begins.
                    publishProgress(true, false);
                    // getUidTxBytes counts every byte this app's uid sent, so any other traffic
                    // from the app during the upload also enters the speed.
                    startTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
                    startTime = System.currentTimeMillis();

                    // The timer is armed only around execute; if it fires, timeoutTask shuts the
                    // client down and the upload is cut off.
                    startTimer();
                    res = httpClient.execute(put);
                    stopTimer();

                    endTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
                    endTime = System.currentTimeMillis();

                    // 返回2xx视为上传正常
                    StatusLine line = res.getStatusLine();
                    int sc = line.getStatusCode();
                    // Both branches stop the monitor; the status only changes the flag passed
                    // along, and speed is computed either way.
                    if (sc >= 200 && sc <= 299) {
                        publishProgress(false, true);
                    } else {
                        publishProgress(false, false);
                    }
                    LogUtil.logInfo(TAG, "statusCode=" + sc);
                    // Speed is in KB/s: 204800 bytes sent over 2000 ms gives 200 KB / 2 s = 100
                    // KB/s; the check skips the division when no time has passed.
                    if (0 != startTime - endTime) {
                        speed = ((endTxBytes - startTxBytes) / 1024d)
                                / ((endTime - startTime) / 1000d);
                    }
                    LogUtil.logInfo(TAG, "speed=" + speed);
                    StringBuilder builder = new StringBuilder();
                    // The response body is read to its end and only logged.
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(res.getEntity().getContent()));
                    String bodyLine;
                    while ((bodyLine = br.readLine()) != null) {
                        builder.append(bodyLine);
                    }
                    LogUtil.logInfo(TAG, "result" + builder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    // The client is dropped so the next server gets a fresh one, unless reset()
                    // cancelled this task: a run begun since then may already use the client.
                    // Speed is still computed from the bytes sent before the failure.
                    stopTimer();
                    // A false first value stops this server's monitor.
                    publishProgress(false, false);
                    if (!isCancelled())
                        shutdownClient();
                    endTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
                    endTime = System.currentTimeMillis();
                    if (0 != startTime - endTime) {
                        speed = ((endTxBytes - startTxBytes) / 1024d)
                                / ((endTime - startTime) / 1000d);
                    }
                } finally {
                    // Speeds below 0.01 KB/s count as 0. The value is stored in upSpeed, which
                    // mergeResults copies.
                    if(speed < 0.01) speed = 0;
                    result.upSpeed = speed;
                    // Every server adds exactly one entry, even when its upload fails; a task that
                    // reset() cancelled adds none to the list of a new run.
                    if (!isCancelled())
                        results.add(result);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * 上传测试结束
         */
        @Override
        protected void onPostExecute(Void ret) {
            // After reset() idle is already true, so nothing is sent; otherwise idle is set before
            // any callback, so a listener may call startTest again from them.
            if (!idle) {
                idle = true;
                if (listener != null) {
                    // Progress 100 and results go out only when helper.maxUploadSpeed returns a
                    // value above zero; otherwise the run ends with onError.
                    double maxSpeed = helper.maxUploadSpeed(results);
                    if(maxSpeed > 0){
                        listener.onProgress(100, maxSpeed);
                        // mergeResults may replace outputResults, so it must run before onResults
                        // reads the field.
                        mergeResults();
                        listener.onResults(outputResults);
                    }else
                        listener.onError("SpeedTest err!");
                }
            }
        }

        /**
         *
         * @param values[0]为true则监测流量 反之则停止 values[1]为true则标志上传正常 反之则标志上传异常
         * 上传进度更新数据上报
         */
        @Override
        protected void onProgressUpdate(Boolean... values) {
            super.onProgressUpdate(values);
            // A true first value starts a new monitor for the server about to upload; a false
            // first value stops the current one, whatever the second value is.
            if (values[0] == true) {
                monitor = new TrafficMonitorTask();
                monitor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (values[1] == true) {
                if (monitor != null)
                    monitor.stopMonitoring();
            } else {
                if (monitor != null)
                    monitor.stopMonitoring();
            }
        }
    }


    /**
     *
     * @param is 读取输入流
     * @param maxSize 读取字节数限制
     * @return 返回字节数组
     * @throws IOException
     */
    private byte[] readUpTo(InputStream is, int maxSize) throws IOException
    {
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        byte[] buffer=new byte[1024];
        int r=0;
        int size = 0;
        // The size check comes after each read, so the last chunk is written whole: with maxSize
        // 34133, 34 chunks of 1024 bytes are kept and 34816 bytes returned; a shorter stream is
        // returned in full.
        while (-1!=(r=is.read(buffer)) && size < maxSize)
        {
            out.write(buffer, 0, r);
            size += r;
        }

        return out.toByteArray();
    }

    /**
     * 监测流量使用情况类 上传时获取实际的上传速度
     */
    public class TrafficMonitorTask extends AsyncTask<Void, Double, Void> {
        /**
         * The start counters are taken when the monitor is constructed in onProgressUpdate, apart
         * from the upload task's own counters.
         */
        long startTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
        long startTime = System.currentTimeMillis();

        private boolean stopped = false;
        private double progress; // 整体完成进度
        private double speed = 0; // 当前上传速度

        @Override
        protected Void doInBackground(Void... params) {
            // Polls every 200 ms until stopMonitoring or idle; reset() sets both.
            while (!stopped && !idle) {
                updateSpeed();
                publishProgress(progress, speed);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * 更新速度
         */
        private void updateSpeed() {
            long curTxBytes = TrafficStats.getUidTxBytes(Process.myUid()); // 当前的总流量字节数
            double uploadedKb = (curTxBytes - startTxBytes) / 1024d;
            // A full upload adds only half of the server's share, because of the division by 2:
            // 85333 of 170666 bytes gives 0.5 / 2 * 100 = 25.
            double serverPercent = (float) (curTxBytes - startTxBytes)
                    / uploadSize / 2f * 100f;
            double previousRegionProgress = ((float) (startedCount - 1))
                    / serverCount * 100f;
            // With 3 servers, the second one running and serverPercent 25: 1/3 * 100 = 33.33, plus
            // 1/3 * 25, gives 41.67.
            progress = previousRegionProgress + (1.0 / serverCount) * serverPercent;
            double elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000d;
            // Skips the first poll if it comes in the same millisecond as construction.
            if (elapsedSeconds > 0) {
                speed = uploadedKb / elapsedSeconds;
            }

            LogUtil.logInfo(TAG, "speed=" + speed + " progress" + progress + " size=" + uploadedKb + " time=" + elapsedSeconds);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        /**
         *
         * @param values[0]为progress值 values[1]为speed值
         * 上报速度和进度数据
         */
        @Override
        protected void onProgressUpdate(Double... values) {
            // Updates still queued after reset() or the end of the run are dropped once idle is
            // set.
            if (!idle) {
                listener.onProgress(values[0].intValue(), values[1]);
            }
        }

        public void stopMonitoring() {
            stopped = true;
        }

    }

    /**
     * 合并上传结果到总结果
     */
    private void mergeResults() {
        // A null output list takes the new list itself, and an empty one gets everything copied
        // in. Otherwise only upSpeed is updated, by the first matching name; unmatched new entries
        // are dropped.
        if (outputResults == null) {
            outputResults = results;
            return;
        } else if (outputResults.size() == 0) {
            outputResults.addAll(results);
            return;
        }
        // Example: outputResults named A and B, results named B and C, gives B the new upSpeed,
        // leaves A unchanged and drops C; names in outputResults must be non-null, since equals is
        // called on them.
        for (SpeedTestResult.Detail originResult : outputResults) {
            for (SpeedTestResult.Detail newResult : results) {
                if (originResult.name.equals(newResult.name)) {
                    originResult.upSpeed = newResult.upSpeed;
                    break;
                }
            }
        }
    }

    /**
     *
     * @return 根据当前的网络状况得到每个节点需要上传的字节数
     */
    private int computeUploadSize() {
        // 512000 is only the starting value before the network type is checked.
        int totalUploadSize = 512000;
        try{
            // wifi gives 2097152, 4g or 3g 512000, and anything else 102400, as does a null type
            // or an exception.
            String accessType = NetworkUtils.getNetworkType();
            if (accessType == null)
                return 102400;
            LogUtil.logInfo(TAG, "accesstype = " + accessType);
            if (accessType.equals("wifi"))
                totalUploadSize = 2097152;
            else if (accessType.equals("4g") || accessType.equals("3g"))
                totalUploadSize = 512000;
            else if (accessType.equals("2g"))
                totalUploadSize = 102400;
            else
                totalUploadSize = 102400;
        }catch (Exception e) {
            e.printStackTrace();
            totalUploadSize = 102400;
        }

        // Split by three: wifi gives 2097152 / 3 = 699050 bytes per server, 4g 170666, and the
        // 102400 cases 34133.
        totalUploadSize = totalUploadSize / 3;
        LogUtil.logInfo(TAG, "init download size=" + totalUploadSize);
        return totalUploadSize;
    }

    private void shutdownClient() {
        // Shuts down the connection manager and drops the client; called from timeoutTask on the
        // handler thread and from a failed upload.
        if (httpClient != null && httpClient.getConnectionManager() != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            shutdownClient();
            LogUtil.logInfo(TAG, "upload timeout in " + TIMEOUT_MS / serverCount + "s, shutdown connect!");
        }
    };

    /**
     * 启动定时器
     */
    private void startTimer() {
        // Timeout per server, e.g. 36000 / 4 = 9000 ms with four servers; serverCount is at least
        // 1 here, since the loop runs over the servers.
        handler.postDelayed(timeoutTask, TIMEOUT_MS / serverCount);
        LogUtil.logInfo(TAG, "startTimer");
    }

    /**
     * 停止定时器
     */
    private void stopTimer() {
        // Removes a pending timeout so that it cannot fire during the next server's upload or
        // after the run.
        handler.removeCallbacks(timeoutTask);
        LogUtil.logInfo(TAG, "stopTimer");
    }

    /**
     * 重置状态
     */
    public void reset() {
        // Marks idle and cancels the upload task, its monitor and its upload, so that none of
        // them goes on into a run that startTest begins next; onPostExecute sends no callbacks.
        idle = true;
        if (uploadTask != null) {
            // cancel(false) does not interrupt the thread, so the aborted request is what ends an
            // execute that is blocking.
            uploadTask.cancel(false);
            if (uploadTask.monitor != null)
                uploadTask.monitor.stopMonitoring();
            if (uploadTask.put != null)
                uploadTask.put.abort();
        }
        if (listener != null) {
            // onFinish is sent on every reset, even when no run was active.
            listener.onFinish();
        }
    }
}
