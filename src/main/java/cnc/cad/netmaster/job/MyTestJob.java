/*
 * Runs a user-chosen series of network tests one after another and hands a single MytestResult to
 * a MyTestListener. start() turns the config flags into a queue of test type numbers and posts the
 * first one to a main-thread Handler, which launches the matching job or thread. Each completion
 * path (baseListener, pollListener, or a thread's own run) stores its part in the shared result
 * and posts nextType(), and that post is what moves the chain forward. An empty queue yields
 * MSG_FINISHED, which stamps device info and elapsed time and calls onComplete. The finished flag,
 * set by stop() and by the end messages, makes the handler drop any later message.
 */
package cnc.cad.netmaster.job;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cnc.cad.netmaster.GlobalApp;
import cnc.cad.netmaster.callback.LifecycleListener;
import cnc.cad.netmaster.callback.MyTestListener;
import cnc.cad.netmaster.callback.ResultPollListener;
import cnc.cad.netmaster.config.DnsLookupThread;
import cnc.cad.netmaster.data.ApiResult;
import cnc.cad.netmaster.data.MytestConfig;
import cnc.cad.netmaster.data.MytestResult;
import cnc.cad.netmaster.data.ResultCDN;
import cnc.cad.netmaster.data.ResultDNS;
import cnc.cad.netmaster.data.ResultMTR;
import cnc.cad.netmaster.data.ResultPOLL;
import cnc.cad.netmaster.request.NetApi;
import cnc.cad.netmaster.utils.LogUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class MyTestJob {
	private static final String TAG = "MyTestJob";
	/**
	 * The end codes are negative so they can never collide with the test types 1 to 5 that
	 * prepareQueue puts in the queue, which share msg.what with them.
	 */
	private static final int MSG_FINISHED = -1;
	private static final int MSG_ERROR = -2;
	private static final int MSG_START = 0;

	private String errorMessage = "";
	/**
	 * Starts true so the handler drops messages until start() clears it; stop() and the MSG_ERROR
	 * and MSG_FINISHED cases set it again.
	 */
	private boolean finished = true;

	private Context context;
	private MyTestListener listener;
	
	/**
	 * Set from msg.what on each dispatch; baseListener serves both the DNS job (1) and the MTR job
	 * (4) and reads this to know which result to build.
	 */
	private int currentType;
	/**
	 * Pending test types in run order; nextType() removes the head, and stop() empties it.
	 */
	private Queue<Integer> queue;
	private MytestConfig config;
	/**
	 * Filled step by step from the main thread and from worker threads; start() replaces it with a
	 * fresh instance on each run.
	 */
	private MytestResult result;

	/** 异步处理，MTR,解析DNS等网络测速和解析任务 */
	private DigTestJob digJob;
	private TracerouteJob tracerouteJob; 
	private PollTestJob pollJob;
	private long startTime;

	Looper mainLooper = Looper.getMainLooper();
	/**
	 * Bound to the main looper, so step launches and every MyTestListener call happen on the main
	 * thread even when the next type is posted from a worker thread.
	 */
	Handler handler = new Handler(mainLooper) {
		@Override
		public void handleMessage(Message msg) {
			// Messages posted by jobs that end after stop() or after completion stop here without
			// effect.
			if (finished) {
				return;
			}

			super.handleMessage(msg);

			currentType = msg.what;
			switch (msg.what) {
			case MSG_START:
				if (listener != null) {
					listener.onStart();
					// Set only when a listener exists, matching the MSG_FINISHED case, which reads
					// it under the same condition.
					startTime = System.currentTimeMillis();
				}
				break;

			case 1:
				if(listener!=null)
					listener.onProgress(currentType);
				
				// The dig job reports through baseListener, whose onFinish parses its output while
				// currentType is 1.
				digJob = new DigTestJob(context, baseListener);
				digJob.start(config.url, null);
				break;

			case 2:
				// No onProgress is sent for this step; the thread posts the next type itself once
				// the ping returns.
				DnsPingThread dnsPingThread = new DnsPingThread();
				dnsPingThread.start();
				break;

			case 3:
				if(listener!=null)
					listener.onProgress(currentType);
				
				// Results come back through pollListener, not baseListener.
				pollJob = new PollTestJob(pollListener);
				pollJob.start(config);
				break;

			case 4:
				if(listener!=null)
					listener.onProgress(currentType);
				
				tracerouteJob = new TracerouteJob(context, baseListener);
				// Traces to the IP from the DNS step only when that step's status is 0, which
				// needs both an answer IP and a CNAME; an answer with no CNAME gets status 11, so
				// the trace falls back to config.url.
				ResultDNS dnsResult=result.getDnsResult();
				if( dnsResult !=null 
						&& dnsResult.getStatus()==0 )
					tracerouteJob.startCustom(dnsResult.getAnswer(),config.mtrTimeOut,config.mtrPkgCount,config.mtrPeriod);
				else
					tracerouteJob.startCustom(config.url,config.mtrTimeOut,config.mtrPkgCount,config.mtrPeriod);
				
				break;

			case 5:
				if(listener!=null)
					listener.onProgress(currentType);
				
				// Like case 2, the thread stores its result and posts the next type itself.
				CdnTestThread cdnTestThread = new CdnTestThread();
				cdnTestThread.start();
				break;

			case MSG_ERROR:
				finished = true;
				if (listener != null) {
					listener.onError(errorMessage);
				}
				break;

			case MSG_FINISHED:
				finished = true;
				if (listener != null) {
					result.collectDeviceInfo();
					// The cast applies before the division, so milliseconds are truncated to whole
					// seconds: 12345 ms gives 12.
					result.setTakeTime((int)(System.currentTimeMillis() - startTime)/1000);
					listener.onComplete(result);
				}
				break;
			}

		}
	};

	/**
	 * Runs as type 2, right after the DNS step, and reads the DNS server IP stored there. Packet
	 * loss and RTT go into the DNS server's loss and delay. The queue advances even when there is
	 * no DNS server IP.
	 */
	class DnsPingThread extends Thread {
		@Override
		public void run() {
			ResultDNS dns = result.getDnsResult();
			if (dns != null && dns.getDnsServerIp() != null) {
				PingTestJob pingTest = new PingTestJob();
				pingTest.runTest(dns.getDnsServerIp(), 20000, true);

				dns.setDnsServerLoss(pingTest.getPacketLoss());
				dns.setDnsServerDelay((int) pingTest.getRtt());
			}

			handler.sendEmptyMessage(nextType());
		}
	}

	/**
	 * Posts no message, so later tests go on while this fills the DNS server's location with
	 * province and ISP text.
	 */
	class LocationLookupThread extends Thread {
		@Override
		public void run() {
			if (result != null && result.getDnsResult() != null) {
				ResultDNS dns = result.getDnsResult();
				NetApi api = new NetApi();
				ApiResult apiResult = api.getIpCoolInfo(dns.getDnsServerIp());
				if (apiResult != null && apiResult.data != null 
						&& apiResult.code == 1) {
					// String concatenation turns a missing provinceCn or ispCn into the text
					// "null", and the two parts are joined with no separator. Since nothing waits
					// for this thread, the location can still be unset when onComplete hands out
					// the result.
					dns.setDnsServerLocation((String) ((Map) apiResult.data)
							.get("provinceCn")
							+ ((String) ((Map) apiResult.data).get("ispCn")));
				}
			}
		}
	}

	/**
	 * Pings config.cdnHost and records a CDN result even when the host is empty or the ping fails,
	 * then advances the queue.
	 */
	class CdnTestThread extends Thread {
		@Override
		public void run() {
			String host = config.cdnHost;
			// This local shadows the outer result field, hence the MyTestJob.this qualifier below.
			ResultCDN result = new ResultCDN();
			if (host != null && !host.equals("")) {
				PingTestJob pingTest = new PingTestJob();
				// Status 0 and the timings are set only when the ping succeeds; otherwise the
				// ResultCDN keeps its default fields.
				if (pingTest.runTest(host, 20 * 1000, false)) {
					result.setStatus(0);

					// The RTT, truncated to int, is stored as missCount and the packet loss as
					// hitCount.
					result.setMissCount((int) pingTest.getRtt());
					result.setHitCount(pingTest.getPacketLoss());
				}
			}
			MyTestJob.this.result.setCdnResult(result);
			handler.sendEmptyMessage(nextType());
		}
	}

	private ResultPollListener pollListener = new ResultPollListener() {
		@Override
		public void onFinish() {
		}

		@Override
		public void onStart() {
		}

		// A poll failure still records a result, with the poll job's failure status 26, and moves
		// on, so later tests run.
		@Override
		public void onError(String message) {
			ResultPOLL result=new ResultPOLL();
			result.setStatus(26);
			MyTestJob.this.result.setPollResult(result);
			
			LogUtil.logVerbose(TAG,"test failed type:"+currentType
					+"error msg:"+message);
			handler.sendEmptyMessage(nextType());
		}

		@Override
		public void onPollResult(ResultPOLL data) {
			ResultDNS dns=MyTestJob.this.result.getDnsResult();
			if( dns !=null 
					&& dns.getStatus()==0 
					&& data.getStatus()==0 ){
				// When both the DNS step and the poll succeeded, the poll item's destination IP is
				// replaced by the DNS answer; a status-0 ResultPOLL from PollTestJob always holds
				// exactly one item, so index 0 exists.
				data.getPoolItems().get(0).setDestIp(dns.getAnswer());
			}
			
			MyTestJob.this.result.setPollResult(data);
			handler.sendEmptyMessage(nextType());
		}


	};

	/**
	 * Shared by DigTestJob and TracerouteJob; each callback except onWarning posts nextType(), so
	 * a failing job does not stall the chain, and only onCancel after stop() posts nothing.
	 */
	private LifecycleListener baseListener = new LifecycleListener() {
		@Override
		public void onFinish() {

			if( 1 == currentType ){
				ResultDNS result = new ResultDNS();
				result.setStatus(0);
				// Read from GlobalApp when the output is parsed; if it is still null,
				// DnsPingThread skips its ping.
				result.setDnsServerIp(GlobalApp.getInstance().getDnsServer());

				String answer;
				List<String> ips = DigTestJob.parseAnswerIps( digJob.getOutput() );
				if (ips == null || ips.isEmpty() ){
					 answer = "--";
					 result.setStatus(31);
				}else{
					 answer = ips.get(0);
				}
				result.setAnswer(answer);
				
				String cname=DigTestJob.parseCname(digJob.getOutput());
				// The CNAME check runs second, so with neither an IP nor a CNAME the status ends
				// as 11, not 31.
				if( cname == null || cname.equals("") ){
					cname="--";
					result.setStatus(11);
				}
				result.setCname(cname);
				result.setResponseTime(DigTestJob.parseQueryTime(digJob.getOutput()) );
				
				result.setDomain(digJob.getTargetHost());
				MyTestJob.this.result.setDnsResult(result);

				// Started without waiting; the next step is posted right away.
				LocationLookupThread thread = new LocationLookupThread();
				thread.start();
				
			} else if (4 == currentType ){
				// parseResult may return null, which is stored as is.
				ResultMTR result = tracerouteJob.parseResult();
				if (result != null) {
					result.setDomain(tracerouteJob.getTargetHost());
					result.setTargetIp(tracerouteJob.getTargetIp());
					result.setTaskId("-1");
				}
				MyTestJob.this.result.setMtrResult(result);
			}
			handler.sendEmptyMessage(nextType());
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onError(String message) {
			LogUtil.logVerbose(TAG, "test failed continue type:" + currentType );
			
			// Only the DNS and MTR steps get a failure record here, with status 31 and 30.
			if( 1 == currentType ){
				ResultDNS result=new ResultDNS();
				result.setStatus(31);
				MyTestJob.this.result.setDnsResult( result );
			}else if( 4 == currentType ){
				ResultMTR result=new ResultMTR();
				result.setStatus(30);
				MyTestJob.this.result.setMtrResult( result );
			}
			handler.sendEmptyMessage(nextType());
		}

		@Override
		public void onWarning(String message) {

		}

		@Override
		public void onCancel() {
			LogUtil.logVerbose(TAG, "test cancel continue type:" + currentType );
			// After stop() finished is true and nothing is posted; otherwise a cancelled job moves
			// on to the next type.
			if (!finished) {
				handler.sendEmptyMessage(nextType());
			}
		}
	};

	public MyTestJob(Context context, MyTestListener listener) {
		this.listener = listener;
		this.context = context;

		// The DNS server becomes the DNS result's DNS server IP in the type 1 step.
		String dnsServer = GlobalApp.getInstance().getDnsServer();
		if (dnsServer == null || dnsServer.equals("")) {
			DnsLookupThread thread = new DnsLookupThread();
			thread.start();
		}
	}

	public void start(MytestConfig cfg) {
		// Posted before the first type, so the listener's onStart comes before any test; with no
		// test flag set, nextType gives MSG_FINISHED at once and onComplete follows onStart.
		handler.sendEmptyMessage(MSG_START);

		digJob = null;
		tracerouteJob =null;
		pollJob =null;
		finished = false;
		config = cfg;

		result = new MytestResult();
		result.setConfig(config);
		result.setTaskId(config.taskId);
		result.setSiteName(config.siteName);
		prepareQueue();
		handler.sendEmptyMessage(nextType());
	}

	/** Test types: 1 DNS lookup, 2 ping of the resolved host, 3 poll, 4 MTR, 5 CDN. */
	private void prepareQueue() {
		queue = new LinkedList<Integer>();
		// The DNS flag adds two steps, so the DNS server ping always runs right after the lookup:
		// with isTestDns and isTestMtr set the queue is 1, 2, 4.
		if (1 == config.isTestDns) {
			queue.add(1);
			queue.add(2);
		}
		if (1 == config.isTestPoll) {
			queue.add(3);
		}
		if (1 == config.isTestMtr) {
			queue.add(4);
		}
		if (1 == config.isTestCdn) {
			queue.add(5);
		}
	}

	private int nextType() {
		// peek guards the empty case, where poll would return null and unboxing to int would fail;
		// an empty queue maps to MSG_FINISHED.
		return queue.peek() != null ? queue.poll() : MyTestJob.MSG_FINISHED;
	}

	public void stop() {
		finished = true; 
		// Emptying the queue makes any callback still in flight post MSG_FINISHED, which the
		// handler drops because finished is already true, so the listener hears nothing more.
		queue.clear();
		if (digJob != null) {
			digJob.stop();
		}
		
		if (tracerouteJob != null) {
			tracerouteJob.stop();
		}
		
		if (pollJob != null) {
			pollJob.cancel();
		}
	}
}
