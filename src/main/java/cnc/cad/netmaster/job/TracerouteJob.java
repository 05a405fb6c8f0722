/*
 * Runs a traceroute binary against a target on a worker thread and relays its output to a
 * LifecycleListener on the main thread. The worker resolves the target to an IP and copies the
 * binary out of the app assets on first use. It runs the binary in ICMP mode through a su shell
 * and retries in UDP mode when that yields no output. Every output line is appended to resultText
 * and posted to messageHandler, and the worker's returned string picks the final stop, fail or
 * complete message. Only startCustom arms the 90-second timeout, and parseResult turns the
 * collected text into a ResultMTR of hops and latencies.
 */
package cnc.cad.netmaster.job;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cnc.cad.netmaster.callback.LifecycleListener;
import cnc.cad.netmaster.data.ResultMTR;
import cnc.cad.netmaster.data.ResultMTR.Hop;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TracerouteJob {

	private static final String TAG = "TracerouteTestJob";

	/**
	 * Set only by timeoutTask and cleared by each start. It turns a stop into onFinish and makes
	 * parseResult report status 27.
	 */
	private boolean timedOut;// 超时

	/**
	 * Passed to the binary as -m.
	 */
	private int maxHops = 30;// 最大跳数

	private String binaryPath;

	private Context context;

	private static final int MSG_START = 1;

	private static final int MSG_FAIL = 2;

	private static final int MSG_COMPLETE = 3;

	private static final int MSG_OUTPUT_FULL = 4;// full

	private static final int MSG_OUTPUT_LINE = 5;// line

	private static final int MSG_STOP = 6;

	/**
	 * 90000 ms is 90 seconds, measured from startCustom.
	 */
	private static final int TIMEOUT_MS = 90000;

	// 结果文本缓存
	private String resultText = "";
	/**
	 * Cleared at the start of each run and filled by the worker thread once the target resolves.
	 */
	private String resolvedIp = "";
	private String targetHost = "";
	private String packageName;

	// 默认的测试参数
	private int probesPerHop = 3; // 每跳探测次数

	private int timeoutSec = 5; // 每个数据包超时时间(单位：秒)

	/**
	 * Passed as -z; being a float, the default 0.0F is written into the command as "0.0".
	 */
	private float probeInterval = 0.0F; // 数据包发送间隔时间(单位：秒)

	private LifecycleListener listener;

	private TracerouteThread traceThread = null; // 测试线程

	// 消息循环通过handler操作UI
	Looper mainLooper = Looper.getMainLooper();
	/**
	 * Bound to the main looper, so every listener callback runs on the main thread even though the
	 * worker thread sends the messages. When listener is null, messages are dropped.
	 */
	Handler messageHandler = new Handler(mainLooper) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listener == null)
				return;
			switch (msg.what) {
			case MSG_START:
				listener.onStart();
				break;
			case MSG_COMPLETE:
				stopTimer();
				listener.onFinish();
				break;
			case MSG_STOP:
				stopTimer();
				// A run stopped by the timeout is over, and parseResult reports it as timed out.
				if (timedOut)
					listener.onFinish();
				else
					listener.onCancel();
				break;
			case MSG_FAIL:
				stopTimer();
				listener.onError(resultText);
				break;
			case MSG_OUTPUT_LINE:
				// Each raw output line reaches the listener through onWarning as soon as it is
				// read.
				listener.onWarning(msg.obj.toString());
				break;
			case MSG_OUTPUT_FULL:
				// The lines went out one by one; the whole text stays in getResult().
				break;
			}
		}
	};

	/**
	 * Built with no looper argument, so it binds to the looper of the thread that constructs the
	 * job; timeoutTask runs on that thread.
	 */
	Handler timeoutHandler = new Handler();
	Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			// Set before stop so that the MSG_STOP handler reports onFinish instead of onCancel.
			timedOut = true;
			stop();
			LogUtil.logVerbose(TAG, String.format(
					"traceroute test timeout in %d ms, test stop!", TIMEOUT_MS));
		}
	};

	public TracerouteJob(Context context, LifecycleListener listener) {
		super();
		this.listener = listener;
		this.context = context;
		packageName = this.context.getPackageName();
		// The binary lives in the app's private data directory, where installBinary copies it.
		binaryPath = "/data/data/" + packageName + "/traceroute";
	}

	/**
	 * Arms no timeout, and it reuses whatever probe count, wait and interval the last startCustom
	 * set, or the defaults.
	 */
	public void start(String target, int maxHops) {
		timedOut = false;
		this.maxHops = maxHops;
		traceThread = new TracerouteThread(target);
		traceThread.start();
	}

	public void startCustom(String target, int timeoutSec, int probesPerHop,
			float probeInterval) {
		timedOut = false;
		this.timeoutSec = timeoutSec;
		this.probesPerHop = probesPerHop;
		this.probeInterval = probeInterval;
		traceThread = new TracerouteThread(target);
		traceThread.start();
		startTimer();
	}

	/**
	 * Only raises a flag. The worker notices it before each readLine, so a line read that is
	 * blocked delays the stop until the next output line or the end of output.
	 */
	public void stop() {
		if (traceThread != null) {
			traceThread.requestStop();
		}
	}

	public String getResult() {
		return resultText;
	}

	public String getTargetIp() {
		return resolvedIp;
	}

	public ResultMTR parseResult() {
		ResultMTR ret = new ResultMTR();
		if (resultText == null || resultText.trim().equals("")) {
			return ret;
		}
		String[] lines = resultText.split("\n");

		int startIndex = lines[0].indexOf('(');
		int endIndex = lines[0].indexOf(')');
		if (startIndex < 0 || endIndex <= startIndex)
			return ret;
		String target = lines[0].substring(startIndex + 1, endIndex);
		if (timedOut) {
			// timed out
			ret.setStatus(27);
		} else {
			// the last hop reached the target
			if (lines[lines.length - 1].contains(target)) {
				ret.setStatus(0);
				ret.setHopCount(lines.length - 1);
			}
		}

		parseHops(lines, ret);
		return ret;
	}

	/**
	 * Each line after the header becomes a Hop whose index is its line position. The overall
	 * maximum is the largest hop maximum. The average divides the sum of all hop averages by the
	 * number of hops that got at least one reply.
	 */
	private void parseHops(String[] lines, ResultMTR ret) {
		float maxLatency = 0.0F;
		float latencySum = 0.0F;
		List<Hop> hops = new ArrayList<Hop>();
		List<Float> hopLatencies = new ArrayList<Float>();
		int i;
		int hopCount = 0;
		for (i = 1; i < lines.length; i++) {
			Hop hop = new Hop();
			hop.setHopIndex(i);
			String[] fields = lines[i].trim().split(" ");// 将每行进行分割

			String ip = fields[2];
			if (CommonUtils.isIpAddress(ip)) {
				hop.setIp(ip);
			}

			hopLatencies.clear();
			parseLatencies(hopLatencies, hop, fields);

			if (hop.getLoss() != 100)
				hopCount++;
			maxLatency = maxLatency > hop.getMaxLatency() ? maxLatency : hop.getMaxLatency();
			latencySum += hop.getAvgLatency();
			hops.add(hop);
		}
		ret.setMaxLatency(maxLatency);
		if (hopCount != 0)
			ret.setAvgLatency(latencySum / hopCount);
		ret.setHops(hops);
	}

	/**
	 * Every "ms" token marks a reply, and the token before it is parsed as that reply's latency;
	 * an unparsable one is skipped. Loss uses integer math: with 3 probes and 2 replies,
	 * (3-2)*100/3 gives 33.
	 */
	private void parseLatencies(List<Float> hopLatencies, Hop hop,
			String[] fields) {
		float currentLatency;
		// Starts high so that the first parsed reply replaces it.
		float minLatency = 999999;
		float maxLatency = 0;
		float latencySum = 0.0F;
		int i;
		for (i = 1; i < fields.length; i++) {
			if (!"ms".equalsIgnoreCase(fields[i])) {
				continue;
			}
			try {
				currentLatency = Float.parseFloat(fields[i - 1]);
				hopLatencies.add(currentLatency);
				maxLatency = maxLatency > currentLatency ? maxLatency
						: currentLatency;
				minLatency = minLatency < currentLatency ? minLatency
						: currentLatency;
				latencySum += currentLatency;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}

		hop.setLoss((probesPerHop - hopLatencies.size()) * 100
				/ probesPerHop);
		// The latencies are only set when at least one reply parsed.
		if (hopLatencies.size() > 0) {
			// Average, maximum and minimum are truncated to whole milliseconds, so 1.9 becomes 1.
			hop.setAvgLatency((int) (latencySum / hopLatencies.size()));
			hop.setMaxLatency((int) maxLatency);
			hop.setMinLatency((int) minLatency);
		}
	}

	private void startTimer() {
		timeoutHandler.postDelayed(timeoutTask, TIMEOUT_MS);
		LogUtil.logInfo(TAG, "startTimer");
	}

	/**
	 * Called on complete, stop and fail, so a finished run leaves no pending timeout.
	 */
	private void stopTimer() {
		timeoutHandler.removeCallbacks(timeoutTask);
		LogUtil.logInfo(TAG, "stopTimer");
	}

	class TracerouteThread extends Thread {

		String target = null;
		/**
		 * Volatile because stop writes it from another thread while this worker reads it.
		 */
		volatile boolean stopRequested = false;

		public TracerouteThread(String target) {
			super();
			this.target = target;
			this.stopRequested = false;
		}

		public void requestStop() {
			LogUtil.logInfo(TAG, "Thread stop~~~");
			stopRequested = true;
		}

		public boolean isStopRequested() {
			return stopRequested;
		}

		@Override
		public void run() {
			super.run();
			// These fields are shared with the outer job, so each run clears the previous run's
			// text and IP before it begins.
			resultText = "";
			resolvedIp = "";
			messageHandler.sendEmptyMessage(MSG_START);
			String ret = runTraceroute(target);
			// "Traceroute stop" maps to MSG_STOP and the two failure strings map to MSG_FAIL.
			// Anything else, including "", maps to MSG_COMPLETE.
			if (ret.equals("Traceroute stop")) {
				messageHandler.sendEmptyMessage(MSG_STOP);
			} else if (ret.equals("Traceroute Failed")
					|| ret.equals("install traceroute failed")) {
				messageHandler.sendEmptyMessage(MSG_FAIL);
			} else {
				messageHandler.sendEmptyMessage(MSG_COMPLETE);
			}
		}

		/**
		 * Returns "Traceroute stop", "Traceroute Failed" or "install traceroute failed" for those
		 * outcomes, and "" or the UDP retry's result otherwise.
		 */
		public String runTraceroute(String target) {
			String result = "";
			DataOutputStream os = null;
			BufferedReader in = null;

			try {

				if (CommonUtils.isIpAddress(target)) {
					resolvedIp = target;
				} else {
					// A target that is not an IP must parse as a URL. A parse or name-lookup
					// failure throws an IOException, which lands in the catch below.
					URL url = new URL(target);
					targetHost = url.getHost();
					InetAddress address = InetAddress.getByName(targetHost);

					resolvedIp = address.getHostAddress();
				}
				if (resolvedIp == null || resolvedIp.trim().equals("")) {
					return "Traceroute Failed";
				}

				if (!installBinary()) {
					result = "install traceroute failed";
					return result;
				}

				// With the defaults and maxHops 30, this reads "<binaryPath> -m 30 -q 3 -w 5 -z
				// 0.0 -I -n <ip>". -I probes with ICMP and -n skips reverse lookups.
				String command = binaryPath + " -m " + maxHops + " -q "
						+ probesPerHop + " -w " + timeoutSec + " -z "
						+ probeInterval + " -I -n " + resolvedIp;

				LogUtil.logInfo(TAG, command);
				// The command goes to the su shell's stdin followed by exit, so the shell ends
				// after the run and its output stream reaches end of file.
				Process p = Runtime.getRuntime().exec("su");
				os = new DataOutputStream(p.getOutputStream());
				os.writeBytes(command + "\n");
				os.writeBytes("exit\n");
				os.flush();

				in = new BufferedReader(new InputStreamReader(
						p.getInputStream()));

				String outputLine = null;
				while (!stopRequested && (outputLine = in.readLine()) != null) {
					LogUtil.logDebug(TAG, outputLine);
					resultText += outputLine + "\n";
					messageHandler.sendMessage(messageHandler.obtainMessage(
							MSG_OUTPUT_LINE, outputLine));
				}

				messageHandler.sendMessage(messageHandler.obtainMessage(
						MSG_OUTPUT_FULL, resultText));

				// stopped
				if (stopRequested) {
					p.destroy();
					result = "Traceroute stop";
					return result;
				}

				// check result
				int status = p.waitFor();
				if (status == 0) {
					LogUtil.logDebug(TAG, "process statue success");
					// If traceroute failed try it again using -U mode (udp)
					if (resultText == null || resultText.equals("")) {
						LogUtil.logDebug(TAG,
								"process statue faild try -U again!");
						result = runUdpTraceroute(resolvedIp);
					}
				} else {
					LogUtil.logDebug(TAG, "process statue faild");
					result = "Traceroute Failed";
					return result;
				}

			} catch (IOException e) {
				LogUtil.logDebug(TAG, "process statue success");
				LogUtil.logDebug(TAG, "process statue faild try -U again!");
				// If traceroute failed try it again using -U mode (udp)
				if (resultText == null || resultText.equals("")) {
					result = runUdpTraceroute(resolvedIp);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				try {
					os.close();
					in.close();
				} catch (Exception ex) {
				}
			}

			return result;
		}

		/**
		 * Runs the binary directly, without su, with -U instead of -I. It appends to the same
		 * resultText and returns "" on a zero exit status.
		 */
		private String runUdpTraceroute(String resolvedIp) {

			BufferedReader in = null;
			String result = "";
			try {

				String command = binaryPath + " -m " + maxHops + " -q "
						+ probesPerHop + " -w " + timeoutSec + " -z "
						+ probeInterval + " -U -n " + resolvedIp;

				LogUtil.logInfo(TAG, command);
				Process p = Runtime.getRuntime().exec(command);

				in = new BufferedReader(new InputStreamReader(
						p.getInputStream()));

				String outputLine = null;
				while (!stopRequested && (outputLine = in.readLine()) != null) {
					LogUtil.logDebug(TAG, outputLine);
					resultText += outputLine + "\n";
					messageHandler.sendMessage(messageHandler.obtainMessage(
							MSG_OUTPUT_LINE, outputLine));
				}
				messageHandler.sendMessage(messageHandler.obtainMessage(
						MSG_OUTPUT_FULL, resultText));

				// stopped
				if (stopRequested) {
					p.destroy();
					return "Traceroute stop";
				}

				int status = p.waitFor();
				if (status == 0) {
					LogUtil.logDebug(TAG, "process statue success");
				} else {
					LogUtil.logDebug(TAG, "process statue faild");
					return "Traceroute Failed";
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = "Traceroute Failed";
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Copies the asset only when no file exists at binaryPath, but runs chmod 744 on every
		 * call using the first chmod found. Returns false when neither chmod exists or when
		 * copying or chmod throws.
		 */
		private boolean installBinary() {

			try {
				// if the traceroute binary is not already there
				if (!(new File(binaryPath).exists())) {

					// load the traceroute binary from the assets
					InputStream is = context.getAssets().open("traceroute");

					// get size of file and create a matching buffer
					int size = is.available();
					byte[] buffer = new byte[size];

					is.read(buffer);

					// create destination file
					File outFile = new File(binaryPath);

					FileOutputStream fos = new FileOutputStream(outFile);

					// write the binary from buffer to destination file
					fos.write(buffer, 0, size);

					// close streams
					is.close();
					fos.close();
				}

				// Mode 744 lets the owner read, write and execute the file, while others can only
				// read it.
				if (new File("/system/bin/chmod").exists()) {
					Process chmod = Runtime.getRuntime().exec(
							"/system/bin/chmod" + " 744 " + binaryPath);
					chmod.waitFor();
					chmod.destroy();

					LogUtil.logInfo(TAG, "traceroute installed successfully");
					return true;
				} else if (new File("/system/xbin/chmod").exists()) {
					Process chmod = Runtime.getRuntime().exec(
							"/system/xbin/chmod" + " 744 " + binaryPath);
					chmod.waitFor();
					chmod.destroy();

					LogUtil.logInfo(TAG, "traceroute installed successfully");
					return true;
				} else {
					return false;
				}
			} catch (IOException e) {
				String error_message = e.getMessage();
				e.printStackTrace();
				LogUtil.logVerbose(TAG, "local IOException:" + error_message);
			} catch (InterruptedException e) {
				String error_message = e.getMessage();
				e.printStackTrace();
				LogUtil.logVerbose(TAG, "local InterruptedException:" + error_message);
			}
			return false;
		}
	};

	/**
	 * Set only when the target was not already an IP address; otherwise it keeps its previous
	 * value.
	 */
	public String getTargetHost() {
		return targetHost;
	}

	public void setResolvedIp(String resolvedIp) {
		this.resolvedIp = resolvedIp;
	}

	public String getResolvedIp() {
		return resolvedIp;
	}

	public void setTargetHost(String targetHost) {
		this.targetHost = targetHost;
	}
	
}
