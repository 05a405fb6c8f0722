/*
 * Runs the system ping command for one host on a worker thread and blocks the caller until the
 * command ends or a deadline passes. ping reduces a URL to its host name, starts runPing on
 * pingThread and polls every 500 ms. runPing execs the command, forwards each output line and
 * parses loss and average round-trip time from the summary lines. Events reach the
 * LifecycleListener through a Handler on the main looper, so callbacks run on the main thread in
 * the order sent, and they are dropped when no listener is set. The parsed values stay in fields
 * read by getAvgRtt and getPacketLoss.
 */
package cnc.cad.netmaster.job;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cnc.cad.netmaster.callback.LifecycleListener;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;
import cnc.cad.netmaster.utils.UrlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

/*
    Command:ping -c 3 -w 超时时间 ip
    c: count 发送次数
    w：deadline, 超时时间，秒
 */
public class ShellPinger {
    public static final String DEFAULT_HOST = "www.baidu.com";
    private static final int MSG_START = 1;
    private static final int MSG_ERROR  = 2;
    private static final int MSG_DONE = 3;
    private static final int MSG_RESULT = 4;
    private static final int MSG_OUTPUT = 5;

    private static final int DEFAULT_TIMEOUT_SEC = 10;
    private static final String TAG = ShellPinger.class.getSimpleName();
    /**
     * These keep their last values when a run prints no summary, and are 0 before any run.
     */
    private int packetLoss = 0; //丢包率
    private double avgRtt = 0; //平均延迟;
    private double maxRtt = 0;
    private double mdevRtt = 0;
    private String status = "";

    private LifecycleListener listener;
    private String output;
    private String host;
    private Thread pingThread;
    private int timeoutSec;

    private boolean finished;
    private boolean success;

    Looper mainLooper = Looper.getMainLooper();
    /**
     * Bound to the main looper, so listener calls happen on the main thread whichever thread sends
     * the message. MSG_ERROR passes the text in output at the moment the message is handled.
     */
    Handler handler = new Handler(mainLooper){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (null == listener){
                return;
            }
            switch (msg.what){
                case MSG_START: listener.onStart();break;
                case MSG_ERROR: listener.onError(output);break;
                case MSG_DONE:listener.onFinish(); break;
                // The lines went out one by one; the whole text stays in getOutput().
                case MSG_RESULT:break;
                case MSG_OUTPUT:
                    listener.onWarning(msg.obj.toString());
                    break;
                default: break;
            }
        }
    };

    public ShellPinger(){}

    /**
     * ping默认的主机
     */
    public boolean pingDefault(){
        return ping(DEFAULT_HOST, DEFAULT_TIMEOUT_SEC);
    }

    /**
     * Returns false when the host cannot be parsed as a URL, and in that case starts no thread and
     * makes no listener calls. A timeout of 0 or less becomes 10 seconds. The returned value is
     * success as set by runPing, which stays false when the wait runs out.
     */
    public boolean ping(String host, int timeout){
        try {
            if(CommonUtils.isIpAddress(host)){
                this.host = host;
            }else{
                host = UrlUtils.normalizeUrl(host);
                URL url = new URL(host);
                this.host = url.getHost();
            }

            if (timeout <= 0){
                timeout = DEFAULT_TIMEOUT_SEC;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        // Reset before each run so values left by an earlier call cannot end this wait early or
        // report a stale success.
        finished = false;
        timeoutSec = timeout;
        success = false;
        pingThread = new Thread(){
            @Override
            public void run() {
                try{
                    success = runPing(ShellPinger.this.host);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    finished = true;
                }
            }
        };
        pingThread.start();

        // The caller waits one second longer than ping's own -w deadline. A timeout of 5 gives up
        // after more than 6000 ms and interrupts the worker, which stops reading once its next
        // line arrives.
        long startTime = System.currentTimeMillis();
        while(!finished){
            long elapsedMs = System.currentTimeMillis() - startTime;
            if (elapsedMs > (timeout + 1) * 1000){
                LogUtil.logError(TAG, String.format("ping test timeout(%d sec)",timeout));
                if (pingThread != null){
                    pingThread.interrupt();
                }
                break;
            }
            try{
                Thread.sleep(500);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
        return success;

    }

    /**
     * 获得平均延迟（单位：毫秒）。
     */
    public double getAvgRtt() {
        return avgRtt;
    }

    /**
     * 丢包率%
     */
    public int getPacketLoss() {
        return packetLoss;
    }

    public LifecycleListener getListener(){
        return listener;
    }

    public String getOutput(){
        return output;
    }

    public void setListener(LifecycleListener listener){
        this.listener = listener;
    }

    /**
     * Runs on pingThread. Returns true only when the command exits with status 0; every failure
     * path sends MSG_ERROR and returns false.
     */
    private boolean runPing(String host){
        output = "";
        handler.sendEmptyMessage(MSG_START);
        try{
            //-c指定发包次数， -w 超时时间
            if (host == null || host.isEmpty() || host.startsWith("-")) {
                status = "fail";
                handler.sendEmptyMessage(MSG_ERROR);
                return false;
            }
            // Passing an array runs ping directly, without a shell, so the host stays a single
            // argument.
            String[] cmd = new String[]{"ping", "-c", "3", "-w", String.valueOf(timeoutSec), host};
            LogUtil.logInfo("PingCheck", String.format("ping -c 3 -w %d %s", timeoutSec, host));
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader buf = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            String line = "";
            // Thread.interrupted() both tests and clears the flag set by ping's timeout. Lines are
            // joined into output with no separators.
            while ((line = buf.readLine()) != null && !Thread.interrupted()) {
                output += line;
                handler.sendMessage(handler.obtainMessage(MSG_OUTPUT, line));
                if (line.contains("packet loss")) {
                    if (line.contains("errors")){
                    }
                    // The summary is split at commas. A field such as " 0% packet loss" yields 0,
                    // a partial loss with decimals such as " 33.3333% packet loss" 33.
                    String[] parts = line.split(",");
                    for (int i = 0; i < parts.length; ++i) {
                        if (parts[i].contains("packet loss")) {
                            packetLoss = (int) Math.round(Double.parseDouble(parts[i].split("%")[0].trim()));
                            break;
                        }
                    }
                }
                // "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" split on "/" gives parts[4]
                // "12.3" and parts[5] "15.0". Other lines may hold "rtt" inside a host name.
                if (line.startsWith("rtt")){
                    String[] parts = line.split("/");
                    String avg = parts[4];
                    String max = parts[5];
                    String mdev = parts[3].split(" = ")[1];
                    avgRtt = Double.parseDouble(avg);
                    maxRtt = Double.parseDouble(max);
                    mdevRtt = Double.parseDouble(mdev);
                }
            }

            // exitValue throws IllegalThreadStateException if the process has not ended, so the
            // 500 ms pause gives it time. A process still running is treated as failed by the
            // catch below.
            handler.sendEmptyMessage(MSG_RESULT);
            Thread.sleep(500);
            int exitValue = p.exitValue();
            if (exitValue != 0) {
                LogUtil.logDebug("ping", "faild");
                status = "fail";
                handler.sendEmptyMessage(MSG_ERROR);
                return false;
            }else{
                status = "success";
                LogUtil.logDebug("ping", "success");
                handler.sendEmptyMessage(MSG_DONE);
                return true;
            }
        }catch (IllegalThreadStateException e){
            status = "fail";
            handler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();
            return false;
        }catch (IOException e){
            status = "fail";
            handler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();
            return false;
        }catch (Exception e){
            status = "fail";
            handler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();

            return false;
        }
    }

}
