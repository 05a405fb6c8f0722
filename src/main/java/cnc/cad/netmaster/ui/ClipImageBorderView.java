/*
 * Draws a dimmed overlay with a clear circular window in the centre, plus a grey ring around that
 * window. On each draw it throws away the previous mask bitmap and builds a new one, so the mask
 * always matches the current size and padding. The circle radius is half the width minus the
 * horizontal padding, plus 2 pixels.
 */
package cnc.cad.netmaster.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ClipImageBorderView extends View {
	
	private int borderWidth = 2;
	private int horizontalPadding;
	/**
	 * 蒙版bitmap
	 */
	private Bitmap maskBitmap;

	/**
	 * 绘制的画笔
	 */
	private Paint borderPaint;

	public ClipImageBorderView(Context context) {
		this(context, null);
	}

	public ClipImageBorderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClipImageBorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The 2 dp default becomes pixels here; on a density-2 screen that is 4 px.
		borderWidth = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, borderWidth, getResources()
						.getDisplayMetrics());
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (maskBitmap != null) {
			// The old mask is recycled before being replaced, so each frame holds only one mask
			// bitmap.
			maskBitmap.recycle();
		}
		// 绘制蒙版
		maskBitmap = getMaskBitmap();
		canvas.drawBitmap(maskBitmap, 0, 0, null);
		borderPaint.setColor(Color.parseColor("#c8c8c8"));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		canvas.drawCircle(getWidth() / 2, getHeight() / 2,
				(getWidth() - horizontalPadding*2) / 2 +2 , borderPaint);
	}

	/**
	 * No invalidate here, so the new padding only shows on the next draw.
	 */
	public void setHorizontalPadding(int horizontalPadding) {
		this.horizontalPadding = horizontalPadding;
	}

	/**
	 * 生成中间为透明圆形的半透明蒙版
	 */
	private Bitmap getMaskBitmap() {
		Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		Canvas cs = new Canvas(bm);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		cs.drawColor(Color.BLACK);
		// With DST_OUT at alpha 100, the fill removes about 100/255 of the black, leaving a
		// translucent dark layer.
		p.setAlpha(100);
		cs.drawRect(0, 0, getWidth(), getHeight(), p);
		p.setAlpha(255);
		cs.drawColor(Color.TRANSPARENT);
		// At full alpha, DST_OUT makes the circle fully transparent; with width 400 and padding
		// 50, the radius is 152.
		cs.drawCircle(getWidth() / 2, getHeight() / 2,
				(getWidth() - horizontalPadding * 2) / 2 + 2, p);
		cs.save(Canvas.ALL_SAVE_FLAG);
		cs.restore();
		return bm;
	}

}
