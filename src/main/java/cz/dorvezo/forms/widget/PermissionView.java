/*
 * A compound view that inflates form_permission_view and fills it with an icon, title and
 * description from its styled XML attributes. The title is also formatted into the accessibility
 * descriptions of the grant button and the granted icon. Callers pick one of two display modes.
 * adjustForPermissionState shows either the button or the granted icon.
 * adjustForDialerOrBatteryOptimization always shows the button, labelled reset or grant, and
 * rewires its click to the reset or request listener. Listeners are looked up at click time, so
 * they may be set after construction.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.compat.ViewCompat;
import cz.dorvezo.gui.R;

public class PermissionView extends RelativeLayout {
	private AppCompatImageView mImageView;
	private TextView mTitleView;
	private TextView mDescriptionView;
	private Button mSwitchView;
	private ImageView mPermissionGrantedImageView;
	private OnPermissionRequested mOnPermissionRequested;
	private OnPermissionReset mOnPermissionReset;

	public PermissionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.form_permission_view, this);
		mImageView = findViewById(R.id.permission_icon);
		mTitleView = findViewById(R.id.permission_title);
		mDescriptionView = findViewById(R.id.permission_desc);
		mSwitchView = findViewById(R.id.permission_switch);
		mPermissionGrantedImageView = findViewById(R.id.permission_granted);
		// The default click path, which calls the request listener; a null listener makes the
		// click do nothing.
		mSwitchView.setOnClickListener((v) -> {
			if (mOnPermissionRequested != null) {
				mOnPermissionRequested.onPermissionRequested(this);
			}
		});

		// The typed array is recycled in the finally block, even if reading an attribute throws.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PermissionView);

		try {
			CharSequence title = ViewCompat.getText(context, typedArray,  R.styleable.PermissionView_permission_title);

			// 0 is passed when no icon attribute is set.
			mImageView.setImageResource(typedArray.getResourceId(R.styleable.PermissionView_permission_icon, 0));
			mTitleView.setText(title);
			mTitleView.setContentDescription(title);
			mDescriptionView.setContentDescription(ViewCompat.getText(context, typedArray,  R.styleable.PermissionView_permission_description));
			mDescriptionView.setText(ViewCompat.getText(context, typedArray,  R.styleable.PermissionView_permission_description));

			// The title is passed as the format argument of both accessibility strings.
			mPermissionGrantedImageView.setContentDescription(AndroidUtil.getResources().getString(R.string.form_permission_granted_cd, title));
			mSwitchView.setContentDescription(AndroidUtil.getResources().getString(R.string.form_permission_grant_cd, title));
		} finally {
			typedArray.recycle();
		}
	}

	public void adjustForPermissionState(boolean permissionGranted) {
		// Exactly one of the two views is visible: the button while not granted, the check icon
		// once granted.
		mSwitchView.setVisibility(permissionGranted ? GONE : VISIBLE);
		mPermissionGrantedImageView.setVisibility(permissionGranted ? VISIBLE : GONE);
	}

	public void adjustForDialerOrBatteryOptimization(boolean granted) {
		mSwitchView.setVisibility(VISIBLE);
		// In this mode the button stays visible in both states; only its label and click target
		// change.
		mSwitchView.setText(AndroidUtil.getResources().getString(granted ? R.string.reset : R.string.grant));
		mPermissionGrantedImageView.setVisibility(GONE);
		if (granted) {
			// Replaces the constructor's click listener. A later call with false puts back a
			// request listener.
			mSwitchView.setOnClickListener((v) -> {
				if (mOnPermissionReset != null) {
					mOnPermissionReset.onPermissionReset(this);
				}
			});
		} else {
			mSwitchView.setOnClickListener((v) -> {
				if (mOnPermissionRequested != null) {
					mOnPermissionRequested.onPermissionRequested(this);
				}
			});
		}
	}

	public void setOnPermissionRequested(OnPermissionRequested onPermissionRequested) {
		mOnPermissionRequested = onPermissionRequested;
	}

	public void setOnPermissionReset(OnPermissionReset onPermissionReset) {
		mOnPermissionReset = onPermissionReset;
	}

	public interface OnPermissionRequested {
		void onPermissionRequested(PermissionView permissionView);
	}

	public interface OnPermissionReset {
		void onPermissionReset(PermissionView permissionView);
	}
}
