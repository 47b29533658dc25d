package com.melvera.redkangaroo.teacher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scan overlay: darkens all but a centred square and sweeps a laser line across it.
 */
public final class ViewfinderView extends View {
	private final Paint paint = new Paint();
	private int laser;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Five-eighths of the shorter side; for 480 x 800 this gives side 300, left 90, top 250.
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		paint.setColor(0x60000000);
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, top + side, paint);
		canvas.drawRect(left + side, top, width, top + side, paint);
		canvas.drawRect(0, top + side, width, height, paint);
		paint.setColor(0xffff0000);
		// Wraps at side, so with side 300 the line steps 8, 16, ..., 296, then 304 % 300 = 4.
		laser = (laser + 8) % side;
		canvas.drawRect(left, top + laser, left + side, top + laser + 2, paint);
		postInvalidateDelayed(80L, left, top, left + side, top + side);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
