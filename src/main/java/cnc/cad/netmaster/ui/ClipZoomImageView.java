/*
 * Positions a picture with one Matrix, set as the image matrix, under the avatar border. fitImage
 * resets the matrix to the cover scale whenever the drawable, the view size or the padding
 * changes, and records that scale as the lower limit. Pinches and double taps go through zoomTo,
 * and drags through onTouchEvent; both then call keepFrameCovered, which shifts the picture back
 * so the square frame stays filled. clip() renders the view and cuts that same square out.
 */
package cnc.cad.netmaster.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The picture under ClipImageBorderView on the avatar screen. The user drags it, pinches it
 * and double-taps it (twice the fitted scale, and back); it always covers the square frame,
 * which is centred, horizontalPadding from each side, like the border's circle.
 * clip() returns what lies inside that square.
 */
public class ClipZoomImageView extends ImageView {

	/**
	 * The upper zoom limit is four times fitScale.
	 */
	private static final float MAX_SCALE_FACTOR = 4f;

	private final Matrix matrix = new Matrix();
	/**
	 * Scratch array for reading the matrix, reused to avoid an allocation per call.
	 */
	private final float[] values = new float[9];
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private int horizontalPadding;
	/** The scale at which the picture just covers the frame: the smallest allowed. */
	private float fitScale = 1f;
	private float lastX;
	private float lastY;
	/**
	 * 0 after a finger lifts, so the next move only sets a new anchor instead of jumping.
	 */
	private int lastPointerCount;

	public ClipZoomImageView(Context context) {
		this(context, null);
	}

	public ClipZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX scale type makes the ImageView draw with the image matrix set here, not its own
		// fitting.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The pinch factor is relative, so it multiplies the current scale; zoomTo applies
				// the limits.
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// With fitScale 0.5 a double tap at scale 0.5 zooms to 1.0, and one at 1.0 or
				// beyond returns to 0.5, both around the tap point.
				zoomTo(getScale() < fitScale * 2 ? fitScale * 2 : fitScale, e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setHorizontalPadding(int horizontalPadding) {
		this.horizontalPadding = horizontalPadding;
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Scales the picture to just cover the frame and centres it. */
	private void fitImage() {
		Drawable drawable = getDrawable();
		// ImageView's constructor may set a drawable before this class's fields exist.
		if (getWidth() == 0 || drawable == null || matrix == null) {
			return;
		}
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		if (dw <= 0 || dh <= 0) {
			return;
		}
		int side = getFrameSide();
		// The larger ratio lets both sides cover the frame: a 1000x500 picture in a 600-pixel
		// frame gives max(0.6, 1.2) = 1.2, so it becomes 1200x600 and exactly fills the height.
		fitScale = Math.max(side / (float) dw, side / (float) dh);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		// Centres the scaled picture: in a 720x1280 view that 1200x600 picture is moved by
		// (720-1200)/2 = -240 and (1280-600)/2 = 340.
		matrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
		setImageMatrix(matrix);
	}

	private int getFrameSide() {
		// With padding 60 in a 720-wide view the frame side is 600.
		return getWidth() - 2 * horizontalPadding;
	}

	private float getScale() {
		matrix.getValues(values);
		// The matrix only ever gets uniform scales and translations, so the x scale equals the y
		// scale.
		return values[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		if (getDrawable() == null) {
			return;
		}
		// With fitScale 0.5 a request of 0.3 becomes 0.5 and one of 3 becomes 2.
		scale = Math.max(fitScale, Math.min(scale, fitScale * MAX_SCALE_FACTOR));
		// postScale multiplies the current scale, so the factor is target over current; from 1.0
		// to 2.0 it is 2.
		float factor = scale / getScale();
		matrix.postScale(factor, factor, focusX, focusY);
		keepFrameCovered();
	}

	/** Moves the picture back so that no part of the frame is left uncovered. */
	private void keepFrameCovered() {
		Drawable drawable = getDrawable();
		// Maps the picture's own bounds through the matrix to get where it now sits on screen.
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		int side = getFrameSide();
		float left = horizontalPadding;
		// The frame is centred vertically, matching fitImage and clip.
		float top = (getHeight() - side) / 2f;
		float dx = 0;
		float dy = 0;
		// Since the scale never drops below fitScale the picture is at least as wide as the frame,
		// so only one side can leave a gap and the if/else suffices.
		if (rect.left > left) {
			dx = left - rect.left;
		} else if (rect.right < left + side) {
			dx = left + side - rect.right;
		}
		if (rect.top > top) {
			dy = top - rect.top;
		} else if (rect.bottom < top + side) {
			dy = top + side - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		// Both detectors see every event; the drag below runs alongside them.
		gestureDetector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		// Drags follow the centre of all pointers; it is reset whenever a finger comes or goes.
		float x = 0;
		float y = 0;
		int count = event.getPointerCount();
		for (int i = 0; i < count; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		x /= count;
		y /= count;
		int action = event.getActionMasked();
		// Only moves with the same pointer count as the last event shift the picture, so adding or
		// lifting a finger does not make the centre jump.
		if (action == MotionEvent.ACTION_MOVE && count == lastPointerCount) {
			matrix.postTranslate(x - lastX, y - lastY);
			keepFrameCovered();
		}
		// A leaving pointer is still counted in its own POINTER_UP event, so the count is reset to
		// 0 and the next move only re-anchors.
		lastPointerCount = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_POINTER_UP) ? 0 : count;
		lastX = x;
		lastY = y;
		// Consumes every event once a drawable is set so the gesture keeps arriving.
		return true;
	}

	/** Returns a new bitmap of the square inside the frame, as the picture is now placed. */
	public Bitmap clip() {
		// Renders the whole view into a bitmap of its size; it needs a laid-out view, as
		// createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		int side = getFrameSide();
		// Cuts the same square that keepFrameCovered keeps filled: horizontalPadding from the
		// left, vertically centred.
		Bitmap clipped = Bitmap.createBitmap(bitmap, horizontalPadding, (getHeight() - side) / 2, side, side);
		// createBitmap can return the source bitmap itself, which must not be recycled in that
		// case.
		if (clipped != bitmap) {
			bitmap.recycle();
		}
		return clipped;
	}
}
