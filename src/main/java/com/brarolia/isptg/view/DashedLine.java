/*
 * Draws one light-gray dashed horizontal line across the full width of the view at its vertical
 * middle.
 */
package com.brarolia.isptg.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 虚线分隔线
 */
public class DashedLine extends View {

	private Paint paint = new Paint();
	private Path path = new Path();

	public DashedLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.LTGRAY);
		// Dashes and gaps are 4 pixels each, starting at phase 0.
		paint.setPathEffect(new DashPathEffect(new float[] { 4, 4 }, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Resetting before each draw keeps segments from earlier sizes from piling up in the
		// reused path.
		path.reset();
		path.moveTo(0, getHeight() / 2f);
		path.lineTo(getWidth(), getHeight() / 2f);
		canvas.drawPath(path, paint);
	}
}
