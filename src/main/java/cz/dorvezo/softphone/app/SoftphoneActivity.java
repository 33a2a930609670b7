package cz.dorvezo.softphone.app;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;

/**
 * Base of the softphone screens: applies the default system bar colours when created.
 */
public abstract class SoftphoneActivity extends Activity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDefaultSystemBarColors();
	}

	/** Colours the status bar like the action bar. Screens with their own header colour override this. */
	public void setDefaultSystemBarColors() {
		setStatusBarColor(AndroidUtil.getColor(R.color.actionbar_background_color));
	}
}
