/*
 * Base class for form widgets built from a JSON dictionary: the constructor reads the action,
 * condition, icon, tint, title, HTML flag and description once, and subclasses supply the actual
 * view through createView. A widget holds one value, converted to the type set by setValueType;
 * valueChanged lets every bound OnValueChangedListener veto a change on the calling thread, stores
 * it, then posts the notification through AndroidUtil.handler. getView builds the view on first
 * use and caches it, tags it with this widget, ties condition changes to its visibility and wires
 * the action as its click handler. The create*View helpers build styled title, icon, description,
 * scroll, layout and separator views for subclasses.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.AttrRes;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.ConditionOwner;
import cz.dorvezo.forms.FormController;
import cz.dorvezo.forms.Inflater;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.ListenerHolder;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

@AnyThread
public abstract class Widget extends Item implements ConditionOwner {
    private static final Log LOG = createLog(Widget.class);
    private static final Inflater<Widget> INFLATER = new Inflater<>(Widget.class);

    /**
     * JSON keys read by the constructor; DESCRIPTION_ARGS holds format arguments applied to
     * DESCRIPTION.
     */
    public static class Attributes extends Item.Attributes {
        public static final String DESCRIPTION = "description";
        public static final String DESCRIPTION_ARGS = "description_args";
        public static final String ICON = "icon";
        public static final String ICON_TINT = "icon_tint";
        public static final String TEXT_HTML = "textHtml";
        public static final String TITLE = "title";
        public static final String ACTION = "action";
        public static final String CONDITION = "condition";
    }

    /**
     * ARGB color for createSeparatorView; the leading 0xFF alpha byte makes it fully opaque.
     */
    private static final int SEPARATOR_COLOR = 0xFFa0a0a0;

    /**
     * Line listener is notified about the changes of the widget line value.
     */
    public interface OnValueChangedListener extends Listener {

        /**
         * Called by valueChanged before the value is stored, with the stored value as oldValue.
         * The default of true means a listener that does not override this never blocks a change.
         */
        @AnyThread
        default boolean onBeforeValueChanged(Object oldValue, Object newValue) {
            return true;
        }
        /**
         * New value is present, it will only be sent when it differs from the old value.
         */
        default void onValueChanged(Object value) {}
    }

    @Nullable protected String mFormTitle;
    /**
     * Created once by getView and then cached; null until then, which is what viewCreated and
     * showView check.
     */
    private @Nullable View mView = null;
    /**
     * Always held in the form produced by Types.convertTo for mValueType at the time it was
     * stored.
     */
    private Object mValue = null;
    private Class<?> mValueType = null;
    /**
     * Only OnValueChangedListener instances end up here, because bindListener ignores other types.
     */
    private final ListenerHolder<OnValueChangedListener> mListeners = new ListenerHolder<>();
    /**
     * Read by getView only while the view is first created, so changing it afterwards has no
     * effect on an existing view.
     */
    protected boolean mAutoBindAction = true;

    @Nullable protected Condition mCondition;
    @Nullable protected String mIcon;
    @Nullable protected String mIconTint;
    @Nullable protected String mTitle;
    protected boolean mTextHtml;
    @Nullable protected String mDescription;
    @Nullable protected Action mAction;
    protected boolean mIsUrl;
    /**
     * Raw string form of the title JSON, set only when the key is present; unlike mTitle it is not
     * resolved through Theme.
     */
    protected String mTitleJson;

    /**
     * With a null json every field keeps its default: nulls, false flags and mAutoBindAction true.
     */
    protected Widget(@Nullable Json.Dict json) {
        super(json);
        if (json == null) return;

        mAction =  Action.inflate(this, json.get(Attributes.ACTION));
        mCondition = Condition.inflate(this, json.get(Attributes.CONDITION));
        mIcon = Types.getString(json.get(Attributes.ICON));
        mIconTint = Types.getString(json.get(Attributes.ICON_TINT));
        mTitle = Theme.getString(json.get(Attributes.TITLE));
        mTextHtml = Types.getBool(json.get(Attributes.TEXT_HTML), false);

        // When description_args is an array, each element is resolved through Theme and used as a
        // String.format argument. For example, a description "%s of %s" with args ["1","3"]
        // becomes "1 of 3".
        final Json.Array array = Types.asArray(json.get(Attributes.DESCRIPTION_ARGS));

        if (array != null) {
            final Object[] args = new Object[array.size()];
            for (int i = 0; i < array.size(); i++) {
                args[i] = Theme.getString(array.get(i));
            }
            mDescription = String.format(
                    Theme.getString(json.get(Attributes.DESCRIPTION)),
                    args);
        }
        else {
            mDescription = Theme.getString(json.get(Attributes.DESCRIPTION));
        }

        Json titleJson = json.get(Attributes.TITLE);
        if(titleJson != null) {
            mTitleJson = titleJson.toString();
        }
        // Any non-empty icon that does not start with "@" counts as a URL: "@ic" gives false, "ic"
        // gives true, and a null or empty icon gives false.
        mIsUrl = !TextUtils.isEmpty(mIcon) && !mIcon.startsWith("@");
    }

    @Nullable
    public Action getAction() {
        return mAction;
    }

    @AnyThread
    @Override
    public @Nullable Condition getCondition() {
        return mCondition;
    }

    /**
     * @return the Title for the widget
     */
    public String getTitle() {
        return mTitle;
    }

    @AnyThread
    public String getTitleJson() {
        return mTitleJson;
    }

    /**
     * @return title of the parent form
     */
    public @Nullable String getFormTitle() {
        return mFormTitle;
    }

    /**
     * @return the value for the widget
     */
    public Object getValue() {
        return mValue;
    }

    public Class<?> getValueType() {
        return mValueType;
    }

    /**
     * Returns true if the user value is different from the model value.
     */
    public boolean isDirty() {
        // The base implementation never reports a difference.
        return false;
    }



    /**
     * Adds all keys within this widget to the given set.
     *
     * @param keys Key
     */
    public void collectKeys(Set<KeyedWidget> keys) {

    }

    /**
     * Item.inflate does the work with this class's inflater; the cast throws ClassCastException if
     * the result is not a Widget.
     */
    static public Widget inflate(Context context, Json json) {
        return (Widget) Item.inflate(context, json, INFLATER);
    }

    /**
     * Must be called before the first getView to matter, since the click listener is attached only
     * when the view is created.
     */
    protected void setAutoBindAction(boolean autoBindAction) {
        mAutoBindAction = autoBindAction;
    }

    protected boolean shouldAutoBindAction() {
        return mAutoBindAction;
    }

    /**
     * Collects only from the condition and does not call super, unlike bindListeners.
     */
    @Override
    public void collectListeners(@NonNull Set<BindingListener> listeners) {
        if (mCondition != null) {
            mCondition.collectListeners(listeners);
        }
    }

    @Override
    public void bindListeners(@NonNull Set<BindingListener> listeners) {
        // The superclass binds first, then the condition gets the same set.
        super.bindListeners(listeners);
        if (mCondition != null) {
            mCondition.bindListeners(listeners);
        }
    }

    /**
     * Asks the object to load itself from storage.
     */
    @CallSuper
    public void load(Storage storage) {
        // @CallSuper: subclasses that override must call this, or the condition never reads its
        // own state from storage.
        if (mCondition != null) {
            mCondition.load(storage);
        }
    }

    /**
     * Stores the new model data into the {@link Storage} facade.
     */
     public void save(Storage storage) {

     }

    /**
     * Validates if the widget is in a valid state
     * for being saved.
     *
     * @param storage to pull and validate with
     * @return true only if all item's contents are valid
     */
    public boolean validate(Storage storage) {
        // The base widget has nothing to check and always passes.
        return true;
    }

    @Override
    public void bindListener(Listener listener) {
        // Listeners of any other type are dropped without notice; unbindListener filters the same
        // way.
        if (listener instanceof OnValueChangedListener) {
            mListeners.add((OnValueChangedListener) listener);
        }
    }

    @Override
    public void unbindListener(Listener listener) {
        if (listener instanceof OnValueChangedListener) {
            mListeners.remove((OnValueChangedListener) listener);
        }
    }

    /**
     * Runs in a fixed order: convert, skip if unchanged, ask every listener, store, then notify
     * later. mValue is updated before the posted notification runs, so getValue already returns
     * the new value while onValueChanged is still pending.
     */
    protected void valueChanged(Object value) {
        final Object converted = Types.convertTo(value, mValueType);
        // Reference comparison: null to null stops here, but two equal yet distinct objects still
        // go through as a change.
        if (mValue == converted) return;
        // Listeners see the converted value, as onValueChanged does. A single false from any
        // listener vetoes the change and clears the dirty flag.
        if (!mBeforeValueRunnable.apply(converted)) {
            // A veto leaves mValue unchanged and calls clearDirty, which does nothing in this base
            // class.
            clearDirty();
            return;
        }

        mValue = converted;
        // The converted value is captured so listeners receive exactly what was stored, even if
        // mValue changes again before the posted task runs.
        AndroidUtil.handler.post(() -> mValueRunnable.accept(converted));
    }

    /**
     * Unsets the dirty flag for the form item.
     */
    public void clearDirty() {

    }

    /**
     * Converts the current value to the new type first. A non-null value that converts to null
     * throws and leaves both type and value untouched.
     */
    protected void setValueType(Class<?> valueType) {
        Object v = Types.convertTo(mValue, valueType);
        if (mValue != null && v == null) {
            throw new IllegalStateException(String.format(
                    Locale.ROOT, "Value %s is null after conversion to %s", mValue, valueType));
        }

        // Assigned before valueChanged so its own conversion uses the new type; that call can
        // still be vetoed by listeners.
        mValueType = valueType;
        if (v != mValue) {
            valueChanged(v);
        }
    }

    /**
     * Final, so the creation steps below always run. A null activity or a null createView result
     * returns null without caching, and a later call tries again.
     */
    public final View getView(Activity activity) {
        if (mView == null) {
            if (activity == null) {
                return null;
            }

            mView = createView(activity);
            if (mView == null) {
                return null;
            }

            // Stores this widget in the view's tags under R.id.forms_widget, so the widget can be
            // found from the view.
            mView.setTag(R.id.forms_widget, this);

            if (mCondition != null) {
                // Bound only when the view is created, so visibility changes are ignored until
                // then.
                mCondition.bindListener((Condition.Listener) this::onConditionChanged);
            }

            if (mAction != null && shouldAutoBindAction()) {
                // The action itself is the click listener.
                mView.setOnClickListener(mAction);
            }
        }

        return mView;
    }

    /**
     * Overridable hook; the default simply maps the condition result to visibility.
     */
    protected void onConditionChanged(boolean isVisible) {
        showView(isVisible);
    }

    protected abstract View createView(Activity activity);

    protected void showView(boolean isVisible) {
        if (viewCreated()) {
            // GONE rather than INVISIBLE, so a hidden widget also takes no layout space.
            mView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @return true if createView was already called
     */
    public final boolean viewCreated() {
        return (mView != null);
    }

    public void setFormController(FormController controller) {
        if (mAction != null) {
            mAction.setController(controller);
        }
    }

    public @Nullable View createHeaderView(Activity activity) {
        return createTitleView(activity, R.attr.settingsHeaderTextStyle);
    }

    public @Nullable View createTitleView(Activity activity) {
        return createTitleView(activity, R.attr.settingsTitleTextStyle);
    }

    /**
     * No title yields no view; the content description matches the visible text.
     */
    public @Nullable View createTitleView(Activity activity, @AttrRes int styleAttr) {
        if (mTitle == null) {
            return null;
        }

        final TextView view = ViewUtil.API.createTextView(activity, styleAttr);
        view.setText(mTitle);
        view.setContentDescription(mTitle);
        return view;
    }

    public @Nullable View createIconView(Activity activity) {
        if (mIcon == null) {
            return null;
        }

        return createIconView(activity, mIcon, mIconTint, mIsUrl);
    }

    /**
     * Convenience form with no tint and a non-URL icon, so an unknown drawable returns null.
     */
    public @Nullable static ImageView createIconView(Activity activity, String icon) {
        return createIconView(activity, icon, null, false);
    }

    public @NonNull View createColoredView(Activity activity) {
        return new View(activity, null, R.attr.SettingsColoredViewStyle);
    }

    /**
     * For non-URL icons the drawable is looked up through Theme; an unknown name is logged and
     * yields null instead of an empty ImageView.
     */
    public static @Nullable ImageView createIconView(Activity activity, String icon, String iconTint, boolean isUrl) {

        Drawable drawable = Theme.getDrawable(icon);
        if (drawable == null && !isUrl) {
            LOG.error("Unknown drawable “%s”", icon);
            return null;
        }

        // Tint is applied only when both a tint name and a drawable exist and Theme resolves the
        // name to a color.
        if (iconTint != null && drawable != null) {
            Integer color = Theme.getColor(iconTint);
            if (color != null) {
                drawable.setTint(color);
            }
        }

        ImageView imageView = new ImageView(activity, null, R.attr.settingsIconStyle);

        if (!isUrl) {
            imageView.setImageDrawable(drawable);

            if (drawable instanceof AnimatedVectorDrawable) {
                final AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) drawable;
                // Restarting from onAnimationEnd makes an animated vector icon loop for as long as
                // the drawable runs.
                animatedVectorDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        animatedVectorDrawable.start();
                    }
                });
                animatedVectorDrawable.start();
            }
        }
        else {
            LOG.error("Url icons are not implemented yet");
        }

        return imageView;
    }

    public @Nullable View createDescriptionView(Activity activity) {
        if (mDescription == null) {
            return null;
        }

        View view = null;
        // HTML descriptions need both the flag and an available WebView; otherwise the same text,
        // markup included, is shown as plain text.
        if (isTextHtml() && Util.isWebViewAvailable()) {
            WebView webView = ViewUtil.API.createWebView(activity,  R.attr.settingsDescriptionTextStyle);
            // A null base URL leaves relative links in the HTML with no base to resolve against.
            webView.loadDataWithBaseURL(null, mDescription, "text/html; charset=utf-8", "UTF-8", null);
            view = webView;
        } else {
            TextView textView = ViewUtil.API.createTextView(activity, R.attr.settingsDescriptionTextStyle);
            textView.setText(mDescription);
            view = textView;
        }

        // Both branches share the raw description as the accessibility text.
        view.setContentDescription(mDescription);
        return view;
    }

    public ScrollView createScrollView(Activity context) {
        return new ScrollView(context, null, R.attr.settingsScrollViewStyle);
    }

    public LinearLayout createParentLayout (Activity activity) {
        return new LinearLayout(activity, null, R.attr.settingsParentLayoutStyle);
    }

    public View createSeparatorView() {
        final View view = new View(this);
        view.setBackgroundColor(SEPARATOR_COLOR);
        // Full width and 1 pixel tall, since LayoutParams sizes are in pixels.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);

        // Units.dp converts to pixels: 16dp left and right, 8dp top and bottom.
        int leftUnits = Units.dp(16);
        int tbUnits = Units.dp(8);

        params.setMargins(leftUnits, tbUnits, leftUnits, tbUnits);
        view.setLayoutParams(params);
        return view;
    }

    private final Consumer<Object> mValueRunnable = value ->
            mListeners.apply(listener -> listener.onValueChanged(value));

    /**
     * The change goes ahead only if every listener's onBeforeValueChanged returns true. mValue is
     * read when this runs, which is before valueChanged assigns it, so it is the old value.
     */
    private final Function<Object, Boolean> mBeforeValueRunnable = value ->
            mListeners.map(listener -> listener.onBeforeValueChanged(mValue, value))
                    .allMatch(b -> b);

    private boolean isTextHtml()
    {
        return mTextHtml;
    }

    /**
     * No-op in the base class.
     */
    public void refreshWidget(){}
}
