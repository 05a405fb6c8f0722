/*
 * Measures download speed against a list of servers, one after another, on an AsyncTask and
 * reports progress and results to a ProgressListener. start launches DownloadTask only while no
 * run is active; runTests creates a DownloadSpeedTest per server, polls it every 500 ms until it
 * finishes, is cancelled or uses up its share of the time budget, and records its maximum speed.
 * Progress from each test is scaled into an overall percentage and published to the UI thread.
 * finish merges the per-server details into the caller's list and hands it to onResults, while
 * stop cancels both the current test and the task.
 */
package cnc.cad.netmaster.job;

import android.content.Context;
import android.os.AsyncTask;

import cnc.cad.netmaster.callback.ProgressListener;
import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.data.SpeedTestResult;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadTestJob {
    private static final String DOWNLOAD_TAG = "DownloadTestJob";

    private Context context;
    private SpeedTestHelper helper;
    private DownloadSpeedTest speedThread;
    private ProgressListener callback;
    private DownloadTask task;
    /**
     * Total time budget across all servers; each server gets TIMEOUT_MS / servers.size(), for
     * example 12000 ms each for 3 servers.
     */
    private final int TIMEOUT_MS = 36000;

    /**
     * True while idle; start refuses to run unless it is true, and finish and stop set it back, so
     * a stopped run skips finish's reporting.
     */
    private boolean finished = true;
    private List<ServerInfo> servers;
    private List<SpeedTestResult.Detail> currentResults;
    /**
     * The caller's list from start; mergeResults writes into it and onResults receives it.
     */
    private List<SpeedTestResult.Detail> savedResults;

    public DownloadTestJob(Context context, ProgressListener callback) {
        super();
        this.context = context;
        this.callback = callback;
        helper = SpeedTestHelper.getInstance();
    }

    /**
     * Returns false and does nothing while a previous run has neither finished nor been stopped.
     * onStart is called on the calling thread before the task executes.
     */
    public boolean start(List<ServerInfo> servers, List<SpeedTestResult.Detail> results) {
        if (finished) {
            finished = false;
            if (callback != null) {
                callback.onStart();
            }
            LogUtil.logInfo(DOWNLOAD_TAG, "runJob DownloadTestJob");
            this.servers = servers;
            this.savedResults = results;
            currentResults = new ArrayList<>();
            task = new DownloadTask();
            task.execute();
            return true;
        }
        return false;
    }

    /**
     * Chooses the bytes per test from the network type: "wifi" gives 2097152, "4g" or "3g" 512000,
     * and anything else, null or a thrown exception 102400.
     */
    private long selectDownloadSize() {
        long size = 100 * 1024;
        try {
            String accesstype = NetworkUtils.getNetworkType();
            if (accesstype == null) {
                return size;
            }
            LogUtil.logInfo(DOWNLOAD_TAG, "accesstype = " + accesstype);
            if (accesstype.equals("wifi")) {
                size = 2048 * 1024; // 2M
            } else if (accesstype.equals("4g") || accesstype.equals("3g")) {
                size = 500 * 1024;
            } else if (accesstype.equals("2g")) {
                size = 100 * 1024;
            } else {
                size = 100 * 1024;
            }
        } catch (Exception e) {
            e.printStackTrace();
            size = 100 * 1024;
        }
        LogUtil.logInfo(DOWNLOAD_TAG, "init download size=" + size);
        return size;
    }

    /**
     * Sets finished first so progress callbacks and finish stop reporting; cancel(true) may
     * interrupt the task's 500 ms sleep, after which the polling loop sees isCancelled and cancels
     * the test. onCancel is called even when nothing was running.
     */
    public void stop() {
        finished = true;
        if (speedThread != null) {
            speedThread.cancel();
            speedThread = null;
        }
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        if (callback != null)
            callback.onCancel();
    }

    /**
     * With no saved list, the new results replace it. With an empty list they are appended.
     * Otherwise only entries with a matching name get their download speed overwritten, and new
     * names are not added.
     */
    private void mergeResults() {
        if (savedResults == null) {
            savedResults = currentResults;
        } else {
            if (savedResults.size() == 0)
                savedResults.addAll(currentResults);
            else {
                // Matching is by name, which runTests fills from the server's region; each saved
                // entry takes the speed of the first current entry with that name.
                for (SpeedTestResult.Detail old : savedResults) {
                    for (SpeedTestResult.Detail current : currentResults) {
                        if (old.name.equals(current.name)) {
                            old.downSpeed = current.downSpeed;
                            break;
                        }
                    }
                }
            }
        }
    }

    public class DownloadTask extends AsyncTask<Void, Double, Integer> {

        /**
         * The last published percent, kept so the overall value never goes backwards.
         */
        private int progress = 0;
        private int totalServers;
        private int serverIndex;

        @Override
        protected Integer doInBackground(Void... params) {
            return runTests(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            finish(result);
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            reportProgress(values);
        }

        protected void reportProgress(Double... progress) {
            super.onProgressUpdate(progress);
            if (callback != null) {
                // progress[0] is the overall percent and progress[1] the average speed, both
                // passed from the progress callback below.
                callback.onProgress(progress[0].intValue(), progress[1]);
            }
        }

        DownloadSpeedTest.ProgressCallback progressListener = new DownloadSpeedTest.ProgressCallback() {
            @Override
            public void onFinished(boolean result, long used) {

            }

            @Override
            public void onProgress(int rate, double avg) {
                // Called from the speed test's thread; publishProgress hands the values to
                // onProgressUpdate on the UI thread.
                if (!finished) {
                    LogUtil.logInfo(DOWNLOAD_TAG, "onProgressChange:" + rate);
                    // Each server owns an equal slice of 100: the finished servers' share plus
                    // this server's rate scaled by 1/totalServers. With 4 servers, serverIndex 2
                    // and rate 50, 25 + 12.5 = 37.5 truncates to 37.
                    int overallPercent = (int) ((serverIndex - 1) / (float) totalServers * 100 + (1d / totalServers) * rate);
                    if (overallPercent < progress) {
                        overallPercent = progress;
                    }
                    publishProgress((double) overallPercent, avg);
                    progress = overallPercent;
                }
            }
        };

        protected Integer runTests(Void... params) {
            progress = 0;
            serverIndex = 0;
            totalServers = servers.size();

            if (totalServers > 0) {
                long size = selectDownloadSize();
                for (ServerInfo server : servers) {
                    // Checked before each server, so a stop between tests leaves the loop early.
                    if (finished)
                        break;
                    ++serverIndex;
                    SpeedTestResult.Detail detail = new SpeedTestResult.Detail();
                    detail.name = server.getRegion();
                    detail.address = server.getAddress();
                    // The download URL is read from getCity(); an empty one ends the whole run
                    // with -1, leaving the remaining servers untested, and finish still reports
                    // what was collected so far.
                    String targetUrl = server.getCity();
                    if (targetUrl == null || targetUrl.equals("")) {
                        LogUtil.logVerbose(DOWNLOAD_TAG, "url is null");
                        return -1;
                    }
                    LogUtil.logWarning(DOWNLOAD_TAG, "speedtest start..");
                    LogUtil.logWarning(DOWNLOAD_TAG, "server is " + server.getAddress());
                    {
                        // A local reference: stop() nulls the field while this loop may still poll it.
                        DownloadSpeedTest speedThread = DownloadTestJob.this.speedThread =
                                new DownloadSpeedTest(progressListener, size, targetUrl);
                        long startTime = System.currentTimeMillis();
                        speedThread.start();
                        LogUtil.logWarning(DOWNLOAD_TAG, "speedtest wait..");
                        while (true) {
                            if (isCancelled()) {
                                LogUtil.logError(DOWNLOAD_TAG, "speedtest cancelled.");
                                if (!speedThread.isFinished())
                                    speedThread.cancel();
                                break;
                            }
                            else {
                                if (speedThread.isFinished())
                                    break;
                                // The check runs once per 500 ms sleep, so a test can run past its
                                // slice by about one sleep before it is cancelled.
                                if (System.currentTimeMillis() - startTime < TIMEOUT_MS / totalServers) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else { //the speedthread cost too much time
                                    speedThread.cancel();
                                    LogUtil.logError(DOWNLOAD_TAG, "speedtest timeout(" + TIMEOUT_MS / totalServers + ")ms and cancelled.");
                                    break;
                                }
                            }
                        }
                        LogUtil.logInfo(DOWNLOAD_TAG, "Test[download] finished.");
                        // The maximum speed is stored in the downSpeed field. It is recorded even
                        // after a timeout or cancel.
                        detail.downSpeed = speedThread.getMaxSpeed();
                        currentResults.add(detail);
                    }
                }
                // Returns 1 once every server was tried, even if some tests timed out or were
                // cancelled.
                return 1;
            }
            LogUtil.logVerbose(DOWNLOAD_TAG, "Test list is 0, return");
            return -1;
        }

        protected void finish(Integer result) {
            // The Integer result goes only to the superclass; the outcome depends on whether
            // helper.maxDownloadSpeed of the collected details is above zero.
            super.onPostExecute(result);
            // AsyncTask does not call onPostExecute after cancel, and stop also sets finished, so
            // a stopped run ends with onCancel alone.
            if (!finished) {
                finished = true;
                if (callback != null) {
                    double maxSpd = helper.maxDownloadSpeed(currentResults);
                    if (maxSpd > 0) {
                        callback.onProgress(100, maxSpd);
                        mergeResults();
                        callback.onResults(savedResults);
                    } else {
                        callback.onError("SpeedTest err!");
                    }
                }
            }
        }
    }
}
