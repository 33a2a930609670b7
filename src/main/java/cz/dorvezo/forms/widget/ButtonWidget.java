/*
 * Widget that renders its title as a button, with the description view below it when one exists.
 * Both are stacked in a vertical layout sized to their content.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

public class ButtonWidget extends Widget {

	private static final Log LOG = Widget.createLog(ButtonWidget.class);

	public ButtonWidget(Json.Dict json) {
		super(json);
	}

	@Override
	protected View createView(Activity act) {
		
		// A button needs a title, so without one nothing is drawn and the error is logged.
		if (mTitle == null) {
			LOG.error("No title");
			return null;
		}
		
		LinearLayout top = new LinearLayout(act);
		top.setOrientation(LinearLayout.VERTICAL);
		
		Button button = ViewUtil.API.createButton(act, R.attr.settingsTitleTextStyle);
		
		button.setText(mTitle);
		button.setContentDescription(mTitle);

        top.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		View description = createDescriptionView(act);
		// createDescriptionView may return null, in which case only the button is shown.
		if (description != null)
			top.addView(description, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		return top;
	}
}
