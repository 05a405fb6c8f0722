package cnc.cad.netmaster.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, left to right, in the order they were added. An item's
 * index in this list is the index reported to SwipeMenuListView.MenuItemClickListener.
 */
public class SwipeMenu {

	private final List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}
