package cz.dorvezo.forms.action;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.gui.R;
import cz.dorvezo.reflect.JsonInflater;
import cz.dorvezo.util.LogUtil;
import cz.dorvezo.util.Types;

/**
 * An action that opens a nested form activity, optionally with a specific form name
 * and with a title (passed as the LABEL extra).
 */
public class FormAction extends Action
{
	private static final Log LOG = createLog(FormAction.class);
	private static final JsonInflater<Activity> TYPES_INFLATER = new JsonInflater<>(Activity.class, new Class<?>[0]);

	public static class Attributes
		extends Action.Attributes
	{
		/**
		 * Name of the form XML to open.
		 */
		public static final String NAME = "name";
		/**
		 * Type of the form to open.
		 */
		public static final String TYPE = "type";
		/**
		 * Title of the form to open.
		 */
		public static final String TITLE = "title";
	}

	private String mName;
	private String mType;
	private String mTitle;

	public FormAction(@Nullable Json.Dict json)
	{
		super(json);
		if (json != null)
		{
			mName = Types.getString(json.get(Attributes.NAME));
			mType = Types.getString(json.get(Attributes.TYPE));
			mTitle = Types.getString(json.get(Attributes.TITLE));
		}
	}

	@Override
	public void trigger(Widget source)
	{
		if (!mController.save()) return;

		Context ctx = AndroidUtil.getContext();
		Class<?> target = getNestedFormClass();

		// Log and fail
		if (target == null) return;

		Intent intent = new Intent(ctx, target);
		if (mName != null) intent.putExtra("FORM_NAME", mName);
		String title = mTitle != null ?
			mTitle :
			source.getTitleJson();
		if (title != null) intent.putExtra("LABEL", title);
		mController.open(intent);
	}

	public Class<?> getNestedFormClass()
	{
		cz.dorvezo.app.Activity lastActivity = Activity.getLast();
		Class<?> target =
			mType != null ?
				TYPES_INFLATER.find(mType) :
				lastActivity != null ?
					lastActivity.getClass() :
					null;
		if (target == null)
		{
			LogUtil.error(LOG, R.string.forms_action_invalid, mType);
			return null;
		}
		return target;
	}

	public String getType()
	{
		return mType;
	}
}
