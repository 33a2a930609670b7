package cz.dorvezo.forms.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.forms.collection.RootViewHandle;
import cz.dorvezo.forms.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A widget that holds other widgets (a form or a group). Loading, saving, validation, the dirty
 * state, keys and listeners are passed on to every child.
 */
public abstract class WidgetList extends Widget {
    private static final Log LOG = createLog(WidgetList.class);

    /**
     * The children of the list and the view they are laid out in.
     */
    public static class Holder {
        private final List<Widget> mChildren = new ArrayList<>();
        private @Nullable RootViewHandle mRoot;

        public void setRoot(RootViewHandle root) {
            mRoot = root;
        }

        public @Nullable RootViewHandle getRoot() {
            return mRoot;
        }

        public Stream<Widget> getChildrenStream() {
            return mChildren.stream();
        }

        void add(Widget widget) {
            mChildren.add(widget);
        }

        List<Widget> getChildren() {
            return Collections.unmodifiableList(mChildren);
        }
    }

    protected final Holder mHolder = new Holder();

    protected WidgetList(@Nullable Json.Dict json) {
        super(json);
    }

    /**
     * Inflates each entry of the array as a child; entries that do not inflate are logged and
     * skipped. Anything but an array is ignored with a warning.
     */
    protected void inflateChildren(@Nullable Json json) {
        if (json == null) return;
        if (!json.isArray()) {
            LOG.warning("Items are not an array: %d", json.getType());
            return;
        }
        inflateChildren(json.asArray());
    }

    protected void inflateChildren(@Nullable Json.Array array) {
        if (array == null) return;
        for (int i = 0; i < array.size(); i++) {
            Widget widget = Widget.inflate(this, array.get(i));
            if (widget != null) mHolder.add(widget);
        }
    }

    public List<Widget> getChildren() {
        return mHolder.getChildren();
    }

    /**
     * The views of the children, in order; children without a view are left out.
     */
    protected List<View> getChildrenViews(Activity activity) {
        List<View> views = new ArrayList<>();
        for (Widget child : mHolder.mChildren) {
            View view = child.getView(activity);
            if (view != null) views.add(view);
        }
        return views;
    }

    @Override
    public void collectListeners(@NonNull Set<BindingListener> listeners) {
        super.collectListeners(listeners);
        mHolder.getChildrenStream().forEach(w -> w.collectListeners(listeners));
    }

    @Override
    public void bindListeners(@NonNull Set<BindingListener> listeners) {
        super.bindListeners(listeners);
        mHolder.getChildrenStream().forEach(w -> w.bindListeners(listeners));
    }

    @Override
    public void load(Storage storage) {
        super.load(storage);
        mHolder.getChildrenStream().forEach(w -> w.load(storage));
    }

    @Override
    public void save(Storage storage) {
        mHolder.getChildrenStream().forEach(w -> w.save(storage));
    }

    /**
     * Every child is validated, also after a failure, so that each one shows its error.
     */
    @Override
    public boolean validate(Storage storage) {
        boolean valid = super.validate(storage);
        for (Widget child : mHolder.mChildren) {
            valid &= child.validate(storage);
        }
        return valid;
    }

    @Override
    public boolean isDirty() {
        return mHolder.getChildrenStream().anyMatch(Widget::isDirty);
    }

    @Override
    public void clearDirty() {
        mHolder.getChildrenStream().forEach(Widget::clearDirty);
    }

    @Override
    public void collectKeys(Set<KeyedWidget> keys) {
        mHolder.getChildrenStream().forEach(w -> w.collectKeys(keys));
    }

    @Override
    public void refreshWidget() {
        mHolder.getChildrenStream().forEach(Widget::refreshWidget);
    }
}
