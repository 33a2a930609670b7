/*
 * Shares the app either through a system email chooser or directly through an installed Facebook
 * app, chosen by the "via" attribute. trigger saves the form and then dispatches on that value to
 * shareEmail or shareFacebook. Both paths fill URL parameters in their text from the default
 * account's XML and then URI-decode the result. Values that match neither case are logged as
 * invalid.
 */
package cz.dorvezo.forms.action;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.util.LogUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;

import java.util.List;

/**
 * An action which shares the client using email or a supported social network.
 */
public class ShareAction extends Action
{
	private static final Log LOG = createLog(ShareAction.class);
	private static final String EMAIL = "email";
	private static final String FACEBOOK = "facebook";

	public static class Attributes
		extends Action.Attributes
	{
		/**
		 * The method to share the application. Can be either by email or by a social network.
		 */
		public static final String VIA = "via";
	}

	private String mVia;

	public ShareAction(@Nullable Json.Dict json)
	{
		super(json);
		// With no JSON, mVia stays null and trigger later does nothing.
		mVia = Types.getString(json == null ? null : json.get(Attributes.VIA));
	}

	@Override
	public void trigger(Widget source)
	{
		// Without a "via" value the action returns before saving, so nothing happens at all.
		if (mVia == null) return;
		if (!mController.save()) return;

		// The match is an exact, case-sensitive string comparison, so only "email" or "facebook"
		// select a share path.
		switch (mVia)
		{
			case EMAIL:
			{
				shareEmail();
				break;
			}
			case FACEBOOK:
			{
				shareFacebook();
				break;
			}
			default:
			{
				LogUtil.error(LOG, R.string.forms_action_share_invalid, mVia);
			}
		}
	}

	private void shareEmail()
	{
		String subject = getDecodedResourceText(R.string.share_template_subject);
		// The message resource is parsed as HTML, so the email body is sent as styled text rather
		// than raw markup.
		Spanned message = Html.fromHtml(getDecodedResourceText(R.string.share_template_message));
		startActivity(Intent.createChooser(new Intent()
			.setAction(Intent.ACTION_SEND)
			.setType("text/plain")
			.putExtra(Intent.EXTRA_SUBJECT, subject)
			.putExtra(Intent.EXTRA_TEXT, message),
			AndroidUtil.getResources().getString(R.string.forms_action_share_email_send))
		);
	}

	private void shareFacebook()
	{
		GuiContext guiContext = GuiContext.instance();
		// Decoding runs after parameter replacement, so encoded sequences in the configured URL
		// are decoded as well.
		String facebookUrl = Uri.decode(guiContext.replaceUrlParameters(
			guiContext.facebookShareUrl.get(), getDefaultAccountXml()));
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, facebookUrl);

		// pick the first installed Facebook app able to handle the share
		final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(shareIntent, 0);
		// Candidates are taken in the order the package manager returns them, and the first
		// package whose name contains "facebook" is used.
		for (ResolveInfo resolveInfo : activities)
		{
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			if (activityInfo.applicationInfo.packageName.contains("facebook"))
			{
				shareIntent.setPackage(activityInfo.applicationInfo.packageName);
				startActivity(shareIntent);
				return;
			}
		}
		// Reached only when no resolving package name contains "facebook".
		ToastUtil.longToast(R.string.fb_not_installed);
	}

	private String getDecodedResourceText(int resourceId)
	{
		String text = null;
		try
		{
			String string = AndroidUtil.getResources().getString(resourceId);
			text = Uri.decode(GuiContext.instance().replaceUrlParameters(string, getDefaultAccountXml()));
		}
		catch (Resources.NotFoundException e)
		{
			LOG.error("Could not find resource: " + resourceId + " - " + e.getMessage());
		}
		// A missing resource yields an empty string, so the subject and message passed to the
		// intent are never null.
		return text == null ? "" : text;
	}

	private static Xml getDefaultAccountXml()
	{
		AccountXml defaultAccount = Instance.Registration.getDefaultAccount();
		// Without a default account, an empty "account" element is passed so that parameter
		// replacement still receives an XML node.
		return defaultAccount == null ? new Xml("account") : defaultAccount.getXml();
	}
}
