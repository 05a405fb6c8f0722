package cnc.cad.netmaster.ui;

/**
 * Builds the swipe menu of a SwipeMenuListView row; it is called once for each row view the list
 * makes.
 */
public interface MenuCreator {

	void create(SwipeMenu menu);
}
