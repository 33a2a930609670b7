/*
 * Opens this app's own listing in an installed store app by sending an ACTION_VIEW intent with a
 * market details URI built from the package name. The form is saved first; if no activity can take
 * the intent, the failure is only logged through a string resource, with no message shown to the
 * user.
 */
package cz.dorvezo.forms.action;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.LogUtil;

/**
 * An action which opens the client in the Android store.
 */
public class MarketAction extends Action
{
	private static final Log LOG = createLog(MarketAction.class);

	public MarketAction(@Nullable Json.Dict json)
	{
		super(json);
	}

	@Override
	public void trigger(Widget source)
	{
		// A failed save stops the action before the form is left.
		if (!mController.save()) return;

		try
		{
			startActivity(new Intent()
				.setAction(Intent.ACTION_VIEW)
				.setData(Uri.parse("market://details?id="+AndroidUtil.getContext().getPackageName())));
		}
		catch (ActivityNotFoundException ex)
		{
			LogUtil.error(LOG, R.string.forms_action_market_not_found);
		}
	}
}
