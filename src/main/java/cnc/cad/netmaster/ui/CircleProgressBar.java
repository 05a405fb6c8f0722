/*
 * Draws a circular progress ring with a gradient track, an overlay arc tied to the current
 * progress, centred text and a thumb image on the ring. The constructor and field initialisers
 * load the thumb bitmap and set its half-width as the ring inset, and the setters store state and
 * trigger a redraw. onDraw reads that state in one pass: it sizes the ring, draws the track and
 * overlay arc, then the text, then the thumb.
 */
package cnc.cad.netmaster.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cnc.cad.netmaster.R;

/**
 * 自定义ProgressBar
 */
public class CircleProgressBar extends View {
	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Field initialisers run after super() and before this line, so the thumb bitmap is
		// already decoded here.
		thumbOffset = thumbBitmap.getWidth() / 2;
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int min;
		if (width != height) {
			min = Math.min(width, height);
		} else {
			min = width;
		}
		paint.setAntiAlias(true);
		int cx = width / 2;
		int cy = height / 2;
		// Insetting the radius by half the thumb width keeps the thumb bitmap inside the view when
		// it sits on the ring.
		int radius = min / 2 - thumbOffset;
		arcBounds.left = cx - radius;
		arcBounds.top = cy - radius;
		arcBounds.right = cx + radius;
		arcBounds.bottom = cy + radius;

		Shader shader = new LinearGradient(arcBounds.left + radius,
				arcBounds.top - 2, arcBounds.left + radius,
				arcBounds.bottom + 2, new int[] {
						Color.argb(255, 197, 104, 213),
						Color.argb(255, 138, 143, 234) }, null,
				Shader.TileMode.REPEAT);
		paint.setShader(shader);
		canvas.drawColor(Color.TRANSPARENT);
		paint.setStrokeWidth(dpToPixels(strokeWidth));
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawArc(arcBounds, -90, 360, false, paint);
		// The shader is cleared first because, while set, it would override the solid colour set
		// on the next line.
		paint.setShader(null);
		paint.setColor(Color.rgb(150, 218, 26));
		if (showText) {
			canvas.drawArc(arcBounds, -90, 0, false, paint);
		} else {
			// The sweep is negative, so the arc runs anticlockwise from the top; for 75 of 100 it
			// is 75/100*360-360 = -90, covering the last quarter of the ring.
			canvas.drawArc(arcBounds, -90, (float) progress
					/ (float) maxProgress * 360 - 360, false, paint);
		}

		paint.setColor(Color.rgb(255, 187, 1));
		paint.setStrokeWidth(1);
		String text = progress + "%";
		if (showText) {
			text = textInfo;
		}

		int textSize = min / 5;
		paint.setTextSize(textSize);
		int textWidth = (int) paint.measureText(text, 0, text.length());
		paint.setStyle(Paint.Style.FILL);
		// The text is centred horizontally by its measured width; adding half the text size to cy
		// places the baseline so the glyphs sit around the centre.
		canvas.drawText(text, cx - textWidth / 2, cy - 5 + (textSize / 2),
				paint);
		if (!showText && progress != maxProgress) {
			int thumbX;
			int thumbY;
			float progressFraction = (float) progress / (float) maxProgress;// 目前的进度百分比
			// The angle maps progress to a clockwise position from the top: at fraction 0 it is
			// PI, giving (cx, cy-radius); at 0.25 it is PI/2, giving (cx+radius, cy).
			float angle = (float) (Math.PI - 2 * Math.PI * progressFraction);
			thumbX = (int) (cx + radius * Math.sin(angle));// 小圆点的X坐标
			thumbY = (int) (cy + radius * Math.cos(angle));// 小圆点的Y坐标
			canvas.drawBitmap(thumbBitmap, thumbX - thumbOffset, thumbY
					- thumbOffset, null);
		}
	}

	private Paint paint;
	private RectF arcBounds;
	private int maxProgress = 100;// 最大进度
	private int progress = 50;// 当前进度
	private int strokeWidth = 2;// 圆环描边宽度
	private boolean showText;
	private String centerString;
	private String textInfo = "";

	private Bitmap thumbBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.icon_progressbar_thumb);
	private int thumbOffset = 4;

	{
		arcBounds = new RectF();
	}

	public void setIsShowText(boolean showText) {
		this.showText = showText;
		invalidate();
	}

	public void setTextInfo(String textInfo) {
		this.textInfo = textInfo;
		invalidate();
	}

	/**
	 * 获取当前最大进度
	 */
	public int getMaxProgress() {
		return maxProgress;
	}

	/**
	 * 设置最大进度
	 */
	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	/**
	 * 设置当前进度
	 */
	public void setProgress(int progress) {
		// Values are clamped to 0..maxProgress, so setting 150 with a maximum of 100 stores 100.
		if (progress < 0) {
			this.progress = 0;
		} else if (progress > maxProgress) {
			this.progress = maxProgress;
		} else {
			this.progress = progress;
		}
		invalidate();
	}

	public String getmCenterString() {
		return centerString;
	}

	public void setmCenterString(String centerString) {
		this.centerString = centerString;
	}

	private int dpToPixels(int dp) {

		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getContext().getResources().getDisplayMetrics());
	}

	/**
	 * The value is stored as given, and postInvalidate lets a thread other than the UI thread
	 * request the redraw.
	 */
	public void setProgressNotInUiThread(int progress) {
		this.progress = progress;
		this.postInvalidate();
	}
}
