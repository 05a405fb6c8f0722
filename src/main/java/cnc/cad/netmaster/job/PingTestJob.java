/*
 * Runs ping measurements in three ways, each using ShellPinger when NetworkUtils.canUseShell()
 * allows it and TcpPinger otherwise. startPing hands one host to a pinger on a new thread and
 * leaves all reporting to the LifecycleListener. runJob starts a PingTask that pings a server list
 * in the background and reports progress. The task then averages the results and merges them into
 * the caller's detail list through the SpeedTestListener. runTest blocks the calling thread and
 * stores loss and round-trip time in fields read by the getters. runJob refuses to start while
 * idle is false, and reset() sets idle back, which stops the task's loop and suppresses its final
 * report.
 */
package cnc.cad.netmaster.job;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cnc.cad.netmaster.callback.LifecycleListener;
import cnc.cad.netmaster.callback.SpeedTestListener;
import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.data.SpeedTestResult.Detail;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PingTestJob {
    private static final String TAG = "PingTestJob";
    private List<ServerInfo> servers;
    private List<SpeedTestResult.Detail> details;
    private List<SpeedTestResult.Detail> results;

    private SpeedTestHelper helper;
    private ShellPinger shellPinger;
    private TcpPinger tcpPinger;

    private Context context;
    private SpeedTestListener callback;
    private static final int TIMEOUT_MS = 20 * 1000; // 20s

    private String url = null;
    private String ip = null;
    private String lastResult = null;
    private boolean cancelled = false;

    /**
     * Initial values that runTest keeps when a shell ping fails, because that path updates the
     * fields only on success.
     */
    private int packetLoss = 100;  //丢包率
    private double rtt = 9999;
    /**
     * True when no runJob run is active; runJob sets it false, and finishJob or reset() set it
     * back.
     */
    private boolean idle = true;
    private int shellTimeoutSec = 15;
    private LifecycleListener listener;

    public PingTestJob(){

    }

    public PingTestJob(Context context, SpeedTestListener callback){
        this.context = context;
        this.callback = callback;
        helper = SpeedTestHelper.getInstance();
    }


    public PingTestJob(LifecycleListener listener){
        this.listener = listener;
    }

    /**
     * Gives the shell path a 100-second deadline; the TCP path ignores the value.
     */
    public void pingUrl(String url){

        LogUtil.logInfo(TAG, "ping " + url);
        startPing(url, 100);
    }

    /**
     * An empty url ends at once with onError and creates no pinger. On the shell path
     * shellTimeoutSec is passed as ShellPinger's timeout in seconds. The TCP path always makes 4
     * connects.
     */
    public void startPing(String url, int shellTimeoutSec){
        if (TextUtils.isEmpty(url)){
            LogUtil.logVerbose(TAG, "url is empty.");
            if (null != listener){
                listener.onError("url is empty.");
            }
            return;
        }
        // Kept in fields because the worker threads started below read url and shellTimeoutSec
        // from here.
        this.shellTimeoutSec = shellTimeoutSec;
        this.url = url;
        if (NetworkUtils.canUseShell()){
            startShellPing();
        }else{
            startTcpPing();
        }
    }

    /**
     * ShellPinger.ping blocks while it polls for the result, so it runs on its own thread. The
     * pinger is kept in a field so cancel() can detach its listener.
     */
    private void startShellPing(){
        shellPinger = new ShellPinger();
        shellPinger.setListener(listener);
        new Thread(){
            @Override
            public void run() {
                shellPinger.ping(url, shellTimeoutSec);
            }
        }.start();
    }

    /**
     * TcpPinger.ping blocks for at least its 2-second connect window, so it also gets its own
     * thread.
     */
    private void startTcpPing(){
        tcpPinger = new TcpPinger();
        tcpPinger.setListener(listener);
        new Thread(){
            @Override
            public void run() {
                tcpPinger.ping(url, 4);
            }
        }.start();
    }

    /**
     * pingAll runs on a background thread, while progress and completion run on the main thread.
     * Each progress update carries a percentage and the latest server's average delay.
     */
    public class PingTask extends AsyncTask<Void, Double, Integer> {

        @Override
        protected void onProgressUpdate(Double... values) {
            notifyProgress(values);
        }

        protected void notifyProgress(Double... values) {
            super.onProgressUpdate(values);
            if (!idle && callback != null) {
                callback.onProgress(values[0].intValue(),
                        values[1].doubleValue());
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return pingAll(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            finishJob(result);
        }

        protected Integer pingAll(Void... params) {
            // prog counts servers done and starts at 1, so with 4 servers the percentages
            // published are 25, 50, 75 and 100.
            float prog = 1;
            for (ServerInfo server : servers) {
                // reset() sets idle, which ends the loop before the next server; finishJob then
                // sees idle and reports nothing.
                if (idle) {
                    break;
                }
                // A failed ping returns 0, and that 0 is still published as progress.
                double avgDur = pingServer(server);

                publishProgress((double) (prog / servers.size() * 100), avgDur);
                prog++;
            }

            return 1;
        }

        protected void finishJob(Integer result) {
            super.onPostExecute(result);
            // Only a run still marked active reports, and it marks itself idle first so runJob can
            // start again.
            if (!idle) {
                idle = true;
                if (callback != null) {
                    // helper is set only by the constructor that also sets callback, so it is
                    // non-null whenever this branch runs. An average of 0 or less is reported as
                    // failure.
                    double avg = helper.averagePing(results);
                    if (avg > 0) {
                        callback.onProgress(100, avg);
                        // The merge runs before onResults so the callback gets the merged list,
                        // which is results itself when details was null.
                        mergeResults();
                        callback.onResults(details);
                    } else {
                        callback.onError("ping test failed!");
                    }
                }
            }
        }

        /**
         * Each call makes its own pinger with no listener, so nothing reaches the
         * LifecycleListener. Both paths leave loss and delay at 0 when the ping does not finish,
         * so a failed server is stored with rtt 0 and lossRate "0%".
         */
        private double pingServer(ServerInfo server) {
            LogUtil.logInfo(TAG, "Test[ping] start..");
            int packetLoss = 0;  //丢包率
            double avgDelay = 0; // 平均延迟;

            Detail detail = new Detail();
            detail.name = server.getRegion();
            detail.address = server.getAddress();
            if (NetworkUtils.canUseShell()){
                ShellPinger shellPinger = new ShellPinger();
                if (shellPinger.ping(server.getRegion(), 5)){
                    LogUtil.logInfo(TAG, "Test[ping] finished OK.");
                    packetLoss = shellPinger.getPacketLoss();
                    avgDelay= shellPinger.getAvgRtt();
                }else{
                    LogUtil.logInfo(TAG, "Test[ping] finished Failed.");
                }
            }else{
                TcpPinger tcpPinger = new TcpPinger();
                tcpPinger.ping(server.getCity(), 4);
                if (tcpPinger.isFinished()){
                    LogUtil.logInfo(TAG, "Test[ping] finished OK.");
                    packetLoss = tcpPinger.getPacketLoss();
                    avgDelay= tcpPinger.getAvgDelay();
                }else{
                    LogUtil.logInfo(TAG, "Test[ping] finished Failed.");
                }
            }
            detail.rtt = avgDelay;
            detail.lossRate = String.format("%d%%", packetLoss);
            results.add(detail);
            return avgDelay;
        }

    }


    public void cancel() {
        // The flag is only recorded; the ping threads keep running.
        cancelled = true;
        // A cancelled run reports nothing more, so its listener is let go.
        if (shellPinger != null) {
            shellPinger.setListener(null);
        }
        if (tcpPinger != null) {
            tcpPinger.setListener(null);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getIp() {
        return ip;
    }

    public String getLastResult() {
        return lastResult;
    }

    public int getPacketLoss() {
        return packetLoss;
    }

    public double getRtt() {
        return rtt;
    }

    /**
     * Marks the job idle so a running PingTask stops after its current server and skips its final
     * report.
     */
    public void reset() {
        idle = true;
        if (callback != null) {
            callback.onReset();
        }
    }

    /**
     * Blocks the caller for the whole ping. With testHost's 20000 ms the shell path gets a
     * 20-second deadline. isDnsResolve only picks the TCP port, 53 instead of 80. Always returns
     * true, so read getPacketLoss and getRtt for the outcome.
     */
    public boolean runTest(String url, int timeoutMs, boolean isDnsResolve) {
        LogUtil.logInfo(TAG, "Test[ping] start..");
        LogUtil.logInfo(TAG, "ping " + url);

        if (NetworkUtils.canUseShell()){
            ShellPinger shellPinger = new ShellPinger();
            if (shellPinger.ping(url, timeoutMs / 1000)){
                LogUtil.logInfo(TAG, "Test[ping] finished OK.");
                packetLoss = shellPinger.getPacketLoss();
                rtt = shellPinger.getAvgRtt();
            }else{
                LogUtil.logInfo(TAG, "Test[ping] finished Failed.");
            }
        }else{
            TcpPinger tcpPinger = new TcpPinger();
            if (isDnsResolve){
                tcpPinger.setPort(53);
            }else{
                tcpPinger.setPort(80);
            }

            // The TCP path copies the fields even on failure, which gives the new pinger's initial
            // 0 loss and 0 delay if it returned early.
            tcpPinger.ping(url, 4);
            packetLoss = tcpPinger.getPacketLoss();
            rtt = tcpPinger.getAvgDelay();
        }

        LogUtil.logInfo(TAG, String.format("rtt:%.2f ms || PackageLost:%d%%", rtt, packetLoss));
        return true;
    }

    public boolean testHost(String host){
        return runTest(host, TIMEOUT_MS, false);
    }

    /**
     * Returns false without doing anything while a run is active. results is recreated for each
     * run, while details is the caller's list and may be updated in place by mergeResults.
     */
    public boolean runJob(List<ServerInfo> servers, List<Detail> details){
        if (idle) {
            idle = false;
            if (callback != null) {
                callback.onStart();
            }

            LogUtil.logInfo(TAG, "runJob ... ...");
            this.servers = servers;
            this.details = details;
            results = new ArrayList<Detail>();
            new PingTask().execute();

            return true;
        }
        return false;
    }

    // 有可能details中已经有数据返回了
    private void mergeResults() {
        // A null details is replaced by results, and an empty one is filled from it. Otherwise
        // each existing entry takes rtt and lossRate from the first result with the same name.
        // Entries without a match keep their values, and results whose name matches no entry are
        // dropped.
        if (details == null) {
            details = results;
        } else if (details.size() == 0) {
            details.addAll(results);
        } else {
            for (Detail d1 : details) {
                for (Detail d2 : results) {
                    if (d1.name.equals(d2.name)) {
                        d1.rtt = d2.rtt;
                        d1.lossRate = d2.lossRate;
                        break;
                    }
                }
            }
        }
    }
}
