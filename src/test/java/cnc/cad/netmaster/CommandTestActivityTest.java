/*
 * Tests the command screen end to end: each tool button runs ping, dig or traceroute against this
 * machine, and the screen shows the tool's raw output. Each run queues one JSON footprint on
 * GlobalApp's footprintQueue and keeps a row in t_command_test. The run helper below clicks a
 * button and waits until the queue has grown, so the tests never sleep for a fixed time. The
 * option screen's DNS address and hop count are checked as they reach the tools. The tool classes
 * are also driven directly, with a Recorder collecting their LifecycleListener calls, to check
 * their parsers and the order of their events.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import cnc.cad.netmaster.callback.LifecycleListener;
import cnc.cad.netmaster.data.FootprintRecord;
import cnc.cad.netmaster.data.ResultMTR;
import cnc.cad.netmaster.job.DigTestJob;
import cnc.cad.netmaster.job.ShellPinger;
import cnc.cad.netmaster.job.TcpPinger;
import cnc.cad.netmaster.job.TracerouteJob;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The command test (ping, dig, traceroute), its options and the parsing of the tools' output, run against
 * this machine's ping, dig (the DNS server of stubs/device/setup) and traceroute.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTestActivityTest {

	/**
	 * The empty host field is checked first: a click then only shows a toast, and after that the
	 * same screen runs all three tools in turn.
	 */
	@Test
	public void pingDigAndTracerouteOfATypedHostShowTheToolsFiguresAndAreKept() throws Exception {
		CommandTestActivity screen = open(main().get(), R.id.ll_command_test, CommandTestActivity.class);
		screen.findViewById(R.id.tv_ping_test).performClick();
		assertEquals(screen.getString(R.string.show_when_url_error), ShadowToast.getTextOfLatestToast());

		((TextView) screen.findViewById(R.id.et_website)).setText("www.163.com");
		// The JSON returned is the footprint this click queued, taken from the queue at the index
		// its size had before the click.
		JSONObject ping = run(screen, R.id.tv_ping_test);
		assertTrue(text(screen, R.id.tv_command_result), text(screen, R.id.tv_command_result)
				.contains("3 packets transmitted, 3 received, 0% packet loss"));
		assertEquals(0, ping.getInt("packetLoss"));
		assertTrue(ping.getDouble("avgRTT") > 0);
		assertEquals("http://www.163.com", ping.getString("url"));

		JSONObject dig = run(screen, R.id.tv_dig_test);
		// The dig answer line shows the typed host resolving to SERVER_IP.
		assertTrue(text(screen, R.id.tv_command_result).contains("www.163.com.\t\t0\tIN\tA\t" + SERVER_IP));
		assertTrue(dig.getInt("queryTime") >= 0);

		JSONObject trace = run(screen, R.id.tv_traceroute_test);
		assertEquals("TRACEROUTE", text(screen, R.id.tv_command_type));
		assertTrue(text(screen, R.id.tv_command_result).startsWith("traceroute to " + SERVER_IP + " (" + SERVER_IP + "), 30 hops max"));
		// The local server is reached directly, so the parsed route has exactly one hop.
		assertEquals(1, trace.getInt("hops"));

		// The kept rows of t_command_test are read as text, here with no condition. Each tool's
		// row must carry its type and the prefixed URL.
		String kept = rows("t_command_test", null);
		for (String tool : new String[] {"ping", "dig", "traceroute"}) {
			assertTrue(kept, kept.contains("type=" + tool + " url=http://www.163.com "));
		}
		// No kept row may still be marked incomplete.
		assertFalse(kept, kept.contains("iscompelete=0"));
		// each record is labelled from its output
		assertTrue(kept, Pattern.compile("result_show=时延\\d+ms 丢包0% ").matcher(kept).find());
		assertTrue(kept, kept.contains("result_show=测试成功 ") && kept.contains("result_show=hops "));
		// a host that does not resolve: the traceroute reaches nothing
		((TextView) screen.findViewById(R.id.et_website)).setText("unknown.example");
		run(screen, R.id.tv_traceroute_test);
		// Only the row for the unresolvable host is selected, so the earlier traceroute row cannot
		// satisfy the check.
		kept = rows("t_command_test", "url = 'http://unknown.example'");
		assertTrue(kept, kept.contains("result_show=无法到达 "));
	}

	@Test
	public void leavingDuringAPingStopsItAndClosesItsDialog() {
		ActivityController<CommandTestActivity> c = Robolectric.buildActivity(CommandTestActivity.class).setup();
		CommandTestActivity screen = c.get();
		((TextView) screen.findViewById(R.id.et_website)).setText("www.163.com");
		// The queue size is taken before the click, so that any footprint the cancelled ping might
		// still queue would show up.
		Queue<FootprintRecord> queue = GlobalApp.getInstance().footprintQueue;
		int before = queue.size();
		screen.findViewById(R.id.tv_ping_test).performClick();
		// The testing dialog must be open before leaving, or the later check that it closed would
		// prove nothing.
		Dialog testing = ShadowDialog.getLatestDialog();
		assertTrue(testing.isShowing());
		screen.findViewById(R.id.ib_title_back).performClick();
		c.pause().stop().destroy();
		assertFalse("the dialog closes with the screen", testing.isShowing());
		// the ping (three probes a second apart) would be over by now: stopped, it reports nothing
		long end = System.currentTimeMillis() + 4000;
		// The test waits 4 s of wall-clock time with a 6 s limit, which is longer than the roughly
		// three seconds a three-probe ping takes. A ping that was not stopped would have queued
		// its footprint by then.
		waitUntil("4 s", 6, () -> System.currentTimeMillis() > end);
		assertEquals(before, queue.size());
		// The latest dialog is still the testing one, so no result or error dialog opened after
		// leaving.
		assertSame(testing, ShadowDialog.getLatestDialog());
	}

	@Test
	public void optionsCheckTheDnsAddressAndTheirDnsAndHopsReachTheTools() throws Exception {
		CommandTestActivity screen = Robolectric.buildActivity(CommandTestActivity.class).setup().get();
		CommandOptionActivity options = openOptions(screen);
		assertEquals("30hops", text(options, R.id.tv_hops));
		options.findViewById(R.id.cb_option_select).performClick();
		((TextView) options.findViewById(R.id.et_dns)).setText("127.0.0.256");
		options.findViewById(R.id.btn_finish).performClick();
		assertEquals(options.getString(R.string.dns_error), ShadowToast.getTextOfLatestToast());
		assertFalse(options.isFinishing());

		// 127.0.0.2 is this machine too, but no DNS server listens there
		((TextView) options.findViewById(R.id.et_dns)).setText("127.0.0.2");
		((SeekBar) options.findViewById(R.id.sb_hops)).setProgress(4);
		// The hop label is the bar's progress plus one: progress 4 shows 5hops, and progress 0
		// later shows 1hops.
		assertEquals("5hops", text(options, R.id.tv_hops));
		options.findViewById(R.id.btn_finish).performClick();
		// returnResult hands the option screen's result back to the command screen, which is how
		// the new DNS and hop values reach the tools.
		returnResult(options, screen);

		((TextView) screen.findViewById(R.id.et_website)).setText("www.163.com");
		run(screen, R.id.tv_dig_test);
		// The dig is sent to the chosen address on port 53, and nothing answers there.
		assertTrue(text(screen, R.id.tv_command_result).contains("communications error to 127.0.0.2#53"));
		// the failed dig checks the network, which is fine, so the site is reported blocked
		waitUntil("network check", 30,
				() -> screen.getString(R.string.net_block).equals(ShadowToast.getTextOfLatestToast()));
		run(screen, R.id.tv_traceroute_test);
		// The traceroute runs with the 5-hop limit set in the options.
		assertTrue(text(screen, R.id.tv_command_result).contains("5 hops max"));

		options = openOptions(screen);
		// Reopening the options shows the stored values, not the defaults.
		assertEquals("127.0.0.2", text(options, R.id.et_dns));
		assertEquals("5hops", text(options, R.id.tv_hops));
		((SeekBar) options.findViewById(R.id.sb_hops)).setProgress(0);
		options.findViewById(R.id.btn_finish).performClick();
		returnResult(options, screen);
		assertEquals("1hops", text(openOptions(screen), R.id.tv_hops));
	}

	@Test
	public void toolOutputIsParsedIntoTheFigures() throws Exception {
		String cname = dig("www.qq.com");
		// For a name answered through a CNAME, parseAnswerIps returns only the final address and
		// parseCname returns the alias target. A plain answer gives an empty CNAME.
		assertEquals(Arrays.asList(SERVER_IP), DigTestJob.parseAnswerIps(cname));
		assertEquals("qq.cdn.example", DigTestJob.parseCname(cname));
		assertTrue(DigTestJob.parseQueryTime(cname) >= 0);
		assertEquals("", DigTestJob.parseCname(dig("www.baidu.com")));
		String refused = dig("unknown.example");
		assertTrue(refused, refused.contains("status: REFUSED"));
		// A REFUSED answer gives null addresses and -1 as the query time, not an empty list or
		// zero.
		assertNull(DigTestJob.parseAnswerIps(refused));
		assertEquals(-1, DigTestJob.parseQueryTime(refused));

		Recorder pinged = new Recorder();
		ShellPinger pinger = new ShellPinger();
		pinger.setListener(pinged);
		// ping with a limit of 10 returns true on success and fills in loss and average RTT before
		// it returns. Its listener events can still arrive later, hence the wait.
		assertTrue(pinger.ping("www.163.com", 10));
		assertEquals(0, pinger.getPacketLoss());
		assertTrue(pinger.getAvgRtt() > 0);
		waitUntil("ping output", 5, () -> pinged.events.contains("done"));
		assertEquals(Arrays.asList("started", "done"), pinged.events);
		// The reported pieces, joined with no separator, rebuild the output exactly, so no piece
		// is reported twice or left out.
		assertEquals("each line once", String.join("", pinged.lines), pinger.getOutput());

		Recorder traced = new Recorder();
		TracerouteJob trace = new TracerouteJob(RuntimeEnvironment.getApplication(), traced);
		trace.startCustom("http://www.163.com/", 5, 3, 0);
		waitUntil("traceroute", 30, () -> traced.events.contains("done"));
		assertEquals(Arrays.asList("started", "done"), traced.events);
		// the run is over long before its 90 s timeout, which then stays quiet
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
		ResultMTR mtr = trace.parseResult();
		assertEquals(0, mtr.getStatus());
		assertEquals(1, mtr.getHopCount());
		// The single hop is the server's address, and none of its probes were lost.
		assertEquals(SERVER_IP, mtr.getHops().get(0).getIp());
		assertEquals("no probe lost", 0, mtr.getHops().get(0).getLoss());

		Recorder stopped = new Recorder();
		trace = new TracerouteJob(RuntimeEnvironment.getApplication(), stopped);
		trace.start("http://www.163.com/", 30);
		// stop is called right after start, so the run reports "stopped" after "started" and never
		// "done".
		trace.stop();
		waitUntil("stopped traceroute", 30, () -> stopped.events.contains("stopped"));
		assertEquals(Arrays.asList("started", "stopped"), stopped.events);
	}

	@Test
	public void theToolsReportTheirLinesAndFailuresToTheListener() throws Exception {
		Recorder dug = new Recorder();
		DigTestJob dig = new DigTestJob(RuntimeEnvironment.getApplication(), dug);
		dig.start("http://www.163.com/", "127.0.0.1");
		waitUntil("dig", 30, () -> dug.events.contains("done"));
		// Unlike ping, dig's reported lines come without their line ends: joined with newlines and
		// with one newline added at the end, they equal the output.
		assertEquals(dig.getOutput(), String.join("\n", dug.lines) + "\n");
		// The same DigTestJob is reused; the second start targets the address where no DNS server
		// listens, and must end in a failure.
		dig.start("http://www.163.com/", "127.0.0.2");
		waitUntil("failed dig", 60, () -> dug.events.contains("failed"));
		dig.start("www.163.com", "127.0.0.1");
		// A host given without a URL scheme fails as well. Dig reports no "started" event, so the
		// list holds exactly done, failed, failed.
		waitUntil("dig of no URL", 10, () -> dug.events.size() == 3);
		assertEquals(Arrays.asList("done", "failed", "failed"), dug.events);

		Recorder pinged = new Recorder();
		ShellPinger pinger = new ShellPinger();
		pinger.setListener(pinged);
		// An unresolvable host makes ping return false, and the listener sees "started" then
		// "failed".
		assertFalse(pinger.ping("unknown.example", 10));
		waitUntil("failed ping", 5, () -> pinged.events.contains("failed"));
		assertEquals(Arrays.asList("started", "failed"), pinged.events);

		Recorder traced = new Recorder();
		new TracerouteJob(RuntimeEnvironment.getApplication(), traced).start("http://unknown.example/", 30);
		waitUntil("failed traceroute", 30, () -> traced.events.contains("failed"));
		assertEquals(Arrays.asList("started", "failed"), traced.events);

		Recorder tcp = new Recorder();
		TcpPinger tcpPinger = new TcpPinger();
		tcpPinger.setListener(tcp);
		tcpPinger.ping("www.163.com", 4);
		// A TcpPinger's finished flag is set after a good run and cleared again by a failed run
		// that follows it.
		assertTrue(tcpPinger.isFinished());
		tcpPinger.ping("unknown.example", 4);
		assertFalse("a failed run after a good one", tcpPinger.isFinished());
		waitUntil("tcp ping", 5, () -> tcp.events.contains("failed"));
		assertEquals(Arrays.asList("started", "done", "started", "failed"), tcp.events);

		// no host answers at 198.18.0.99: its connects are still going when the two-second window ends
		new TcpPinger().ping("198.18.0.99", 4);
		String sockets = Files.readString(Paths.get("/proc/net/tcp")) + Files.readString(Paths.get("/proc/net/tcp6"));
		assertFalse("connects closed", sockets.contains("630012C6:0050 "));
	}

	/**
	 * The system dig is run against the local DNS server, with +nocmd dropping its echo of the
	 * command. Standard output is read to its end before waitFor, so a full pipe cannot stall the
	 * process.
	 */
	private static String dig(String host) throws Exception {
		Process p = new ProcessBuilder("dig", "+nocmd", host, "@127.0.0.1").start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getInputStream().transferTo(out);
		p.waitFor();
		return out.toString("UTF-8");
	}

	/** Runs one tool from its button and returns the footprint the run queued. */
	private static JSONObject run(CommandTestActivity screen, int button) throws Exception {
		Queue<FootprintRecord> queue = GlobalApp.getInstance().footprintQueue;
		int before = queue.size();
		screen.findViewById(button).performClick();
		waitUntil("result", 60, () -> queue.size() > before);
		// The Queue is copied into a list so the entry at the earlier size can be taken by index.
		// With a 60 s limit, a run that never queues a footprint fails the wait.
		return new JSONObject(new ArrayList<>(queue).get(before).getContent());
	}

	private static CommandOptionActivity openOptions(CommandTestActivity screen) {
		screen.findViewById(R.id.btn_title_right).performClick();
		// The title's right button opens the options, and follow picks up the activity that the
		// click started.
		return follow(screen, CommandOptionActivity.class).get();
	}

	/** Keeps the lines, and "started" / "done" / "failed" / "stopped" as the tools report them. */
	private static class Recorder implements LifecycleListener {
		final List<String> lines = new ArrayList<>();
		final List<String> events = new ArrayList<>();

		@Override
		public void onStart() {
			events.add("started");
		}

		@Override
		public void onFinish() {
			events.add("done");
		}

		@Override
		public void onCancel() {
			events.add("stopped");
		}

		@Override
		public void onError(String msg) {
			events.add("failed");
		}

		@Override
		public void onWarning(String line) {
			lines.add(line);
		}
	}
}
