/*
 * Draws one filled circle in the color from ColorIds, centered on the view's bottom edge;
 * setRadius changes its size and redraws.
 */
package ru.yandex.speechkit.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.yandex.speechkit.ColorIds;

@SuppressLint("Instantiatable")
class CircleView extends View {
	private float radius;
	private final Paint paint = new Paint();

	public CircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(ColorIds.colorId));
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A radius of 0 is replaced on first draw by a third of the height, using integer
		// division: a height of 100 gives 33.
		if (radius == 0) {
			radius = getHeight() / 3;
		}
		canvas.drawCircle(getWidth() / 2, getHeight(), radius, paint);
	}
}
