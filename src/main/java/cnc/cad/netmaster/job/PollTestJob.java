/*
 * Times one URL for the poll step and returns a ResultPOLL to a ResultPollListener. start() keeps
 * the config and runs PollTask, whose doInBackground calls probeUrl. Each attempt builds a fresh
 * PoolItem and runs the DNS, connect, first-byte and ping helpers in that order, each writing into
 * the item, and the failures the helpers catch are appended to errorMessage. onPostExecute then
 * wraps the item in a status-0 ResultPOLL or, when the run was cancelled, calls onError. The
 * cancelled flag is shared between cancel() and the worker thread, and every helper returns early
 * once it is set.
 */
package cnc.cad.netmaster.job;

import android.net.TrafficStats;
import android.os.AsyncTask;

import cnc.cad.netmaster.callback.ResultPollListener;
import cnc.cad.netmaster.data.MytestConfig;
import cnc.cad.netmaster.data.ResultPOLL;
import cnc.cad.netmaster.utils.CommonUtils;
import cnc.cad.netmaster.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Probes one URL on an AsyncTask: DNS lookup, TCP connect on port 80, ranged GET and ping. It
 * retries until a 2xx response or until httpCount attempts are used. The listener gets one item,
 * or onError when cancelled.
 */
public class PollTestJob {
	private static final String TAG = "POLLTestJob";
	private PollTask task;
	private MytestConfig config;
	private ResultPOLL result;
	private String errorMessage = "";
	/**
	 * Default of 5000 ms for the connect and read timeouts; doInBackground replaces it from
	 * config.httpTimeOut.
	 */
	private int timeoutMs = 5 * 1000;
	/**
	 * Last byte index requested in the Range header, config.httpMaxSize KiB times 1024; also the
	 * cut-off for the read loop.
	 */
	private int rangeBytes;
	/**
	 * Starts true, so the helpers do nothing until PollTask clears it; onPostExecute sets it true
	 * again when the run ends.
	 */
	private boolean cancelled = true;

	private ResultPollListener listener;

	public PollTestJob(ResultPollListener listener) {
		this.listener = listener;
	}

	public void setTimeout(int timeout) {
		// Values under a second are ignored: an httpTimeOut of 0 gives 0 ms here, and the previous
		// timeout stays.
		if (timeout >= 1000) {
			this.timeoutMs = timeout;
		}
	}

	public void start(MytestConfig cfg) {
		this.config = cfg;
		task = new PollTask();
		task.execute();
	}

	public void cancel() {
		LogUtil.logInfo(TAG, "canceled!");
		cancelled = true;
		errorMessage = "canceled!";
	}

	private void runConnectTask(ResultPOLL.PoolItem item) {
		if (cancelled) {
			return;
		}

		String ip = item.getIp();
		Socket socket = null;
		try {
			// ip holds the address that runDnsTask stored, so the timing excludes name
			// resolution. The connect time is in ms.
			InetSocketAddress addr = new InetSocketAddress(ip, 80);
			socket = new Socket();

			long startTime = System.currentTimeMillis();
			socket.connect(addr, timeoutMs);
			int connectTime = (int) (System.currentTimeMillis() - startTime);
			item.setConnectTime(connectTime);

			LogUtil.logInfo(TAG, "ConnectTime: " + connectTime + " ms");
		} catch (Exception e) {
			errorMessage += " runConnectionTask error :" + e.getMessage();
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

	private void runDnsTask(URL url, ResultPOLL.PoolItem item) {
		if (cancelled) {
			return;
		}

		String ip = null;
		int time;
		long startTime;
		startTime = System.currentTimeMillis();

		try {
			InetAddress address = InetAddress.getByName(url.getHost());
			// InetAddress.toString() gives "hostname/address", so the part after the slash is the
			// literal IP.
			ip = address.toString().split("/")[1];
		} catch (UnknownHostException e) {
			errorMessage += " nslookup:" + e.getMessage();
			e.printStackTrace();
			// On failure the item keeps no IP and no DNS time.
			return;
		}

		time = (int) (System.currentTimeMillis() - startTime);
		// A cached lookup can take under 1 ms; it is reported as 1 so a success never shows 0.
		if( time <= 0 )
			time = 1;
		item.setIp(ip);
		item.setDestIp(ip);
		item.setDnsTime(time);
		
		LogUtil.logInfo(TAG, "SourceIP:" + ip);
		LogUtil.logInfo(TAG, "DNSTime:" + String.valueOf(time) + "ms");
	}

	public void runFirstByteTask(URL url, ResultPOLL.PoolItem item) {
		if (cancelled) {
			return;
		}
		
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			if (url.getProtocol().toLowerCase().equals("https")) {
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				// Strict hostname checking is applied to HTTPS only; plain HTTP uses the default
				// connection.
				https.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
			// HTTP ranges are inclusive: an httpMaxSize of 100 gives bytes=0-102400, i.e. 102401
			// bytes.
			conn.setRequestProperty("Range", "bytes=0-" + rangeBytes);
			conn.connect();
		} catch (IOException e) {
			errorMessage += " runFirstByteTask error:" + e.getMessage();
			e.printStackTrace();
			return;
		}

		int firstByteTime = 0;
		int downloadTime = 0;
		long start = System.currentTimeMillis();
		// fileSize comes from the UID receive counter, not from the bytes read, so it also counts
		// any other traffic this app receives meanwhile.
		long startBytes = TrafficStats.getUidRxBytes(android.os.Process
				.myUid());
		int downloadFileSize = 0;
		try {
			is = conn.getInputStream();
			// One byte is read first to time the first byte, and an empty body leaves the timing
			// fields unset. For codes of 400 and up, getInputStream throws, so responseCode stays
			// unset and probeUrl treats the attempt as failed.
			if (is.read() != -1) {
				long firstByteAt = System.currentTimeMillis();
				firstByteTime = (int) (firstByteAt - start);
				// The download clock restarts at the first byte, so downloadTime excludes the
				// first-byte wait, which is stored separately.
				start = firstByteAt;
				byte[] buffer = new byte[4096];
				int len = 0, size = 0;
				// one more chunk is read after the size passes the range
				while ((len = is.read(buffer)) != -1) {
					if (size > rangeBytes) {
						break;
					}
					size = size + len;
				}
				long stop = System.currentTimeMillis();
				long stopBytes = TrafficStats.getUidRxBytes(android.os.Process
						.myUid());
				downloadFileSize = (int) (stopBytes - startBytes);
				downloadTime = (int) (stop - start);

				item.setDownloadTime(downloadTime);
				item.setResponseTime(firstByteTime);
				item.setFileSize(downloadFileSize);
				// Bytes divided by milliseconds times 1.024 equals KiB per second: 102400 bytes
				// over 1000 ms in total gives 100. When both times are 0, the double division
				// yields Infinity or NaN rather than throwing.
				item.setRate(downloadFileSize / ((downloadTime + firstByteTime) * 1.024));
				item.setResponseCode(conn.getResponseCode());
				item.setHeader(CommonUtils.encodeBase64(conn.getHeaderFields()
						.toString()));

				LogUtil.logInfo(TAG, "FirstByteTime:" + firstByteTime
						+ " mDownloadFileSize：" + downloadFileSize + " status："
						+ conn.getResponseCode());
			}
		} catch (IOException e) {
			errorMessage += " runFirstByteTask error:" + e.getMessage();
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void runPingTask(URL url, ResultPOLL.PoolItem item) {
		if (cancelled) {
			return;
		}

		PingTestJob pingTest = new PingTestJob();
		pingTest.testHost(url.toString());

		// Packet loss and the RTT, truncated to int, go into the item.
		item.setLoss(pingTest.getPacketLoss());
		item.setDelay((int) pingTest.getRtt());
	}

	public boolean isCancelled(){
		return this.cancelled;
	}
	
	class PollTask extends
			AsyncTask<Void, Void, List<ResultPOLL.PoolItem>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared on the calling thread before doInBackground starts, so a cancel() made
			// before start() is undone.
			cancelled = false;
			
			if (listener != null) {
				listener.onStart();
			}
		}

		@Override
		protected void onPostExecute(List<ResultPOLL.PoolItem> poolItems) {
			super.onPostExecute(poolItems);
			cancelled = true;
			
			if (listener != null) {
				if ( null != poolItems ) {
					result = new ResultPOLL();
					result.setStatus(0);
					result.setPoolItems(poolItems);
					listener.onPollResult(result);
				} else {
					// Reached only when probeUrl returned null, which it does only when cancelled.
					listener.onError(errorMessage);
				}
			}
		}

		@Override
		protected List<ResultPOLL.PoolItem> doInBackground(Void... voids) {
			cancelled = false;
			
			List<ResultPOLL.PoolItem> result = new ArrayList<ResultPOLL.PoolItem>();
			// For example, an httpMaxSize of 100 gives 102400.
			rangeBytes = config.httpMaxSize * 1024;
			setTimeout(config.httpTimeOut * 1000);
			ResultPOLL.PoolItem item = probeUrl(config.url);
			if (item != null) {
				item.setId("-1");
				item.setSiteName(config.siteName);
				result.add(item); 
			}else{
				result=null;
			}

			return result;
		}

		private ResultPOLL.PoolItem probeUrl(String urlString) {
			ResultPOLL.PoolItem item = null;
			URL url;
			try {
				url = new URL(urlString);
			} catch (MalformedURLException e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
				// A malformed URL gives an item with status 21 and no network work; it is not
				// null, so the listener still gets onPollResult with that item.
				item=new ResultPOLL.PoolItem();
				item.setStatus(21);
				return item;
			}

			int i = 0;
			while (true) {
				// The limit is checked before each attempt, so the item kept is the one from the
				// last failed attempt: an httpCount of 3 with no 2xx reply runs three attempts.
				if (i >= config.httpCount && item != null) {
					// All attempts failed (at least one is made); the last attempt's item is returned
					// with status 26.
					item.setStatus(26);
					break;
				}
				// A fresh item per attempt keeps one attempt's timings from leaking into the next.
				item = new ResultPOLL.PoolItem();
				item.setUrl(urlString);
				item.setDomain(url.getHost());

				runDnsTask(url, item);
				runConnectTask(item);
				runFirstByteTask(url, item);
				runPingTask(url, item);

				// Sum of the connect, DNS, download and first-byte times in ms, plus redirectTime.
				int sum = item.getConnectTime() + item.getDnsTime()
						+ item.getDownloadTime() + item.getRedirectTime()
						+ item.getResponseTime();
				item.setAllTime(sum);

				// A cancel during the attempt discards it; doInBackground then returns null and
				// onError follows.
				if (cancelled) {
					item = null;
					break;
				}
				
				// A 206 Partial Content reply to the Range request counts as success.
				if (item.getResponseCode() >= 200 && item.getResponseCode() < 300) {
					item.setStatus(0);
					break;
				}
				i++;
			}

			return item;
		}
	}

}
