package com.brinezo.circularprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A goal wheel: a ring whose arc covers value x 360 degrees (a full ring from 1 up), drawn in
 * the foreground colour over a wider glow. With gradual change on, the arc grows or shrinks
 * towards a new value over a short while instead of jumping to it.
 */
public class ProgressIndicator extends View {
	private static final float STEP = 0.02f;	// share of a turn moved per frame

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	private float value;		// target fraction
	private float shownValue;	// fraction drawn now, at most 1
	private boolean gradualChange = true;

	public ProgressIndicator(Context context) {
		this(context, null);
	}

	public ProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (Paint p : new Paint[] {trackPaint, glowPaint, arcPaint}) {
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeCap(Paint.Cap.ROUND);
		}
		trackPaint.setStrokeCap(Paint.Cap.BUTT);
		trackPaint.setColor(0x33808080);
		arcPaint.setColor(0xFFADAD1E);
		glowPaint.setColor(0x80EBDF5C);
	}

	/** The share of the goal reached: 0 is an empty ring, 1 and above a full one. */
	public void setValue(float value) {
		this.value = Math.max(0f, value);
		if (!gradualChange) shownValue = Math.min(this.value, 1f);
		invalidate();
	}

	public float getValue() {
		return value;
	}

	/** Off: the arc shows the value at once. */
	public void setGradualChange(boolean gradualChange) {
		this.gradualChange = gradualChange;
		if (!gradualChange) shownValue = Math.min(value, 1f);
		invalidate();
	}

	public void setForegroundColor(int color) {
		arcPaint.setColor(color);
		invalidate();
	}

	/** The glow's colour is drawn half transparent. */
	public void setGlowColor(int color) {
		glowPaint.setColor((color & 0x00FFFFFF) | 0x80000000);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0) return;
		float stroke = size * 0.08f;
		float glow = stroke * 1.8f;
		float inset = glow / 2;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		oval.set(left + inset, top + inset, left + size - inset, top + size - inset);

		trackPaint.setStrokeWidth(stroke);
		glowPaint.setStrokeWidth(glow);
		arcPaint.setStrokeWidth(stroke);

		canvas.drawOval(oval, trackPaint);
		float sweep = shownValue * 360f;
		if (sweep > 0) {
			canvas.drawArc(oval, -90, sweep, false, glowPaint);
			canvas.drawArc(oval, -90, sweep, false, arcPaint);
		}

		float target = Math.min(value, 1f);
		if (shownValue != target) {
			float diff = target - shownValue;
			shownValue = Math.abs(diff) <= STEP ? target : shownValue + Math.signum(diff) * STEP;
			postInvalidateOnAnimation();
		}
	}
}
