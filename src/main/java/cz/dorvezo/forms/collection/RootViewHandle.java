package cz.dorvezo.forms.collection;

import android.widget.LinearLayout;

import cz.dorvezo.forms.widget.WidgetList;

/**
 * The view into which a widget list (a form or a group) lays out its children, together with the
 * list that owns it.
 */
public class RootViewHandle {
    private final LinearLayout mRoot;
    private final WidgetList mOwner;

    public RootViewHandle(LinearLayout root, WidgetList owner) {
        mRoot = root;
        mOwner = owner;
    }

    public LinearLayout getRoot() {
        return mRoot;
    }

    public WidgetList getOwner() {
        return mOwner;
    }
}
