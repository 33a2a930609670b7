package cz.dorvezo.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.graphics.ColorUtils;

/**
 * The value bubble of a slider. Closed, it is a circle of the handle's size at the bottom of the
 * bounds; open, it is a drop whose round part fills the top square of the bounds and whose point
 * looks down at the handle. It grows from one to the other when pressed and shrinks back when
 * released, changing from the primary to the secondary colour on the way.
 */
public class IndicatorDrawable extends BaseDrawable {
	private static final int DURATION = 250;
	private static final long FRAME = 16L;

	private final int mClosedSize;
	private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();
	private final Matrix mMatrix = new Matrix();

	private int mPrimaryColor;
	private int mSecondaryColor;
	private int mExternalOffset;
	private OnIndicatorTransitionListener mListener;

	/** 0 closed, 1 open. */
	private float mOpen = 0;
	private float mAnimationFrom;
	private float mAnimationTo;
	private int mDuration;
	private long mStartTime;
	private boolean mRunning;

	private final Runnable mUpdater = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			float fraction = mDuration > 0 ? Math.min(1f, (float) (now - mStartTime) / mDuration) : 1f;
			mOpen = mAnimationFrom + (mAnimationTo - mAnimationFrom) * mInterpolator.getInterpolation(fraction);
			updatePath();
			invalidateSelf();
			if (fraction < 1f) {
				scheduleSelf(mUpdater, now + FRAME);
				return;
			}
			mRunning = false;
			if (mListener != null) {
				if (mAnimationTo == 1f) {
					mListener.onTransitionStart();
				} else {
					mListener.onTransitionEnd();
				}
			}
		}
	};

	/**
	 * @param closedSize the diameter of the closed bubble in pixels
	 */
	public IndicatorDrawable(ColorStateList fillColor, int closedSize) {
		super(fillColor);
		mClosedSize = closedSize;
		mPrimaryColor = mSecondaryColor = fillColor.getDefaultColor();
	}

	/**
	 * @param primary   the colour of the closed bubble
	 * @param secondary the colour of the open bubble
	 */
	public void setColors(int primary, int secondary) {
		mPrimaryColor = primary;
		mSecondaryColor = secondary;
		invalidateSelf();
	}

	/**
	 * @param offset how far below the bounds the handle's bottom is, in pixels
	 */
	public void setExternalOffset(int offset) {
		mExternalOffset = offset;
		updatePath();
	}

	public void setOnIndicatorTransitionListener(OnIndicatorTransitionListener listener) {
		mListener = listener;
	}

	/**
	 * @return the current outline, convex
	 */
	public Path getPath() {
		return mPath;
	}

	@Override
	public void onDraw(Canvas canvas, Paint paint) {
		int color = ColorUtils.blendARGB(mPrimaryColor, mSecondaryColor, mOpen);
		paint.setColor(color);
		paint.setAlpha(adjustAlpha(Color.alpha(color)));
		canvas.drawPath(mPath, paint);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		updatePath();
	}

	public void animateToPressedState() {
		animateTo(1f);
	}

	public void animateToNormalState() {
		animateTo(0f);
	}

	/**
	 * The duration is the part of the full one that the remaining distance takes.
	 */
	private void animateTo(float target) {
		unscheduleSelf(mUpdater);
		mAnimationFrom = mOpen;
		mAnimationTo = target;
		mDuration = (int) (Math.abs(target - mOpen) * DURATION);
		mStartTime = SystemClock.uptimeMillis();
		mRunning = true;
		scheduleSelf(mUpdater, mStartTime + FRAME);
	}

	@Override
	public void start() {
	}

	/**
	 * Stops a running transition where it is, without telling the listener.
	 */
	@Override
	public void stop() {
		unscheduleSelf(mUpdater);
		mRunning = false;
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	/**
	 * A square with rounded corners, turned by 45 degrees so that its bottom-right corner points
	 * down; that corner sharpens as the bubble opens, the others stay round.
	 */
	private void updatePath() {
		Rect bounds = getBounds();
		mPath.reset();
		if (bounds.isEmpty()) {
			return;
		}

		float openSize = bounds.width();
		float size = mClosedSize + (openSize - mClosedSize) * mOpen;
		float closedCenterY = bounds.bottom + mExternalOffset - mClosedSize / 2f;
		float openCenterY = bounds.top + openSize / 2f;
		float centerX = bounds.centerX();
		float centerY = closedCenterY + (openCenterY - closedCenterY) * mOpen;

		float round = size / 2f;
		float point = round * (1f - mOpen);
		mRect.set(centerX - round, centerY - round, centerX + round, centerY + round);
		mPath.addRoundRect(mRect, new float[] { round, round, round, round, point, point, round, round }, Path.Direction.CW);
		mMatrix.setRotate(45, centerX, centerY);
		mPath.transform(mMatrix);
	}

	/**
	 * Told when a transition has run to its end.
	 */
	public interface OnIndicatorTransitionListener {
		/** The bubble has opened. */
		void onTransitionStart();

		/** The bubble has closed. */
		void onTransitionEnd();
	}
}
