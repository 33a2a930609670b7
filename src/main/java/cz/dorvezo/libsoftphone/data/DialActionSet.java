package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dial action to use for each account scope: "" for ordinary (SIP) accounts, "gsm" for the
 * phone's own line. A scope without an action of its own uses the action of the "" scope.
 */
public final class DialActionSet {
    private static final String DEFAULT_SCOPE = "";

    private final Map<String, DialAction> mActions;

    /**
     * @param scopes  the scopes, each paired with the action at the same index
     * @param actions the actions; a null action leaves its scope out
     */
    @JNI
    public DialActionSet(String[] scopes, DialAction[] actions) {
        final Map<String, DialAction> map = new LinkedHashMap<>();
        for (int i = 0; i < scopes.length && i < actions.length; ++i) {
            if (scopes[i] != null && actions[i] != null) {
                map.put(scopes[i], actions[i]);
            }
        }
        mActions = Collections.unmodifiableMap(map);
    }

    /**
     * @return a set that uses the action in every scope
     */
    public static DialActionSet dialActionSetForDialAction(DialAction action) {
        return new DialActionSet(new String[]{DEFAULT_SCOPE}, new DialAction[]{action});
    }

    /**
     * @return a set that sends a message with the action whatever account sends it
     */
    public static DialActionSet dialActionSetForMessageAction(DialAction action) {
        return dialActionSetForDialAction(action);
    }

    /**
     * @return the scope's action, else the action of the "" scope, else null
     */
    /**
     * Dial actions for a tap on a number (preference "dialActionOnTap").
     */
    public static DialActionSet dialActionSetForSingleTap() {
        return dialActionSetForPreference("dialActionOnTap");
    }

    /**
     * Dial actions for a double tap on a number (preference "dialActionOnDoubleTap").
     */
    public static DialActionSet dialActionSetForDoubleTap() {
        return dialActionSetForPreference("dialActionOnDoubleTap");
    }

    /**
     * Dial actions for a long press on a number (preference "dialActionOnLongPress").
     */
    public static DialActionSet dialActionSetForLongPress() {
        return dialActionSetForPreference("dialActionOnLongPress");
    }

    /**
     * The dial action stored in a preference; {@link DialAction#AUTO_CALL} when the engine has
     * no preferences yet or the preference is empty.
     */
    private static DialActionSet dialActionSetForPreference(String name) {
        final Preferences preferences = Instance.preferences;
        DialAction action = null;
        if (preferences != null) {
            final Object value = preferences.new ROKey<Object>(name).get();
            action = value instanceof DialAction ? (DialAction) value
                    : value instanceof String ? DialAction.from((String) value) : null;
        }
        return dialActionSetForDialAction(DialAction.isEmpty(action) ? DialAction.AUTO_CALL : action);
    }

    public DialAction dialActionForScope(String scope) {
        final DialAction action = scope == null ? null : mActions.get(scope);
        return action != null ? action : mActions.get(DEFAULT_SCOPE);
    }

    /**
     * @return a JSON object mapping each scope to its action id, e.g. {"": "text"}
     */
    public Json asJson() {
        final Json.Dict dict = new Json.Dict();
        for (Map.Entry<String, DialAction> entry : mActions.entrySet()) {
            dict.put(entry.getKey(), entry.getValue().id);
        }
        return new Json(dict);
    }
}
