package cz.dorvezo.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.theme.res.ResourcesProvider;
import cz.dorvezo.util.LocaleUtil;

/**
 * Base of the application's activities: shows them in the application's chosen language, takes
 * their texts from the strings loader, and applies the theme's stylesheet to their content.
 */
public abstract class ThemedActivity extends AppCompatActivity
{
	private Resources mResourcesBase;
	private Resources mResources;

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(LocaleUtil.apply(base));
	}

	/**
	 * The wrapper is rebuilt whenever the underlying resources change.
	 */
	@Override
	public Resources getResources()
	{
		Resources base = super.getResources();
		if (base != mResourcesBase)
		{
			mResourcesBase = base;
			mResources = ResourcesProvider.create(base, AndroidUtil.stringsLoader);
		}
		return mResources;
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		// The wrapper holds a copy of the old configuration.
		mResourcesBase = null;
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Each new content is themed as it is set.
	 */
	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		View content = getContentView();
		if (content != null)
			Theme.instance().apply(content);
	}

	/**
	 * @return the view that holds the content of this activity, or null before the window exists
	 */
	public View getContentView()
	{
		return findViewById(android.R.id.content);
	}

	/**
	 * Also makes the status bar icons dark on a light colour, and light on a dark one.
	 */
	public void setStatusBarColor(@ColorInt int color)
	{
		getWindow().setStatusBarColor(color);
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
				.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(color) > 0.5);
	}
}
