/*
 * Plays an animated Movie inside a View, scaled to fit and centered. The movie comes from a raw
 * resource named in XML or passed to a setter. onMeasure sizes the view from the movie and works
 * out a scale for each axis. onLayout keeps the smaller scale and centers the movie on the other
 * axis. While not paused, onDraw reads the movie clock from uptime, draws that frame and asks for
 * the next one for as long as the visible flag is set; the visibility and screen-state callbacks
 * keep that flag current.
 */
package cnc.cad.netmaster.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import cnc.cad.netmaster.R;
import cnc.cad.netmaster.utils.LogUtil;

public class GifView extends View {
    private static final String TAG = "GifView";

    private Movie movie;

    /**
     * Uptime in ms that counts as movie time zero. A value of 0 means not started yet; the first
     * unpaused draw or a resume sets it.
     */
    private long movieStart;
    /**
     * Position in the movie in ms that drawFrame shows. While playing it wraps modulo the
     * duration.
     */
    private int movieTime = 0;

    private int movieResId;

    private int viewWidth;
    private int viewHeight;
    int intrinsicWidth;
    int intrinsicHeight;

    private float scaleX;
    private float scaleY;

    /**
     * The scale and both offsets are set in onLayout and read in drawFrame, so they hold the
     * values from the last layout.
     */
    private float scale;
    private float offsetX;
    private float offsetY;

    private boolean visible = true;

    /**
     * Volatile so that a write from another thread is seen by the drawing code.
     */
    private volatile boolean paused = false;

    /**
     * Stands in when the movie reports a duration of 0, so the modulo in updateMovieTime never
     * divides by zero.
     */
    private static final int DEFAULT_DURATION = 1000;

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context) {
        this(context, null);
    }

    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs, int defStyle) {

        // Movie frames are drawn on a software layer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.GifView, defStyle, R.style.Widget_GifView);
        // -1 means no gif attribute: no movie is decoded, and the view measures to its suggested
        // minimum and draws nothing.
        movieResId = array.getResourceId(R.styleable.GifView_gif, -1);
        paused = array.getBoolean(R.styleable.GifView_paused, false);
        array.recycle();

        if (movieResId != -1) {
            movie = Movie.decodeStream(getResources()
                    .openRawResource(movieResId));
        }
    }

    public void setMovieResource(int movieResId) {
        this.movieResId = movieResId;
        movie = Movie
                .decodeStream(getResources().openRawResource(movieResId));
        // Re-measures so the scale and offsets follow the new movie's size.
        requestLayout();
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        requestLayout();
    }

    public Movie getMovie() {
        return movie;
    }

    /**
     * While paused, the next draw shows this frame. While playing, updateMovieTime replaces the
     * value from the clock on the next draw.
     */
    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            // Moves the start back so playback resumes where it stopped: paused at 300 and resumed
            // at uptime 10000 gives movieStart 9700, and the next update yields 300 again.
            movieStart = android.os.SystemClock.uptimeMillis() - movieTime;
        }
        invalidate();
    }

    public boolean isPaused() {
        return this.paused;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            intrinsicWidth = movie.width();
            intrinsicHeight = movie.height();

            int width;
            int height;
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // In UNSPECIFIED and AT_MOST modes the movie's own size is used; only EXACTLY takes
            // the size from the spec.
            if (widthMode == MeasureSpec.UNSPECIFIED
                    || widthMode == MeasureSpec.AT_MOST) {
                width = intrinsicWidth;
            } else {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode == MeasureSpec.UNSPECIFIED
                    || heightMode == MeasureSpec.AT_MOST) {
                height = intrinsicHeight;
            } else {
                height = MeasureSpec.getSize(heightMeasureSpec);
            }

            // A movie of 100x50 measured EXACTLY at 300x300 gives scaleX 3 and scaleY 6.
            scaleX = (float) width / (float) intrinsicWidth;
            scaleY = (float) height / (float) intrinsicHeight;

            viewWidth = width;
            viewHeight = height;

            setMeasuredDimension(viewWidth, viewHeight);
        } else {
            // no movie
            setMeasuredDimension(getSuggestedMinimumWidth(),
                    getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The smaller scale wins so the whole movie fits, and the spare space on the other axis is
        // split evenly. A 100x200 movie in 300x300 gives scale 1.5 and offsetX (300-150)/2 = 75.
        if (scaleX == scaleY) {
            scale = scaleX;
            offsetX = (this.getWidth() - viewWidth) / 2.0f;
            offsetY = (this.getHeight() - viewHeight) / 2.0f;
        } else if (scaleX > scaleY) {
            scale = scaleY;
            offsetX = (viewWidth - intrinsicWidth * scale) / 2;
            offsetY = 0;
        } else {
            scale = scaleX;
            offsetX = 0;
            offsetY = (viewHeight - intrinsicHeight * scale) / 2;
        }

        // Refreshed here because the visibility callbacks may not have fired before the first
        // layout.
        visible = this.getVisibility() == VISIBLE;
        LogUtil.logDebug(TAG, String.format(
                        "onLayout{view (height:%d width:%d) gif_init (height:%d width:%d left:%.2f top:%.2f) mScale:%.6f mScaleX:%.6f mScaleY:%.6f }",
                        viewHeight, viewWidth, intrinsicHeight,
                        intrinsicWidth, offsetX, offsetY, scale,
                        scaleX, scaleY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            // A paused movie is drawn once at movieTime and nothing is rescheduled, so frames stop
            // until something invalidates the view.
            if (!paused) {
                updateMovieTime();
                drawFrame(canvas);
                scheduleRedraw();
            } else {
                drawFrame(canvas);
            }
        }
    }

    @SuppressLint("NewApi")
    private void scheduleRedraw() {
        // No redraw is requested while hidden, which ends the frame loop; a visibility callback
        // that sets the flag again restarts it.
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // From API 16 the next frame is tied to the display's animation timing.
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    private void updateMovieTime() {
        long now = android.os.SystemClock.uptimeMillis();
        if (movieStart == 0) { // first time
            movieStart = now;
        }

        int duration = movie.duration();
        if (duration == 0) {
            duration = DEFAULT_DURATION;
        }

        // Started at 5000, now 7350, duration 1000: (7350-5000)%1000 = 350.
        movieTime = (int) ((now - movieStart) % duration);
    }

    private void drawFrame(Canvas canvas) {

        movie.setTime(movieTime);

        // Saving and restoring the matrix keeps the scale from leaking into any drawing after the
        // movie.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scale, scale);
        // The offsets are pixel values, but the canvas is already scaled, so they are divided by
        // scale. With offsetX 75 and scale 1.5 the movie is drawn at 50, which lands at 75 px.
        movie.draw(canvas, offsetX / scale, offsetY / scale);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Each of these callbacks overwrites visible; the last one to fire decides whether frames
        // keep coming.
        visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = (visibility == VISIBLE);
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = (visibility == VISIBLE);
        scheduleRedraw();
    }

    /**
     * Returns the same flag as isPaused.
     */
    public boolean isMoviePaused() {
        return paused;
    }
}
