package cz.dorvezo.forms.storage;

import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.util.Types;

/**
 * Storage over the settings of one account. It works on its own copy of the account, so the
 * account it was made from stays as it was; {@link #getAccountXml()} gives the edited copy.
 * Values are saved as text (booleans as "1"/"0") with the GUI source, at the widget's priority or
 * the GUI priority.
 */
public class AccountXmlStorage implements Storage {
    private static final String SOURCE = "gui";

    private final AccountXml mAccountXml;

    public AccountXmlStorage(AccountXml accountXml) {
        mAccountXml = accountXml.clone();
    }

    public AccountXml getAccountXml() {
        return mAccountXml;
    }

    private static MergeableNodeAttributes attributes(Integer priority) {
        return new MergeableNodeAttributes(SOURCE,
                priority != null ? priority : MergeableNodeAttributes.PRIORITY_GUI);
    }

    @Override
    public Object load(String key) {
        return mAccountXml.getString(key);
    }

    @Override
    public void save(String key, Object value, Integer priority) {
        final String text = Types.toString(value);
        if (text == null) {
            reset(key);
            return;
        }
        mAccountXml.mergeValue(key, text, attributes(priority));
    }

    /**
     * Removes the GUI value of the key, so that a provisioned or default value shows again.
     */
    @Override
    public void reset(String key) {
        mAccountXml.removeAll(key, MergeableNodeAttributes.gui());
    }

    /**
     * A key is saveable when a value of this priority would not be overridden, e.g. by a value
     * that provisioning locked with a higher priority.
     */
    @Override
    public boolean canSave(String key, Integer priority) {
        final String current = mAccountXml.getString(key);
        return mAccountXml.canMergeValue(key, current != null ? current : "", attributes(priority));
    }
}
