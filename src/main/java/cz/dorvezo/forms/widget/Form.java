/*
 * Builds the root of a widget tree from a JSON array and renders it as a vertical layout with a
 * toolbar on top and the children stacked inside a scroll view. The static inflate methods return
 * null, with a warning, for null or non-array JSON, and the constructor passes an empty attribute
 * dictionary to the list base before inflating the array items as children. Reset gathers every
 * keyed widget in the tree, then resets and reloads each one from storage. A form controller set
 * on the form is passed on to each direct child.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.collection.RootViewHandle;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;

import java.util.HashSet;

/**
 * Form is a root item of a form hierarchy.
 */
public class Form extends WidgetList {

  private static final Log LOG = new Log(Form.class);
  private static final Json.Dict EMPTY = new Json.Dict();

  public static Form inflate(Context context, Json json) {
    if (json == null) {
      LOG.warning("Null JSON");
      return null;
    }

    if (!json.isArray()) {
      LOG.warning("Invalid JSON type: %d", json.getType());
      return null;
    }

    return inflate(context, json.asArray());
  }

  public static Form inflate(Context context, Json.Array array) {
    if (array == null) return null;
    return new Form(context, array);
  }

  protected Form(Context context, Json.Array array) {
    super(EMPTY);
    attachBaseContext(context);
    inflateChildren(array);
  }

  @Override
  protected View createView(Activity activity) {
    LinearLayout root = new LinearLayout(activity);
    // The root handle is registered with this form as its owner before the child views are built.
    mHolder.setRoot(new RootViewHandle(root, this));

    ScrollView scroll = createScrollView(activity);
    scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    scroll.setId(R.id.content);
    // Fill-viewport stretches the child layout to the scroll view's height when the form content
    // is shorter than the screen.
    scroll.setFillViewport(true);
    LinearLayout scrollchild = new LinearLayout(activity);
    scrollchild.setOrientation(LinearLayout.VERTICAL);
    for (View view : getChildrenViews(activity)) {
      scrollchild.addView(view);
    }
    scroll.addView(scrollchild);

    root.setOrientation(LinearLayout.VERTICAL);
    // Making the root focusable and requesting focus on it lets the root, rather than the first
    // input field, hold focus when the form is shown.
    root.setFocusableInTouchMode(true);
    // The toolbar is inflated into the root before the scroll view is added, so it sits above the
    // content.
    activity.getLayoutInflater().inflate(R.layout.toolbar, root);
    root.addView(scroll);
    root.requestFocus();

    return root;
  }

  public void reset(Storage storage) {
    // A set is used so that a widget reached more than once through the tree is reset only once.
    HashSet<KeyedWidget> widgets = new HashSet<>();
    collectKeys(widgets);

    for (KeyedWidget widget : widgets) {
      reset(storage, widget);
    }
  }

  public void reset(Storage storage, KeyedWidget widget) {
    // Reset clears the stored value first, and load then reads back whatever the storage now
    // returns.
    widget.reset(storage);
    widget.load(storage);
  }

  @Override
  public void setFormController(FormController controller) {
    super.setFormController(controller);
    mHolder.getChildrenStream().forEach(w -> w.setFormController(controller));
  }
}
