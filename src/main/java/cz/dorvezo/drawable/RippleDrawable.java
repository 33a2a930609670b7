/*
 * Draws a circle centred in the bounds whose colours and radius follow the view state, and
 * animates the radius on press and release. setState compares the previous and new state sets,
 * picks the disabled, pressed, released, focused or idle case, and sets the two colours and the
 * scale. On press or release, an animateTo method records a start scale and a duration, then posts
 * mUpdater. mUpdater reschedules itself about every 17 ms and eases elapsed time so
 * updateAnimation can move the scale toward 1 or 0. onDraw reads the resulting colours and
 * mCurrentScale.
 */
package cz.dorvezo.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class RippleDrawable extends BaseDrawable {
	// for not pressed element this is zero (0);
	private float mCurrentScale = 0;

	private int mRippleColor;
	private int mRippleBgColor;

	private int mFocusedColor;

	private int mDisabledColor;

	private int mPressedColor;

	private int mDuration = 250;
	private long mStartTime;
	private boolean mRunning;
	private float mAnimationValue;
	private boolean mStopped;
	private Interpolator mInterpolator;

	/**
	 * Runs until mDuration has elapsed, then unschedules itself, clears mRunning and applies value
	 * 1 so the scale lands exactly on its target.
	 */
	private final Runnable mUpdater = new Runnable() {

		@Override
		public void run() {
			final long now = SystemClock.uptimeMillis();
			final long deltaTime = now - mStartTime;
			if (deltaTime < mDuration) {
				// For example, 100 ms into a 250 ms run gives 0.4 before easing.
				float value = (float) deltaTime / mDuration;
				value = mInterpolator.getInterpolation(value);
				scheduleSelf(mUpdater, now + 17L);
				updateAnimation(value);
			} else {
				unscheduleSelf(mUpdater);
				mRunning = false;
				updateAnimation(1);
			}
		}
	};

	public RippleDrawable(ColorStateList colorStateList) {
		super(colorStateList);

		int normalColor = colorStateList.getDefaultColor();

		mInterpolator = new AccelerateDecelerateInterpolator();

		// Any state the list does not define falls back to the default colour.
		mFocusedColor = colorStateList.getColorForState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, normalColor);
		mPressedColor = colorStateList.getColorForState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, normalColor);
		// The negative attribute matches the state where enabled is absent.
		mDisabledColor = colorStateList.getColorForState(new int[] { -android.R.attr.state_enabled }, normalColor);

		int alpha = 130;

		// now manipulate the alphas
		mFocusedColor = getModulatedAlphaColor(alpha, mFocusedColor);
		mPressedColor = getModulatedAlphaColor(alpha, mPressedColor);
		mDisabledColor = getModulatedAlphaColor(alpha, mDisabledColor);
	}

	@Override
	public void onDraw(Canvas canvas, Paint paint) {
		Rect bounds = getBounds();
		int size = Math.min(bounds.width(), bounds.height());

		float scale = mCurrentScale;
		int rippleColor = mRippleColor;
		int rippleBgColor = mRippleBgColor;
		// With 200x100 bounds, size is 100, so scale 0.5 gives radius 25.
		float radius = size / 2f * scale;
		if (scale > 0) {
			// The background circle is always drawn at full half-size and reduced alpha, under the
			// growing ripple.
			if (rippleBgColor != 0) {
				paint.setColor(rippleBgColor);
				paint.setAlpha(decreasedAlpha(Color.alpha(rippleBgColor)));
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), size / 2f, paint);
			}

			if (rippleColor != 0) {
				paint.setColor(rippleColor);
				paint.setAlpha(adjustAlpha(Color.alpha(rippleColor)));
				canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
			}
		}
	}

	@Override
	public boolean setState(int[] stateSet) {

		// check if we are currently pressed
		int [] oldState = getState();
		boolean wasPressed = false;
		for (int i: oldState) {
			if (i == android.R.attr.state_pressed) {
				wasPressed = true;
				break;
			}
		}

		super.setState(stateSet);
		boolean pressed = false, focused = false, enabled = false;
		for (int i : stateSet) {
			if (i == android.R.attr.state_focused) {
				focused = true;
			} else if (i == android.R.attr.state_pressed) {
				pressed = true;
			} else if (i == android.R.attr.state_enabled) {
				enabled = true;
			}
		}
		// Disabled wins over every other flag and shows a static half-size circle.
		if (!enabled) {
			unscheduleSelf(mUpdater);
			mRippleColor = mDisabledColor;
			mRippleBgColor = 0;
			mCurrentScale = 0.5f;
			invalidateSelf();
		} else if (pressed) {
			animateToPressedState();
			mRippleColor = mRippleBgColor = mPressedColor;
		} else if (wasPressed) {
			mRippleColor = mRippleBgColor = mPressedColor;
			animateToNormalState();
		} else if (focused) {
			mRippleColor = mFocusedColor;
			mRippleBgColor = 0;
			mCurrentScale = 1f;
			invalidateSelf();
		} else {
			mRippleColor = 0;
			mRippleBgColor = 0;
			mCurrentScale = 0;
			invalidateSelf();
		}
		// Always reports a change, whatever the state.
		return true;
	}

	// scales the color's alpha by the given alpha (0-255)
	private static int getModulatedAlphaColor(int alpha, int color) {
		int baseAlpha = Color.alpha(color);
		// Adding alpha>>7 turns 255 into 256, so full alpha keeps the base unchanged. With 130 the
		// factor is 131, and a base of 255 becomes (255*131)>>8 = 130.
		int effectiveAlpha = alpha + (alpha >> 7);
		int a = (baseAlpha * effectiveAlpha) >> 8;
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return Color.argb(a, r, g, b);
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	public void animateToPressedState() {
		unscheduleSelf(mUpdater);
		if (mCurrentScale < 1) {
			mRunning = true;
			mStopped = false;
			mAnimationValue = mCurrentScale;
			// The duration scales with the distance left to 1, so starting from 0.4 gives 150 ms.
			mDuration = (int) ((1 - mCurrentScale / 1f) * 250f);
			mStartTime = SystemClock.uptimeMillis();
			scheduleSelf(mUpdater, mStartTime + 17L);
		}
	}

	public void animateToNormalState() {
		unscheduleSelf(mUpdater);
		if (mCurrentScale > 0) {
			mRunning = true;
			mStopped = true;
			mAnimationValue = mCurrentScale;
			// The formula reduces to scale*250, so shrinking from 0.8 takes 200 ms.
			mDuration = (int) ((1 - (mCurrentScale - 1) / -1f) * 250f);
			mStartTime = SystemClock.uptimeMillis();
			scheduleSelf(mUpdater, mStartTime + 17L);
		}
	}

	private void updateAnimation(float value) {
		float newScale = (mStopped ? 0 : 1);
		// Blends linearly from the scale captured at start toward 0 when mStopped is set,
		// otherwise toward 1.
		mCurrentScale = mAnimationValue + ((newScale - mAnimationValue) * value);
		invalidateSelf();
	}

	private int decreasedAlpha(int alpha) {
		// Keeps about 100/256 of the alpha, so 255 becomes 99.
		return (100 * alpha) >> 8;
	}
}
