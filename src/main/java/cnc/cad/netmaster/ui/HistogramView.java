/*
 * Draws one vertical bar of foregroundColor, pillarWidth wide and centered, with the text label 20
 * px above its top. The bar's full height is percentage of the view height less 50 px. endHeight
 * is the bar's top y, indexSize its current height and maxSize its target. setPercentage either
 * starts an AnimationThread that grows the bar and posts redraws, or sets the final height at once
 * when animMode is off. onMeasure recomputes the target from the measured height.
 */
package cnc.cad.netmaster.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cnc.cad.netmaster.R;
import cnc.cad.netmaster.utils.LogUtil;

public class HistogramView extends View {

    private static final String TAG = "HistogramView";

    private int percentage;
    private String text;
    private int foregroundColor;
    /**
     * Default in px; it is also the dp value for the fallback when the attribute is read.
     */
    private float pillarWidth = 30;

    private Paint paint;
    private float viewHeight = 0;
    /**
     * -1 until first computed; the animation loop neither grows nor stops the bar while maxSize is
     * below 0.
     */
    private int maxSize = -1;
    /**
     * Starts at 0, because viewHeight is still 0 when this initializer runs.
     */
    private float endHeight = viewHeight;
    private int indexSize = 0;
    /**
     * Starts true, so a measure before setPercentage leaves indexSize at 0 instead of jumping to
     * maxSize.
     */
    private boolean animating = true;
    private boolean animMode = true;

    private Thread animThread = null;

    public HistogramView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HistogramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.paint = new Paint();
        text = "";

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.HistogramView, 0, 0);
        // Only attributes present in the XML are visited, so absent ones keep the field defaults.
        final int n = a.getIndexCount();
        for (int i = 0; i < n; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
            case R.styleable.HistogramView_percentage:
                percentage = a.getInt(attr, 0);
                break;
            case R.styleable.HistogramView_text:
                text = a.getString(attr);
                break;
            case R.styleable.HistogramView_foreground_color:
                foregroundColor = a.getColor(attr, 0);
                break;
            case R.styleable.HistogramView_pillar_width:
                // The fallback turns 30 dp into pixels and truncates it; at density 2 it is 60.
                pillarWidth = a.getDimension(attr,
                        (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, pillarWidth,
                                getResources().getDisplayMetrics()));
                break;
            case R.styleable.HistogramView_anim_mode:
                animMode = a.getBoolean(attr, false);
                break;
            }
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is only taken from an EXACTLY spec. Otherwise viewHeight stays 0 and the
        // animation thread keeps waiting until the view is detached.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        }

        // Height 450 and percentage 60: (450-50)*60/100 = 240.
        maxSize = (int) ((viewHeight - 50) * percentage / 100);
        // A running animation keeps its progress; a finished or unanimated bar takes the new size.
        if (!animating) {
            indexSize = maxSize;
        }
        // The bar's top sits indexSize pixels above the bottom of the view.
        endHeight = viewHeight - indexSize;
    }

    /**
     * 绘制长方形
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = this.getWidth();
        paint.setColor(foregroundColor);
        // Width 200 with pillarWidth 30 spans x 85 to 115, from endHeight down to viewHeight.
        canvas.drawRect(
                (width - pillarWidth) / 2,
                endHeight,
                (width - pillarWidth) / 2 + pillarWidth,
                viewHeight,
                paint);

        paint.setTextSize(30);
        // The label uses the same paint as the bar, so it takes foregroundColor, at a fixed 30 px
        // size, centered by its measured width.
        int length = (int) paint.measureText(text, 0, text.length());
        canvas.drawText(text, width / 2 - length / 2, endHeight - 20, paint);
    }

    private void startAnimation() {
        // A fresh paint; onDraw sets the color again on every draw.
        paint = new Paint();
        paint.setARGB(255, 0, 0, 0);
        // Before measurement viewHeight is 0 and this comes out negative; onMeasure recomputes it,
        // and the thread waits for a height before growing the bar.
        maxSize = (int) ((viewHeight - 50) * percentage / 100);
        endHeight = viewHeight;
        animating = true;

        if (animMode) {
            indexSize = 0;

            animThread = new AnimationThread();
            animThread.start();
        } else {
            animating = false;
            indexSize = maxSize;
            // Without animation the bar is drawn at maxSize at once. With maxSize 240 the top is
            // at 210 in a 450 px view.
            endHeight = viewHeight - maxSize;

            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the animation thread, which otherwise waits for a height that may never come.
        if (animThread != null) {
            animThread.interrupt();
        }
    }

    /**
     * setText and the color and width setters don't invalidate, so call this after them.
     */
    public void refresh() {
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
        // Only one animation runs at a time. A new percentage set during a run changes maxSize
        // only at the next onMeasure. With animMode off no thread is kept, so each call applies
        // the new height at once.
        if (animThread == null) {
            startAnimation();
        }
    }

    public float getmPillarWidth() {
        return pillarWidth;
    }

    public void setmPillarWidth(float pillarWidth) {
        this.pillarWidth = pillarWidth;
    }

    public boolean isAnimMode() {
        return animMode;
    }

    public void setAnimMode(boolean animMode) {
        this.animMode = animMode;
    }

    public int getmForegroundColor() {
        return foregroundColor;
    }

    public void setmForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public String getText() {
        return this.text;
    }

    class AnimationThread extends Thread {
        @Override
        public void run() {
            // Polls every 10 ms until a measured height is known or the view is detached.
            while (viewHeight == 0 && !isInterrupted()) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt flag, so it is set again for the
                    // loop condition to see.
                    interrupt();
                }
            }
            // Resets the top to the bottom so the bar grows from zero height.
            endHeight = viewHeight;
            while (!Thread.currentThread().isInterrupted()
                    && animating) {
                LogUtil.logInfo(TAG, "indexSize:" + indexSize
                        + "  maxSize:" + maxSize + "  endHeight:"
                        + endHeight + " startHeight" + viewHeight);
                // Each 20 ms tick adds 4 px until indexSize reaches maxSize or the top is within
                // 50 px of the view's top. For maxSize 240 that is 60 ticks, about 1.2 s.
                if (maxSize > -1 && indexSize < maxSize
                        && endHeight >= 50) {
                    endHeight -= 4;
                    indexSize += 4;
                } else if (maxSize > -1) {
                    // Ends the loop; after this onMeasure sets indexSize straight to maxSize.
                    animating = false;
                }
                postInvalidate();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    LogUtil.logVerbose("View", "InterruptedException！线程关闭");
                    interrupt();
                }
            }
            // Cleared so the next setPercentage can start a new animation.
            animThread = null;
        }
    }
}
