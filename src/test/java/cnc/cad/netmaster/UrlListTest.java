/*
 * Tests the URL list used by the website test. It covers the manager screen opened from the grid's
 * last cell, the edit screen that adds or changes entries, and UrlListHelper, which keeps the list
 * in stored preferences. Screens hand entries back through activity results delivered by
 * returnResult, and the grid is then read from its adapter. Resetting UrlListHelper before each
 * test and again midway stands for a new process, so the stored list must be read back. A second
 * test feeds bad and unusual input to the website field and to the editor, and checks the toasts
 * and result extras.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.find;
import static cnc.cad.netmaster.AppFlow.follow;
import static cnc.cad.netmaster.AppFlow.main;
import static cnc.cad.netmaster.AppFlow.resetSingletons;
import static cnc.cad.netmaster.AppFlow.returnResult;
import static cnc.cad.netmaster.AppFlow.text;
import static cnc.cad.netmaster.WebsiteFlow.openWebsiteTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cnc.cad.netmaster.data.UrlBean;
import cnc.cad.netmaster.helper.UrlListHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The URL list: the manager and edit screens, the list they keep, and the rules a URL must pass. */
@RunWith(RobolectricTestRunner.class)
public class UrlListTest {

	@Rule
	public final TestRule proxy = WebsiteFlow.clearsProxy();

	@Before
	public void newProcess() {
		// UrlListHelper holds its list as a singleton, and clearing it keeps one test's list out
		// of the next.
		resetSingletons(UrlListHelper.class);
	}

	@Test
	public void listEditsReachTheTestScreenAndSurviveARestart() throws Exception {
		WebsiteTestActivity w = openWebsiteTest(main().get()).get();
		GridView grid = w.findViewById(R.id.gv_collect);
		// The last grid cell opens the manager.
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		URLManagerActivity m = follow(w, URLManagerActivity.class).get();
		ListView list = m.findViewById(R.id.lv_url_list);
		// The title count is the number of enabled entries over the number of all entries.
		assertEquals("(4/4)", text(m, R.id.tv_title_count));

		m.findViewById(R.id.ll_url_add_btn).performClick();
		URLEditActivity add = follow(m, URLEditActivity.class).get();
		save(add, "本机", "portal.example/app/download");
		returnResult(add, m);

		// Row positions count from 0, so row 1 is the second entry.
		row(list, 1).findViewById(R.id.im_edit).performClick();
		URLEditActivity edit = follow(m, URLEditActivity.class).get();
		assertEquals("www.qq.com", text(edit, R.id.et_url_content));
		((TextView) edit.findViewById(R.id.et_url_content)).setText("www.qq.com/news");
		edit.findViewById(R.id.btn_title_right).performClick();
		returnResult(edit, m);

		row(list, 2).findViewById(R.id.cb_item_select).performClick();
		// A left swipe reveals the row's delete button, which is then found by its text.
		swipeLeft(list, row(list, 3));
		find(row(list, 3), m.getString(R.string.delete)).performClick();
		row(list, 3).findViewById(R.id.cb_item_select).performClick();
		// an editor the system ended hands back no data
		shadowOf(m).receiveResult(new Intent(m, URLEditActivity.class), Activity.RESULT_CANCELED, null);
		assertEquals("(3/4)", text(m, R.id.tv_title_count));

		// The right title button hands the edited list back to the website test screen.
		m.findViewById(R.id.tv_title_right).performClick();
		returnResult(m, w);
		List<String> shown = new ArrayList<>();
		for (UrlBean b : ((cnc.cad.netmaster.adapter.UrlListAdapter) grid.getAdapter()).getUrls()) {
			shown.add(b.name + " " + b.url);
		}
		assertEquals("[百度 http://www.baidu.com, 腾讯 http://www.qq.com/news, 本机 http://portal.example/app/download]",
				shown.toString());

		// a new process: the list helper reads its list from the stored preferences again
		resetSingletons(UrlListHelper.class);
		List<String> kept = new ArrayList<>();
		for (UrlBean b : UrlListHelper.getInstance().loadUrls()) {
			kept.add(b.name + " " + b.url + " " + b.enabled);
		}
		// The stored list keeps disabled entries together with their flag, in list order, with the
		// deleted entry gone.
		assertEquals("[百度 http://www.baidu.com true, 腾讯 http://www.qq.com/news true, 搜狐 http://www.sohu.com false, "
				+ "本机 http://portal.example/app/download true]", kept.toString());
	}

	@Test
	public void urlsAreCheckedAndNormalisedBeforeTheyAreKept() {
		WebsiteTestActivity w = Robolectric.buildActivity(WebsiteTestActivity.class).setup().get();
		// Empty text, a bare scheme and a host containing a space must each raise the URL error
		// toast.
		for (String bad : new String[] {"", "http://", "www.baidu .com"}) {
			((TextView) w.findViewById(R.id.et_website)).setText(bad);
			w.findViewById(R.id.tv_single_file_test).performClick();
			assertEquals(bad, w.getString(R.string.show_when_url_error), ShadowToast.getTextOfLatestToast());
		}

		ArrayList<UrlBean> urls = new ArrayList<>();
		urls.add(new UrlBean(true, "百度", "http://www.baidu.com"));
		// A disabled https entry at position 1 is used later to show that an edit keeps its
		// scheme.
		urls.add(new UrlBean(false, "安全", "https://secure.example/a"));
		URLEditActivity add = editor(urls, -1);
		save(add, "", "");
		assertEquals(add.getString(R.string.show_when_url_error), ShadowToast.getTextOfLatestToast());
		save(add, "", "www.baidu.com");
		assertEquals(add.getString(R.string.the_same_url), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		save(add, " ", " example.org/x ");
		assertEquals(URLManagerActivity.RESULT_ADDED, shadowOf(add).getResultCode());
		Intent added = shadowOf(add).getResultIntent();
		assertEquals("http://example.org/x", added.getStringExtra("url"));
		assertEquals(add.getString(R.string.personal_collection), added.getStringExtra("title"));

		URLEditActivity edit = editor(urls, 1);
		// The editor shows the stored URL without its scheme.
		assertEquals("secure.example/a", text(edit, R.id.et_url_content));
		save(edit, "安全", "secure.example/a");
		assertEquals(URLManagerActivity.RESULT_EDITED, shadowOf(edit).getResultCode());
		// Saving keeps https instead of replacing it with http.
		assertEquals("https://secure.example/a", shadowOf(edit).getResultIntent().getStringExtra("url"));
		// The edited entry's position is returned with the result.
		assertEquals(1, shadowOf(edit).getResultIntent().getIntExtra("position", -1));
	}

	/**
	 * Builds an editor on the given list. A negative position leaves out the position extra, which
	 * opens the editor for adding.
	 */
	private static URLEditActivity editor(ArrayList<UrlBean> urls, int position) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), URLEditActivity.class);
		i.putParcelableArrayListExtra("list", urls);
		if (position >= 0) {
			i.putExtra("position", position);
		}
		return Robolectric.buildActivity(URLEditActivity.class, i).setup().get();
	}

	/**
	 * Fills both fields and taps the title bar's right button, which is the editor's save action.
	 */
	private static void save(URLEditActivity a, String title, String url) {
		((TextView) a.findViewById(R.id.et_title)).setText(title);
		((TextView) a.findViewById(R.id.et_url_content)).setText(url);
		a.findViewById(R.id.btn_title_right).performClick();
	}

	private static View row(ListView list, int position) {
		// Idling the main looper first lets pending list layout finish, so the child views match
		// the data.
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible row, so the position is shifted by it.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void swipeLeft(ListView list, View row) {
		// Drags at the row's vertical centre from 10 px inside the right edge. It moves 60 px left
		// on each of ten steps, then lifts 600 px left of the start.
		float y = row.getTop() + row.getHeight() / 2f;
		float x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 600, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
