package com.brinezo.flipview;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Card-flip transitions between the children of a ViewAnimator.
 */
public class AnimationFactory {

	/** The way the card turns: LEFT_RIGHT turns its left edge towards the viewer. */
	public enum FlipDirection {
		LEFT_RIGHT(90f);

		final float degrees;

		FlipDirection(float degrees) {
			this.degrees = degrees;
		}
	}

	static final long FLIP_DURATION = 500;

	/**
	 * Shows the next child of the ViewAnimator (the first after the last) at once, with the
	 * current child turning away and the next one turning in.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		long half = FLIP_DURATION / 2;

		Animation out = new FlipAnimation(0, dir.degrees);
		out.setDuration(half);
		out.setInterpolator(new AccelerateInterpolator());

		Animation in = new FlipAnimation(-dir.degrees, 0);
		in.setDuration(half);
		in.setStartOffset(half);
		in.setInterpolator(new DecelerateInterpolator());

		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		viewAnimator.showNext();
	}

	/** Turns a view about its vertical centre line from one angle to another. */
	static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private Camera camera;
		private float centerX, centerY;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			setFillAfter(false);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			camera = new Camera();
			centerX = width / 2f;
			centerY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
			// The turned-away half is hidden, so only one face shows at a time.
			t.setAlpha(Math.abs(degrees) >= 89f ? 0f : 1f);
		}
	}
}
