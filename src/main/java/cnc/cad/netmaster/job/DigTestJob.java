/*
 * Runs a bundled dig binary against the host of a URL on a background thread and reports the
 * result to a LifecycleListener on the main thread. start stores the DNS server and launches a
 * DigThread, whose run resets the shared output and host fields, calls runDig and maps its return
 * string to one finishing message. runDig first copies the binary into place and makes it
 * executable via installDig, then streams each output line both into output and to the listener as
 * a warning. The static parse methods read dig text, such as getOutput() returns, and need no
 * instance.
 */
package cnc.cad.netmaster.job;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cnc.cad.netmaster.callback.LifecycleListener;
import cnc.cad.netmaster.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DigTestJob {
    private static final String DIG_TAG = "DigTestJob";

    /**
     * Message codes for handler; all five are sent by the worker, but MSG_OUTPUT reaches no
     * callback.
     */
    private static final int MSG_FINISHED = 1;
    private static final int MSG_FAILED = 2;
    private static final int MSG_STOPPED = 3;
    private static final int MSG_OUTPUT = 4;
    private static final int MSG_LINE = 5;

    private Context context;
    private String packageName;
    private DigThread digThread = null;
    private String digPath; // 下载dig文件的保存位置
    private String dnsServer; // 解析使用的DNS
    private String output = "";
    private String host = "";
    private LifecycleListener callback = null;

    public DigTestJob(Context context, LifecycleListener callback) {
        super();
        this.callback = callback;
        this.context = context;
        packageName = context.getPackageName();
        // The binary lives in the app's private data directory, for example
        // /data/data/<package>/dig, and installDig copies it there only when it is not yet
        // present.
        digPath = "/data/data/" + packageName + "/dig";
    }

    /**
     * Each call makes a fresh DigThread; the dnsServer given here may be null or empty, in which
     * case runDig fills it from the system property net.dns1.
     */
    public void start(String url, String dnsServer) {
        this.dnsServer = dnsServer;
        digThread = new DigThread(url);
        digThread.start();
    }

    /**
     * Only sets the thread's flag; runDig sees it after the next output line arrives, then
     * destroys the process, and the listener gets onCancel.
     */
    public void stop() {
        if (digThread != null)
            digThread.requestStop();
    }

    /**
     * Written by the worker thread line by line; it holds everything read so far, with each line
     * ending in a newline.
     */
    public String getOutput() {
        return output;
    }

    public String getHost() {
        return host;
    }

    /**
     * Finds the first line containing Query time and returns its fourth space-separated token as
     * an int: for ";; Query time: 23 msec" the tokens are ";;", "Query", "time:", "23", so 23 is
     * returned. Without NOERROR in the text, or without such a line, the result is -1.
     */
    public static int parseQueryTime(String digResult) {
        String[] dataArray = digResult.split("\n");
        int ret = -1;
        if (digResult != null && !digResult.equals("") && digResult.contains("NOERROR")) {
            for (String line : dataArray) {
                if (line.contains("Query time")) {
                    String[] array = line.split(" ");
                    return Integer.valueOf(array[3].trim());
                }
            }
        }
        return ret;
    }

    /**
     * Takes the text after the last CNAME in the result, skipping the one separator char after the
     * keyword and dropping the last char before the newline, so "CNAME\tcdn.example.net.\n" gives
     * "cdn.example.net". Returns an empty string when there is no NOERROR, no CNAME or no
     * following newline.
     */
    public static String parseCname(String digResult) {
        if (digResult != null && !digResult.equals("") && digResult.contains("NOERROR")) {
            if (digResult.contains("CNAME")) {
                int pos = digResult.lastIndexOf("CNAME");
                if (pos != -1) {
                    int start = pos + 6;
                    int end = digResult.indexOf("\n", start);
                    if (start < digResult.length() && end > start) {
                        return digResult.substring(start, end - 1);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Splits the dig text at ";;" and scans only the first section mentioning ANSWER SECTION,
     * collecting the text after each A record marker up to the line end. Returns null when the
     * status is not NOERROR, when no answer section exists or when it holds no A record.
     */
    public static List<String> parseAnswerIps(String digResult) {
        List<String> ips = null;
        if (digResult != null && !digResult.equals("") && digResult.contains("NOERROR")) {
            String[] sections = digResult.split(";;");
            for (String section : sections) {
                if (section.contains("ANSWER SECTION")) {
                    String target = "IN A";
                    if (section.indexOf(target) == -1)
                        target = "IN\tA";
                    if (section.indexOf(target) == -1)
                        return ips;
                    ips = new ArrayList<>();
                    int lastPos = section.indexOf(target);
                    while (lastPos < section.length()) {
                        int end = section.indexOf("\n", lastPos);
                        if (end > lastPos + 5) {
                            ips.add(section.substring(lastPos + 5, end));
                        }
                        // The search resumes after the newline just consumed, so each A record
                        // line is read once.
                        lastPos = section.indexOf(target, end + 1);
                        if (lastPos == -1)
                            break;
                    }
                    return ips;
                }
            }
        }
        return ips;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    /**
     * Returns the same field as getHost(): the host part of the URL given to start, set as soon as
     * runDig parses it.
     */
    public String getTargetHost(){
        return host;
    }

    /**
     * Bound to the main looper, so every listener callback runs on the UI thread although the
     * worker posts the messages.
     */
    Looper mainLooper = Looper.getMainLooper();
    Handler handler = new Handler(mainLooper) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no listener the messages are dropped, but output and host still fill in.
            if (callback == null)
                return;
            switch (msg.what) {
                case MSG_FAILED:
                    // onError receives the whole output gathered so far, which is empty when
                    // installation failed before dig ran.
                    callback.onError(output);
                    break;
                case MSG_FINISHED:
                    callback.onFinish();
                    break;
                case MSG_STOPPED:
                    callback.onCancel();
                    break;
                case MSG_LINE:
                    // Each dig output line is passed through onWarning as it is read, before the
                    // final onFinish, onError or onCancel.
                    callback.onWarning(msg.obj.toString());
                    break;
                case MSG_OUTPUT:
                    // The lines went out one by one; the whole text stays in getOutput().
                default:
                    break;
            }
        }
    };

    class DigThread extends Thread {
        String url = null;
        /**
         * Set from the caller's thread by requestStop and read by the loop in runDig.
         */
        boolean stopped = false;

        public DigThread(String url) {
            this.url = url;
            stopped = false;
        }

        public void requestStop() {
            LogUtil.logInfo(DIG_TAG, "Thread stop~~~");
            stopped = true;
        }

        public boolean isStopped() {
            return stopped;
        }

        @Override
        public void run() {
            super.run();
            // Cleared at the start of each run so getOutput and getHost reflect only this run.
            output = "";
            host = "";
            String digResult = runDig(url);
            // The outcome is chosen by these exact strings from runDig. Any other return value
            // counts as finished; a caught exception returns "Dig Failed".
            if (digResult.equals("Dig stop")) {
                handler.sendEmptyMessage(MSG_STOPPED);
            } else {
                if (digResult.equals("Dig Failed") || digResult.equals("install dig failed")) {
                    handler.sendEmptyMessage(MSG_FAILED);
                } else {
                    handler.sendEmptyMessage(MSG_FINISHED);
                }
            }
        }

        /**
         * Returns "install dig failed", "Dig stop" or "Dig Failed" on those outcomes and an empty
         * string when dig exits with status 0. A malformed URL throws MalformedURLException, an
         * IOException, and so also gives "Dig Failed".
         */
        public String runDig(String targetUrl) {
            String result = "";
            try {
                String targetHost = new URL(targetUrl).getHost();
                result = "";
                host = targetHost;
                if (!installDig())
                    return "install dig failed";
                Process p;
                BufferedReader bufferedReader;
                String dns;
                if (dnsServer != null && !dnsServer.equals("")) {
                    dns = dnsServer;
                } else {
                    // Without a configured server, the first line printed by getprop net.dns1 is
                    // used and stored back into dnsServer, so getDnsServer reports the server that
                    // was asked.
                    p = Runtime.getRuntime().exec("getprop net.dns1");
                    bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    dns = bufferedReader.readLine();
                    dnsServer = dns;
                }
                dns = (dns == null || dns.trim().equals("")) ? "" : "@" + dns.trim();
                LogUtil.logDebug(DIG_TAG, digPath + " +nocmd " + host + " " + dns);
                p = Runtime.getRuntime().exec(digPath + " +nocmd "  + host  + " " + dns);
                bufferedReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                // The stop flag is checked only after a line has been read, so while dig prints
                // nothing the loop stays blocked in readLine.
                for (; ; ) {
                    String tmpLine = bufferedReader.readLine();
                    if(tmpLine == null || stopped == true)
                        break;
                    LogUtil.logDebug(DIG_TAG, tmpLine);
                    output = output + tmpLine + "\n";
                    handler.sendMessage(handler.obtainMessage(MSG_LINE, tmpLine));
                }
                handler.sendMessage(handler.obtainMessage(MSG_OUTPUT, output));
                // On stop the process is destroyed without waiting, so its exit status is never
                // read.
                if (stopped == true) {
                    p.destroy();
                    return "Dig stop";
                }
                // A zero exit status leaves result empty, which run treats as finished.
                if (p.waitFor() == 0)
                    LogUtil.logDebug(DIG_TAG, "process statue success");
                else {
                    LogUtil.logDebug(DIG_TAG, "process statue faild");
                    result = "Dig Failed";
                }
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                result = "Dig Failed";
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = "Dig Failed";
            }
            return result;
        }

        /**
         * Returns true once the binary exists and chmod 744 has been waited for; false when
         * neither chmod location exists or when copying or waiting throws.
         */
        private boolean installDig() {
            boolean res = false;
            File file;
            try {
                file = new File(digPath);
                // The asset is copied only when the file is absent, so a binary already on disk is
                // reused as it is.
                if (!file.exists()) {
                    InputStream digStream;
                    digStream = context.getAssets().open("dig");

                    int size = digStream.available();
                    byte[] bytes = new byte[size];
                    digStream.read(bytes);
                    file = new File(digPath);
                    FileOutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(bytes, 0, size);
                    digStream.close();
                    outputStream.close();
                }
                String chmodPath = "/system/bin/chmod";
                file = new File(chmodPath);
                if (!file.exists()) {
                    chmodPath = "/system/xbin/chmod";
                    file = new File(chmodPath);
                    if (file.exists() == false)
                        return false;
                }
                Process pChmod;
                // chmod runs on every call, even when the file already existed.
                pChmod = Runtime.getRuntime().exec(chmodPath + " 744 " + digPath);
                pChmod.waitFor();
                pChmod.destroy();
                LogUtil.logInfo(DIG_TAG, "dig installed successfully");
                res = true;
            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.logVerbose(DIG_TAG, "localIOException:" + e.getMessage());
                res = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtil.logVerbose(DIG_TAG, "localInterruptedException" + e.getMessage());
                res = false;
            }
            return res;
        }
    }

}
