/*
 * Renders a titled vertical group of child widgets that are inflated from the "items" attribute.
 * The view holds an optional title, then each child's view in order, then an optional description.
 * A form controller set on the group is forwarded to each child.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.collection.RootViewHandle;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

/**
 * GroupWidget is a virtual container for grouping other widgets. It will be displayed as a titled list on UI.
 */
public class GroupWidget extends WidgetList {

  public static class Attributes extends Widget.Attributes {
    public static final String ITEMS = "items";
  }

  public GroupWidget(Json.Dict dict) {
    super(dict);

    // Without an "items" entry the group is built with no children.
    if (dict != null && dict.containsKey(Attributes.ITEMS)) {
      inflateChildren(dict.get(Attributes.ITEMS));
    }
  }

  @Override
  protected View createView(Activity activity) {
    LinearLayout linearLayout = createParentLayout(activity);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    mHolder.setRoot(new RootViewHandle(linearLayout, this));

    // The title row is added only when a title was given, so an untitled group starts directly
    // with its children.
    if (mTitle != null) {
      TextView title = ViewUtil.API.createTextView(activity, R.attr.settingsGroupNameText);
      title.setText(mTitle);
      linearLayout.addView(title, new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT,
              LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    for (View view : getChildrenViews(activity)) {
      linearLayout.addView(view);
    }

    View descriptionView = createDescriptionView(activity);
    if (descriptionView != null) {
      linearLayout.addView(descriptionView);
    }

    return linearLayout;
  }

  @Override
  public void setFormController(FormController controller) {
    super.setFormController(controller);
    mHolder.getChildrenStream().forEach(w -> w.setFormController(controller));
  }
}
