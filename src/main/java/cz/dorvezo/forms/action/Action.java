package cz.dorvezo.forms.action;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.Inflater;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.gui.R;

/**
 * Base of form actions: what happens when the user taps a widget. An action is the click listener
 * of its widget's view and finds the widget through the view's {@code R.id.forms_widget} tag.
 */
public abstract class Action extends Item implements View.OnClickListener
{
	private static final Log LOG = createLog(Action.class);
	private static final Inflater<Action> INFLATER = new Inflater<>(Action.class);

	public static class Attributes
		extends Item.Attributes
	{
	}

	@Nullable
	protected FormController mController;

	protected Action(@Nullable Json.Dict json)
	{
		super(json);
	}

	/**
	 * Inflates the action named by the "@" type of the dict (or by a plain string), or returns
	 * null for null JSON and unknown types.
	 */
	public static Action inflate(Context context, Json json)
	{
		return (Action) Item.inflate(context, json, INFLATER);
	}

	public void setController(@Nullable FormController controller)
	{
		mController = controller;
	}

	/**
	 * Performs the action.
	 *
	 * @param source the widget that was tapped
	 */
	public abstract void trigger(Widget source);

	/**
	 * Triggers the action for the widget of the clicked view. Without a form controller or a
	 * widget nothing happens.
	 */
	@Override
	public void onClick(View view)
	{
		Object widget = view.getTag(R.id.forms_widget);
		if (!(widget instanceof Widget)) {
			LOG.warning("Click on a view without a widget");
			return;
		}
		if (mController == null) {
			LOG.warning("No form controller for action of %s", ((Widget) widget).getId());
			return;
		}
		trigger((Widget) widget);
	}
}
