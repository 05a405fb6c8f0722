/*
 * Runs a three-stage test over a list of servers by chaining DownloadTestJob, SpeedTestController
 * and PingTestJob. Each stage's listener starts the next stage when it reports results, and the
 * third stage's results go to the caller's MultiProgressListener. All stages share one copy of the
 * server list and one detail list, both created fresh for each run. Stage progress is rescaled
 * into one overall count: 0 to 45, then 45 to 90, then 90 to 100. The finished flag blocks a
 * second start while a run is active, and it makes stage callbacks that arrive after a stop or
 * error be ignored.
 */
package cnc.cad.netmaster.job;

import android.content.Context;
import android.widget.Toast;

import cnc.cad.netmaster.callback.MultiProgressListener;
import cnc.cad.netmaster.callback.ProgressListener;
import cnc.cad.netmaster.callback.SpeedResultListener;
import cnc.cad.netmaster.callback.SpeedTestListener;
import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.data.SpeedTestResult.Detail;
import cnc.cad.netmaster.helper.SpeedTestHelper;
import cnc.cad.netmaster.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestJob {

	private static final String TAG = "SpeedTestJob";
	/**
	 * May be null; every use is guarded, so the job can run without reporting.
	 */
	private MultiProgressListener callback;
	private Context context;
	private DownloadTestJob downloadJob;
	/**
	 * True while idle. start clears it, and halt or the third stage's results set it again. Every
	 * stage listener checks it before acting.
	 */
	private boolean finished;

	public static final int STAGE_FIRST = 1;
	public static final int STAGE_SECOND = 2;
	public static final int STAGE_THIRD = 3;
	private final int timeoutSeconds = 10 * 60 * 60;

	private List<ServerInfo> serverList;

	private SpeedTestHelper helper;
	private SpeedTestController uploadJob;
	private PingTestJob pingJob;
	/**
	 * Rebuilt by each start and handed to every stage. Stages one and two pass this list on rather
	 * than the results they receive.
	 */
	private List<Detail> details;

	public SpeedTestJob(Context context, MultiProgressListener callback) {
		super();
		this.finished = true;
		this.context = context;
		this.callback = callback;
		// Field initializers run before this body, so firstStageListener is already assigned here.
		// The download job is built once and reused by every run.
		this.downloadJob = new DownloadTestJob(this.context, firstStageListener);
		this.helper = SpeedTestHelper.getInstance();
	}

	/**
	 * Returns false without starting when the list is null or empty, or when a run is still
	 * active. Otherwise it starts stage one and returns true.
	 */
	public boolean start(List<ServerInfo> servers) {

		if (servers == null || servers.size() == 0) {
			LogUtil.logVerbose(TAG, "runJob Err!: ServerInfo is null!");
			Toast.makeText(context, "请选择监测点列表", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (this.finished) {
			this.finished = false;
			if (callback != null) {
				callback.onStart();
			}
			LogUtil.logInfo(TAG, "runJob ... ...");

			resetDetails();
			// Copies the caller's list, so later changes to it do not reach the running stages.
			serverList = new ArrayList<ServerInfo>();
			if (servers != null) {
				serverList.addAll(servers);
			}
			this.downloadJob.start(serverList, details);
			return true;
		} else {
			return false;
		}
	}

	private void resetDetails() {
		details = new ArrayList<Detail>();
	}

	/**
	 * onCancel fires only when a run was actually stopped; calling this while idle does nothing.
	 */
	public void stop() {
		if (halt() && callback != null)
			callback.onCancel();
	}

	/** Stops the stages of a running test; false when none was running. */
	private boolean halt() {
		// Setting finished first makes any stage callback that arrives during or after the stops
		// below return early.
		if (!this.finished) {
			this.finished = true;
			if (this.downloadJob != null) {
				this.downloadJob.stop();
			}
			if (this.uploadJob != null) {
				this.uploadJob.reset();
			}
			if (this.pingJob != null) {
				this.pingJob.reset();
			}
			return true;
		}
		return false;
	}

	public boolean isFinished() {
		return finished;
	}

	ProgressListener firstStageListener = new ProgressListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onProgress(int stageProgress, double speed) {
			if (!SpeedTestJob.this.finished) {
				// Stage one maps onto 0 to 45 of the overall count, e.g. stageProgress 100 gives
				// 45.
				int percent = (int) (stageProgress * 0.45);
				if (callback != null) {
					callback.onCount(percent);
					callback.onProgress(STAGE_FIRST, speed);
				}
			}
		}

		@Override
		public void onResults(List<Detail> results) {
			if (!SpeedTestJob.this.finished) {
				// Created lazily on the first stage-one result and reused by later runs.
				if (uploadJob == null) {
					uploadJob = new SpeedTestController(
							SpeedTestJob.this.context, secondStageListener);
				}
				uploadJob.startTest(serverList, details);
			}

		}

		@Override
		public void onError(String message) {
			LogUtil.logVerbose(TAG, "test fialed " + message);
			// A failed stage halts the others and is reported as an error only, not as a cancel.
			halt();
			if (callback != null)
				callback.onError(message);
		}

		@Override
		public void onFinish() {

		}

	};
	SpeedResultListener secondStageListener = new SpeedResultListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onProgress(int stageProgress, double speed) {
			if (!SpeedTestJob.this.finished) {
				// Stage two adds 45, so stageProgress 100 gives 90.
				int percent = (int) (stageProgress * 0.45F) + 45;
				if (callback != null) {
					callback.onCount(percent);
					callback.onProgress(STAGE_SECOND, speed);
				}
			}
		}

		@Override
		public void onResults(List<Detail> results) {
			if (!SpeedTestJob.this.finished) {
				// Created lazily like uploadJob and reused by later runs.
				if (pingJob == null) {
					pingJob = new PingTestJob(context, thirdStageListener);
				}
				pingJob.runJob(serverList, details);
			}
		}

		@Override
		public void onError(String message) {
			LogUtil.logVerbose(TAG, "test fialed " + message);
			halt();
			if (callback != null)
				callback.onError(message);
		}

		@Override
		public void onFinish() {

		}

	};

	SpeedTestListener thirdStageListener = new SpeedTestListener() {

		@Override
		public void onStart() {

		}

		@Override
		public void onProgress(int stageProgress, double speed) {
			if (!SpeedTestJob.this.finished) {
				// Stage three covers 90 to 100, e.g. stageProgress 50 gives 95.
				int percent = 90 + (int) ((stageProgress * 0.10f));
				if (callback != null) {
					callback.onCount(percent);
					callback.onProgress(STAGE_THIRD, speed);
				}
			}
		}

		@Override
		public void onResults(List<Detail> results) {
			if (!SpeedTestJob.this.finished) {
				// Marks the run finished before reporting, so later stage callbacks are ignored
				// and a start made from inside onResults is accepted.
				SpeedTestJob.this.finished = true;
				if (callback != null)
					callback.onResults(results);
			}
		}

		@Override
		public void onError(String message) {
			LogUtil.logVerbose(TAG, "test fialed " + message);
			halt();
			if (callback != null)
				callback.onError(message);
		}

		@Override
		public void onFinish() {

		}

	};
}
