/*
 * Base for form conditions. load calls the subclass's evaluate and passes the result to
 * conditionChanged, which applies the optional "negate" attribute and stores it for validate. It
 * then posts the value to registered listeners on AndroidUtil.handler. Only items that implement
 * Condition.Listener are kept by bindListener.
 */
package cz.dorvezo.forms.condition;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.Inflater;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.Method;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.libsoftphone.internal.ListenerHolder;
import cz.dorvezo.util.Types;

import java.util.function.Consumer;

public abstract class Condition extends Method implements Item.BindingListener {
    private static final Log LOG = createLog(Condition.class);
    private static final Inflater<Condition> INFLATER = new Inflater<>(Condition.class);

    /**
     * Starts true, so validate passes for a condition that has not been evaluated yet.
     */
    private boolean mResult = true;

    private final ListenerHolder<Listener> mListeners = new ListenerHolder<>();
    protected boolean mNegate;
    /**
     * Built once; each posted call goes to the listeners registered at the moment it runs.
     */
    private final Consumer<Boolean> mChangedRunnable = (v) -> mListeners.apply((l) -> l.onConditionChanged(v));

    protected Condition(final Json.Dict graph) {
        super(graph);
        if (graph != null) {
            mNegate = Types.getBool(graph.get(Condition.Attributes.NEGATE), false);
        }
    }

    public static Condition inflate(final Context context, final Json dict) {
        return (Condition) Item.inflate(context, dict, INFLATER);
    }

    public void load(final Storage storage) {
        conditionChanged(evaluate());
    }

    public final boolean validate() {
        return mResult;
    }

    @Override
    public void bindListener(final Item.Listener listener) {
        // Listeners of any other Item.Listener type are ignored without notice.
        if (listener instanceof Listener) mListeners.add((Listener)listener);
    }

    @Override
    public void unbindListener(final Item.Listener listener) {
        if (listener instanceof Listener) mListeners.remove((Listener)listener);
    }

    protected void conditionChanged(boolean result) {
        // Inequality acts as XOR. With negate false the result passes unchanged; with negate true,
        // an evaluated true becomes false and false becomes true.
        mResult = mNegate != result;
        // The value is copied now, so a later change to mResult cannot alter what this posted call
        // delivers.
        boolean out = mResult;
        // Listeners are notified later on the handler, but validate already returns the new value
        // right away.
        AndroidUtil.handler.post(() -> mChangedRunnable.accept(out));
    }

    protected abstract boolean evaluate();

    public interface Listener extends Item.Listener {
        void onConditionChanged(boolean value);
    }

    public static class Attributes extends Item.Attributes {
        public static final String NEGATE = "negate";
    }
}
