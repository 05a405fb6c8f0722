/*
 * A horizontal scroller whose single LinearLayout child holds a menu pane and a content pane side
 * by side. Scroll 0 shows the menu, and scroll contentWidth hides it. The first measure sizes the
 * menu to the screen width minus menuOffset and the content to the full screen width; layout then
 * scrolls to the closed position. On release the view snaps open or closed at half the menu width,
 * unless a fling already chose. Scrolling scales and fades both panes. openCallback and
 * releaseCallback are called without null checks, so set them before touches or openMenu.
 */
package cnc.cad.netmaster.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cnc.cad.netmaster.R;

import com.nineoldandroids.view.ViewHelper;

public class SlidingMenu extends HorizontalScrollView {

    private boolean menuOpen;

    private ViewGroup menuView;
    private ViewGroup contentView;

    /**
     * Pixel width of content left showing while the menu is open. It stays 0 when the attribute is
     * absent, because only present attributes are visited.
     */
    private int menuOffset;
    private int screenWidth;
    /**
     * Width given to the menu pane, and also the scroll position at which the menu is hidden.
     */
    private int contentWidth;
    private int halfWidth;

    private OpenCallback openCallback;
    private ReleaseCallback releaseCallback;
    private boolean laidOut;

    private GestureDetector gestureDetector;
    private boolean ignoreTouch = false;
    /**
     * 300 dp per second in pixels, compared with the fling velocity. The field initializer runs
     * after the superclass constructor, so getContext is available.
     */
    private int flingThreshold = dpToPx(300);

    public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new FlingListener());

        screenWidth = getScreenWidth(context);
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SlidingMenu, defStyle, 0);
        final int n = a.getIndexCount();
        for (int i = 0; i < n; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
            case R.styleable.SlidingMenu_menu_offset:
                menuOffset = a.getDimensionPixelSize(attr, (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                                getResources().getDisplayMetrics()));
                break;
            }
        }
        a.recycle();
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        gestureDetector = new GestureDetector(context, new FlingListener());

    }

    public SlidingMenu(Context context) {
        this(context, null, 0);
        gestureDetector = new GestureDetector(context, new FlingListener());

    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Widths are assigned only until the first changed layout sets laidOut. Screen 1080 with
        // offset 150 gives a menu of 930 and a snap point of 465.
        if (!laidOut) {
            // Expects exactly this structure: child 0 is a LinearLayout whose first two children
            // are ViewGroups.
            LinearLayout linearLayout = (LinearLayout) this.getChildAt(0);
            menuView = (ViewGroup) linearLayout.getChildAt(0);
            contentView = (ViewGroup) linearLayout.getChildAt(1);

            contentWidth = screenWidth - menuOffset;
            halfWidth = contentWidth / 2;
            menuView.getLayoutParams().width = contentWidth;
            contentView.getLayoutParams().width = screenWidth;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // Each changed layout scrolls back to the position that hides the menu.
            scrollTo(contentWidth, 0);
            laidOut = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Cleared at the start of each gesture so a fling in an earlier gesture can't block
            // this one's snap.
            ignoreTouch = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector runs first so that onFling can set ignoreTouch before this same ACTION_UP
        // is handled below.
        gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
            releaseCallback.onRelease();
            if (!ignoreTouch) {
                // With halfWidth 465, a release at scrollX 500 closes the menu and one at 400
                // opens it.
                if (getScrollX() > halfWidth) {
                    smoothScrollTo(contentWidth, 0);
                    menuOpen = false;
                } else {
                    openCallback.onOpen();
                    smoothScrollTo(0, 0);
                    menuOpen = true;
                }
            }
            // The release is consumed here, so the scroller's own handling of ACTION_UP does not
            // run.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public void openMenu() {
        if (!menuOpen) {
            openCallback.onOpen();
            smoothScrollTo(0, 0);
            menuOpen = true;
        }
    }

    public void closeMenu() {
        if (menuOpen) {
            smoothScrollTo(contentWidth, 0);
            menuOpen = false;
        }
    }

    public void toggleMenu() {
        if (menuOpen) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // scale runs from 0 with the menu open to 1 with it closed. At 0.5 the menu is scaled to
        // 0.85 with alpha 0.8, and the content to 0.9.
        float scale = l * 1.0f / contentWidth;
        float menuScale = 1 - scale * 0.3f;
        float contentScale = 0.8f + scale * 0.2f;

        ViewHelper.setScaleX(menuView, menuScale);
        ViewHelper.setScaleY(menuView, menuScale);
        ViewHelper.setAlpha(menuView, 0.6f + 0.4f * (1 - scale));
        // Shifts the menu right as it closes, up to 0.7 of its width, so it trails the content.
        ViewHelper.setTranslationX(menuView, scale * contentWidth * 0.7f);

        // Pivot at the left center so the content shrinks toward the menu's side, vertically
        // centered.
        ViewHelper.setPivotX(contentView, 0);
        ViewHelper.setPivotY(contentView, contentView.getHeight() / 2);
        ViewHelper.setScaleX(contentView, contentScale);
        ViewHelper.setScaleY(contentView, contentScale);
    }

    @SuppressWarnings("deprecation")
    public int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public void setCallback(ReleaseCallback callback) {
        this.releaseCallback = callback;
    }

    public boolean isMenuOpen() {
        return menuOpen;
    }

    public void setOpenCallback(OpenCallback callback) {
        this.openCallback = callback;
    }

    public interface OpenCallback {
        void onOpen();
    }

    public interface ReleaseCallback {
        void onRelease();
    }

    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // A positive velocity is a rightward swipe and opens the menu; a negative one closes
            // it. Each acts only if it changes the state, and ignoreTouch makes the release skip
            // the half-width snap.
            if (velocityX > flingThreshold && !menuOpen) {
                ignoreTouch = true;
                openCallback.onOpen();
                smoothScrollTo(0, 0);
                menuOpen = true;
            } else if (velocityX < -flingThreshold && menuOpen) {
                ignoreTouch = true;
                smoothScrollTo(contentWidth, 0);
                menuOpen = false;
            }
            return true;
        }
    }
}
