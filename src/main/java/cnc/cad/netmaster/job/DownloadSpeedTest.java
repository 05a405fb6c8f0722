/*
 * Measures download throughput by splitting a file of known size into two byte ranges, which
 * FileDownloadThread workers fetch at the same time while this thread polls them every 200 ms.
 * addBytes and markActivity are synchronized on this object, so concurrent reports of bytes and
 * outcomes update shared counters without racing. Each poll turns the byte total into a KB/s
 * average and a percentage for the callback. When every worker is finished, after cancel, or on an
 * exception, the finally block reports progress 100 and then onFinished with the success flag and
 * the elapsed milliseconds.
 */
package cnc.cad.netmaster.job;

import cnc.cad.netmaster.utils.LogUtil;

import java.net.URL;

public class DownloadSpeedTest extends Thread {


	// an interface to callback to on progress
	public interface ProgressCallback {
		void onProgress(int percentage, double kbPerSecond);

		void onFinished(boolean successful, long elapsedTime);
	}

	private double maxSpeed;

	private boolean finished;
	private String url;
	private ProgressCallback callback;

	private boolean cancelled;

	private long fileSize = 0L;
	private long startTime = 0L;
	private long lastActivity = 0L;
	private long elapsedTime = 0L;
	private boolean success;
	private int downloadedBytes;
	private int rangeSize;

	/**
	 * Sets the flag that run's polling loop checks on its next 200 ms pass, clears success, and
	 * interrupts every live range thread; the speed is recomputed only once run has created the
	 * thread array.
	 */
	public void cancel() {
		cancelled = true;
		this.success = false;
		if (rangeThreads!=null) {
			for (int i = 0; i < rangeThreads.length; i++) {
				if (rangeThreads[i] != null && rangeThreads[i].isAlive()) {
					rangeThreads[i].interrupt();
				}
			}
			calculateSpeed();

		}
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * One failed report clears success for the whole test, and nothing sets it back; lastActivity
	 * becomes the end time that calculateSpeed uses once finished is set.
	 */
	public void markActivity(boolean success) {
		synchronized (this) {
			if (!success) {
				this.success = false;
			}

			lastActivity = System.currentTimeMillis();
		}
	}

	public double getBytesDownloaded() {

		return downloadedBytes;
	}

	public synchronized double addBytes(int bytes) {
		downloadedBytes += bytes;
		return downloadedBytes;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public DownloadSpeedTest(ProgressCallback callback, long fileSize,
			String url) {
		super();
		this.success = true;
		this.fileSize = fileSize;
		this.url = url;
		this.callback = callback;
	}

	private static final String TAG = DownloadSpeedTest.class.getSimpleName();

	@Override
	public void run() {
		LogUtil.logInfo(TAG, "download from " + this.url + " size:" + fileSize);
		URL urlObject;
		rangeThreads = new FileDownloadThread[THREAD_COUNT];
		try {
			urlObject = new URL(url);
			// Each thread gets rangeSize bytes with inclusive bounds: for a fileSize of 1,000,000
			// and two threads the ranges are 0–499,999 and 500,000–999,999.
			rangeSize = (int) (fileSize / THREAD_COUNT);
			for (int i = 0; i < THREAD_COUNT; i++) {
				FileDownloadThread currRangeThread = new FileDownloadThread(this, urlObject,
						rangeSize * i, (i + 1) * rangeSize - 1); // 当前线程负责下载的文件大小   

				currRangeThread.setName("Thread" + i);
				currRangeThread.start();
				rangeThreads[i] = currRangeThread; // 保存子线程的引用   
			}
			
			startTime = System.currentTimeMillis();
			while (true) {
				sleep(200);
				boolean anyRunning = false;
				for (int i=0; i< rangeThreads.length; i++) {
					if (!rangeThreads[i].isFinished()) {
						anyRunning = true;
					}
				}
				if(!anyRunning){
					finished = true;
				}
				// stop downloadspeed test process
				if (finished || cancelled) {
					break;
				}
				double kbps = calculateSpeed();
				if (kbps > maxSpeed) {
					maxSpeed = kbps;
				}
				// Percentage of the expected size, truncated toward zero: 256,000 of 1,024,000
				// bytes gives 25.
				int progress = Double
						.valueOf((downloadedBytes*1.0 / fileSize) * 100).intValue();
				callback.onProgress(progress, kbps);

			}
		} catch (Exception e) {
			e .printStackTrace();
		} finally {
			// Runs on normal finish, cancel or exception, so the callback always gets a last
			// progress of 100 followed by onFinished; maxSpeed ends up holding this final average.
			maxSpeed = calculateSpeed();
			callback.onProgress(100, maxSpeed);
			callback.onFinished(success, elapsedTime);
			finished = true;
		}

	}

	FileDownloadThread[] rangeThreads;
	final private int THREAD_COUNT = 2;


	/**
	 * 
	 * @return average speed in KB per second
	 */
	private double calculateSpeed() {
		long end = System.currentTimeMillis();
		// Once finished, the last worker activity becomes the end time, so the polling delay after
		// the last byte isn't counted. Example: 512,000 bytes over 4,000 ms gives 500 KB / 4 s =
		// 125 KB/s.
		if (finished && lastActivity > 0) {
			end = lastActivity;
		}
		double downloadedKb = downloadedBytes / 1024.0;
		double elapsedSeconds = (end - this.startTime) / 1000.0;
		elapsedTime = (end - this.startTime);
		double avg = 0.0;
		if (elapsedSeconds > 0.0) { // avoid division by zero
			avg = downloadedKb / elapsedSeconds;
		}
		this.maxSpeed = avg;
		LogUtil.logDebug(TAG, String.format("avg download speed: %.2f size:%.2f time:%f",
				avg, downloadedKb, elapsedSeconds));
		return avg;
	}

}
