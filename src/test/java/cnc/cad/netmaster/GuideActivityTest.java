/*
 * Checks the guide screen. The test sets each of the four pages in turn, idles the looper so the
 * page-change handling runs, and then checks that only the matching dot is enabled and that only
 * the last page shows its enter button. Clicking that button must start MainActivity, finish the
 * guide and clear the is_first_in flag.
 */
package cnc.cad.netmaster;

import static cnc.cad.netmaster.AppFlow.appInfo;
import static cnc.cad.netmaster.AppFlow.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guide: four pages swiped through, their dots following, the last page's button entering the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@Test
	public void fourPagesSwipeAndTheLastEntersMain() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = guide.findViewById(R.id.viewpager);
		LinearLayout dots = guide.findViewById(R.id.ll_point_views);
		assertEquals(4, pager.getAdapter().getCount());
		for (int page = 0; page < 4; page++) {
			// The page is changed without animation, and the idle that follows lets the
			// page-change callbacks update the dots.
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int d = 0; d < 4; d++) {
				// On each page only the dot with the same index is enabled; every other dot is
				// disabled.
				assertEquals("dot " + d + " on page " + page, d == page, dots.getChildAt(d).isEnabled());
			}
			View enter = currentPage(pager).findViewById(R.id.btn_enter);
			assertEquals("enter button on page " + page, page == 3, enter.getVisibility() == View.VISIBLE);
		}
		assertFalse(guide.isFinishing());
		currentPage(pager).findViewById(R.id.btn_enter).performClick();
		started(MainActivity.class);
		assertTrue(guide.isFinishing());
		// The true default makes a flag that was never written fail this check.
		assertFalse(appInfo().getBoolean("is_first_in", true));
	}

	private static View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// ViewPager keeps neighbouring pages as children, so the page on screen is the one
			// whose left edge equals the scroll offset. With pages W wide, page 3 has its left
			// edge at 3W while scrollX is 3W.
			if (page.getLeft() - pager.getScrollX() == 0) {
				return page;
			}
		}
		throw new AssertionError("no page in view");
	}
}
