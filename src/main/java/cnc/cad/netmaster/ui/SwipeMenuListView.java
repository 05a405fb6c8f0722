package cnc.cad.netmaster.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows slide left to show the menu that the MenuCreator builds for each row.
 * A swipe past half the menu's width leaves it open, a shorter one closes it, and a touch
 * anywhere but on the open menu closes it again. A tap on a menu item reports the row's adapter
 * position and the item's index, then closes the menu.
 * Each row is the adapter's view inside a MenuLayout, which reports the adapter view's tag as
 * its own, so callers still find their view holder on list children.
 */
public class SwipeMenuListView extends ListView {

	public interface MenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * Swipe start and end report the row's adapter position; menu open and close report the row
	 * view, whose tag is the adapter view's tag.
	 */
	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);

		void onMenuOpen(View view);

		void onMenuClose(View view);
	}

	private static final int STATE_NONE = 0;
	private static final int STATE_X = 1;
	private static final int STATE_Y = 2;

	private MenuCreator menuCreator;
	private MenuItemClickListener menuItemClickListener;
	private OnSwipeListener swipeListener;
	private final int touchSlop;
	private float downX;
	private float downY;
	private int touchState;
	/** Set when the touch only closed an open menu; the rest of that gesture is swallowed. */
	private boolean closingTouch;
	/** The row under the current gesture, and the row whose menu is open. */
	private MenuLayout touchView;
	private MenuLayout openView;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(MenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(MenuItemClickListener listener) {
		this.menuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		this.swipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	/** Closes the menu of the row at this adapter position if it is open, as after a delete. */
	public void closeMenu(int position) {
		if (openView != null && openView.position == position) {
			closeOpenMenu();
		}
	}

	private void closeOpenMenu() {
		MenuLayout view = openView;
		if (view != null) {
			openView = null;
			view.setOffset(0);
			if (swipeListener != null) {
				swipeListener.onMenuClose(view);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			touchState = STATE_NONE;
			View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			touchView = child instanceof MenuLayout ? (MenuLayout) child : null;
			closingTouch = openView != null
					&& (touchView != openView || downX < openView.getWidth() - openView.offset);
			if (closingTouch) {
				closeOpenMenu();
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			if (touchView != null && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				return true;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (closingTouch) {
			return true;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && touchState == STATE_NONE && touchView != null) {
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			if (dx > touchSlop && dx > dy) {
				touchState = STATE_X;
				if (swipeListener != null) {
					swipeListener.onSwipeStart(touchView.position);
				}
			} else if (dy > touchSlop) {
				touchState = STATE_Y;
			}
		}
		if (touchState != STATE_X) {
			return super.onTouchEvent(ev);
		}
		int menuWidth = touchView.getMenuWidth();
		int start = touchView == openView ? menuWidth : 0;
		touchView.setOffset((int) (start + downX - ev.getX()));
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touchState = STATE_NONE;
			boolean open = action == MotionEvent.ACTION_UP && touchView.offset > menuWidth / 2;
			touchView.setOffset(open ? menuWidth : 0);
			if (open) {
				openView = touchView;
			} else if (openView == touchView) {
				openView = null;
			}
			if (swipeListener != null) {
				if (open) {
					swipeListener.onMenuOpen(touchView);
				} else {
					swipeListener.onMenuClose(touchView);
				}
				swipeListener.onSwipeEnd(touchView.position);
			}
		}
		// While a row slides, the list neither scrolls nor clicks.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}

	/** A row: the adapter's view, with the menu to its right, both moved left by offset. */
	class MenuLayout extends ViewGroup {
		final View contentView;
		private final LinearLayout menuView;
		int position;
		int offset;

		MenuLayout(View contentView, final SwipeMenu menu) {
			super(contentView.getContext());
			this.contentView = contentView;
			menuView = new LinearLayout(getContext());
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView itemView = new TextView(getContext());
				itemView.setBackground(item.getBackground());
				itemView.setGravity(Gravity.CENTER);
				itemView.setText(item.getTitle());
				itemView.setTextColor(item.getTitleColor());
				if (item.getTitleSize() > 0) {
					itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				}
				final int index = i;
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (menuItemClickListener != null) {
							menuItemClickListener.onMenuItemClick(position, menu, index);
						}
						closeOpenMenu();
					}
				});
				menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
						LinearLayout.LayoutParams.MATCH_PARENT));
			}
			addView(contentView);
			addView(menuView);
		}

		int getMenuWidth() {
			int width = 0;
			for (int i = 0; i < menuView.getChildCount(); i++) {
				width += ((LinearLayout.LayoutParams) menuView.getChildAt(i).getLayoutParams()).width;
			}
			return width;
		}

		void setOffset(int value) {
			offset = Math.max(0, Math.min(value, getMenuWidth()));
			placeChildren();
		}

		@Override
		public Object getTag() {
			return contentView.getTag();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			ViewGroup.LayoutParams params = contentView.getLayoutParams();
			int heightSpec = params != null && params.height > 0
					? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
			int height = contentView.getMeasuredHeight();
			menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			placeChildren();
		}

		private void placeChildren() {
			int width = getWidth();
			int height = getHeight();
			contentView.layout(-offset, 0, width - offset, height);
			menuView.layout(width - offset, 0, width - offset + getMenuWidth(), height);
		}
	}

	/** Wraps each adapter view in a MenuLayout, reusing the layout of a recycled row. */
	class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuLayout layout = (MenuLayout) convertView;
			// A recycled row is shown closed.
			if (layout != null && layout == openView) {
				closeOpenMenu();
			}
			View content = adapter.getView(position, layout == null ? null : layout.contentView, parent);
			if (layout == null || layout.contentView != content) {
				SwipeMenu menu = new SwipeMenu();
				if (menuCreator != null) {
					menuCreator.create(menu);
				}
				layout = new MenuLayout(content, menu);
			}
			layout.position = position;
			return layout;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
