package cz.dorvezo.forms.action;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.WebViewActivity;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Util;

/**
 * An action which attempts to open an URL reference. If the external attribute is true or the device
 * doesn't support WebView, then an external application will attempt to handle the URL.
 * Otherwise a WebView will open the URL.
 *
 * @see WebViewActivity
 */
public class LinkAction extends Action
{
	private static final Log LOG = createLog(LinkAction.class);

	public static class Attributes
		extends Action.Attributes
	{
		/**
		 * Whether or not the URL should be opened in a WebView or an external application.
		 */
		public static final String EXTERNAL = "external";
		/**
		 * Link reference to open.
		 */
		public static final String HREF = "href";
	}

	private Boolean mExternal = null;
	private String mHref;

	public LinkAction(@Nullable Json.Dict json)
	{
		super(json);

		if (json != null)
		{
			mExternal = Types.getBool(json.get(Attributes.EXTERNAL));
			mHref = Types.getString(json.get(Attributes.HREF));
		}

		if (mHref != null)
		{
			String defaultAccountId = Instance.Registration.getDefaultAccountId();
			if (!TextUtils.isEmpty(defaultAccountId))
			{
				mHref = GuiContext.instance().replaceUrlParameters(mHref,
					Instance.Registration.getAccount(defaultAccountId).getXml());
			}
		}
		else
		{
			LOG.error("Link reference required");
		}
	}

	@Override
	public void trigger(Widget source)
	{
		if (mHref == null) return;
		if (!mController.save()) return;

		boolean externalNotRequired = !CollectionUtil.coalesce(mExternal, Boolean.FALSE);

		if (externalNotRequired && Util.isWebViewAvailable())
		{
			// attempt to open using WebView
			Intent intent = new Intent(AndroidUtil.getContext(), WebViewActivity.class);
			intent.putExtra("extra_url", mHref);
			String title = source.getTitleJson();
			if (title != null)
				intent.putExtra("LABEL", title);
			startActivity(intent);
		}
		else
		{
			// attempt to open using external application
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mHref));

			if (intent.resolveActivity(AndroidUtil.getContext().getPackageManager()) != null)
			{
				startActivity(intent);
			}
			else
			{
				LOG.error("No application can open URL: %s", mHref);
				String message = AndroidUtil.getResources().getString(R.string.forms_action_link_unhandled, mHref);
				ToastUtil.shortToast(message);
			}
		}
	}
}
