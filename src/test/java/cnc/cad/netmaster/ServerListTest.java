/*
 * Checks ServerListActivity as reached from the speed test screen: filtering the list by ISP,
 * toggling the picked server off and on, confirming two points on mobile data, and the default
 * button. SpeedFlow.startApp loads the server list into SpeedTestHelper first, and the rule gives
 * each test fresh singletons. tapRow, chips and selected read results from both sides: the chips
 * the screen shows and the servers the helper will test.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.click;
import static cnc.cad.netmaster.AppFlow.clickDialogButton;
import static cnc.cad.netmaster.AppFlow.follow;
import static cnc.cad.netmaster.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cnc.cad.netmaster.data.ServerInfo;
import cnc.cad.netmaster.helper.SpeedTestHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

	/**
	 * Resets SpeedTestHelper and DBService before and after the test, so picks made here don't
	 * carry into other tests.
	 */
	@Rule
	public final TestRule newProcess = SpeedFlow.newProcess();

	/** Test point button → filter by ISP, drop the picked server and pick it again, confirm on mobile data, then "default". */
	@Test
	public void serversAreChosenByIspAndDefaultRestoresThePick() throws Exception {
		SpeedTestHelper helper = SpeedFlow.startApp();
		SpeedTestActivity speed = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
		click(speed, R.id.btn_test_point);
		ServerListActivity list = follow(speed, ServerListActivity.class).get();
		ListView servers = (ListView) list.findViewById(R.id.lv_server_list);
		// Four servers before any filter is applied.
		assertEquals(4, servers.getAdapter().getCount());

		click(list, R.id.ll_title);
		ListView types = (ListView) list.findViewById(R.id.lv_server_type);
		assertEquals(View.VISIBLE, types.getVisibility());
		tapRow(types, 1);   // 全部, 电信, 移动, ...
		assertEquals("电信", text(list, R.id.tv_title));
		assertEquals(View.GONE, types.getVisibility());
		// Choosing a type hides the type list, retitles the screen and leaves one server.
		assertEquals(1, servers.getAdapter().getCount());
		// this machine's ISP is 电信 in 上海 (the server's address plan), so its server is picked
		View row = tapRow(servers, 0);
		assertEquals("上海", ((TextView) row.findViewById(R.id.tv_nettest_province)).getText().toString());
		// Tapping an already picked server unpicks it, removing both its chip and its entry in the
		// helper.
		assertFalse(chips(list).contains("上海电信"));
		assertFalse(selected(helper).contains("1001"));

		tapRow(servers, 0);
		assertTrue(chips(list).contains("上海电信"));
		assertTrue(selected(helper).contains("1001"));
		click(list, R.id.btn_finish);   // two points on mobile data: asks first
		clickDialogButton(list.getString(R.string.sure));
		assertTrue(list.isFinishing());
		// The earlier pick plus 1001 makes two points to test.
		assertEquals(2, selected(helper).size());

		click(speed, R.id.btn_test_point);
		list = follow(speed, ServerListActivity.class).get();
		// A second visit uses default, which puts 1001 first again while the count stays 2.
		click(list, R.id.btn_default);
		assertTrue(list.isFinishing());
		assertEquals("1001", selected(helper).get(0));
		assertEquals(2, selected(helper).size());
	}

	/**
	 * Builds the row from the adapter with no view to reuse, clicks it with its position as the
	 * id, then idles the main looper so work posted by the click runs before the caller asserts.
	 */
	private static View tapRow(ListView listView, int position) {
		View row = listView.getAdapter().getView(position, null, listView);
		listView.performItemClick(row, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return row;
	}

	/**
	 * The ISP text of every chip in the selected-points strip, in the order shown.
	 */
	private static List<String> chips(ServerListActivity list) {
		LinearLayout chips = (LinearLayout) list.findViewById(R.id.ll_selected_test_point);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < chips.getChildCount(); i++) {
			names.add(((TextView) chips.getChildAt(i).findViewById(R.id.tv_isp)).getText().toString());
		}
		return names;
	}

	/**
	 * Server names in the helper's test order, so index 0 is the first server tested.
	 */
	private static List<String> selected(SpeedTestHelper helper) {
		List<String> ids = new ArrayList<>();
		for (ServerInfo s : helper.getServersForTest()) {
			ids.add(s.getServerName());
		}
		return ids;
	}
}
