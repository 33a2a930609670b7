/*
 * Base for widgets bound either to one storage key or to a composite key made of several keys. The
 * constructor reads the key, negate flag, priority, and enabled flag, and keeps the enabled flag
 * inverted as read-only. load reads the value, inverts a boolean when negate is set, reports the
 * value, and makes the widget read-only if storage refuses a save. valueChanged marks the widget
 * dirty only for a value that differs from the current one. save writes back only dirty values,
 * and skips the write when a condition exists and does not validate.
 */
package cz.dorvezo.forms.widget;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.composite.CompositeKey;
import cz.dorvezo.forms.composite.CompositeValue;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.Set;

/**
 * Base class for all widgets, which are used to retrieve (and change) a setting from a storage (Softphone preferences).
 */
public abstract class KeyedWidget extends Widget {
  public static class Attributes extends Widget.Attributes {
    public static final String KEY = "key";
    public static final String NEGATE = "negate";
    public static final String PRIORITY = "priority";
    public static final String ENABLED = "enabled";
  }

  private static final Log LOG = Widget.createLog(KeyedWidget.class);

  // Attributes
  protected Object mKey;
  protected boolean mNegate;
  /**
   * Stays null when no priority is given. It is passed unchanged to the storage's save and canSave
   * calls.
   */
  protected Integer mPriority;
  /** Readonly widgets get disabled in UI and cannot be changed by the user */
  protected boolean mReadOnly;

  // State
  protected boolean mDirty;

  protected KeyedWidget(Log log, Json.Dict dict) {
    super(dict);
    if (dict != null) {
      mKey = loadKey(dict);
      mNegate = Types.getBool(dict.get(Attributes.NEGATE), false);
      mPriority = Types.getInt(dict.get(Attributes.PRIORITY));
      mReadOnly = !Types.getBool(dict.get(Attributes.ENABLED), true);
    }
    // With no key, load stops after the base load, and doSave writes nothing.
    if (mKey == null) {
      LOG.error("Missing key");
    }
  }

  private Object loadKey(Json.Dict dict) {
    if (dict == null) {
      LOG.error("Cannot load error from null dictionary!");
      return null;
    }

    Json value = dict.get(Attributes.KEY);
    if (value == null) {
      LOG.error("Key attribute not specified!");
      return null;
    }

    // A JSON array becomes a composite key of several storage keys. Any other JSON value is read
    // as a single string key.
    if (value.isArray()) {
      return new CompositeKey(value.asArray());
    } else {
      return Types.getString(dict.get(Attributes.KEY));
    }
  }

  public void postValue(Object newValue) {
    valueChanged(newValue);
  }

  @Override
  protected void valueChanged(Object value) {
    // The value must not be null, since equals is called on it. Re-reporting the current value
    // neither marks the widget dirty nor notifies the base class.
    if (!value.equals(getValue())) {
      mDirty = true;
      super.valueChanged(value);
    }
  }

  @Override
  public void load(Storage storage) {
    super.load(storage);
    if (mKey == null) return;

    try {
      Object value = doLoad(storage);

      // A null result leaves the widget's current value as it was.
      if (value != null) {
        setValueType(value.getClass());
        // With negate set, a stored true is shown as false, and save inverts it back.
        if (mNegate && value instanceof Boolean)
          valueChanged(!(Boolean)value);
        else
          valueChanged(value);
      }

      // The |= keeps the widget read-only once either the attribute or an earlier load made it so.
      // A later load never clears it.
      mReadOnly |= !canSave(storage);
      onReadOnlyChanged();
    } catch (Preferences.NoSuchKeyException ex) {
      // A key that the preferences do not know hides the widget instead of failing.
      showView(false);
    }
  }

  private Object doLoad(Storage storage) {
    if (mKey instanceof String) return storage.load((String)mKey);

    if (mKey instanceof CompositeKey) {
      ArrayList<Object> list = new ArrayList<>();
      // Each part of a composite key is loaded in key order, so the value at index i belongs to
      // key i.
      for (String key : ((CompositeKey)mKey).getKeys()) {
        list.add(storage.load(key));
      }
      return new CompositeValue(list);
    }

    LOG.error("Invalid key type!");
    return null;
  }

  @Override
  public boolean validate(Storage storage) {
    if (!super.validate(storage)) return false;
    // FIXME: validate internal value

    return true;
  }

  @Override
  public void clearDirty() {
    mDirty = false;
  }

  @Override
  public void save(Storage storage) {
    // A widget whose condition does not validate keeps its stored value unchanged.
    if (mCondition != null && !mCondition.validate()) return;
    doSave(storage);
  }

  protected void doSave(Storage storage) {
    if (mKey != null && mDirty) {
      Object value = getValue();
      if (mNegate && value instanceof Boolean) {
        // The boolean is inverted back so that the stored value keeps the polarity the storage
        // uses.
        value = !(Boolean) value;
        doSave(storage, mKey, value, mPriority);
      } else {
        doSave(storage, mKey, value, mPriority);
      }
    }
  }

  private void doSave(Storage storage, Object key, Object value, Integer priority) {
    if (key instanceof String) {
      storage.save((String) key, value, priority);
    } else if (key instanceof CompositeKey && value instanceof CompositeValue) {
      // Keys and values are paired by index. The composite value must hold at least as many values
      // as there are keys.
      ArrayList<String> keys = ((CompositeKey) key).getKeys();
      ArrayList<Object> values = ((CompositeValue) value).getValues();

      for (int i = 0; i < keys.size(); i++) {
        storage.save(keys.get(i), values.get(i), priority);
      }
    } else {
      LOG.error("Invalid key type!");
    }
  }

  /**
   * A composite key can be saved only if every one of its keys can be saved at this priority.
   */
  private boolean canSave(Storage storage) {
    if (mKey instanceof String) {
      return storage.canSave((String) mKey, mPriority);
    } else if (mKey instanceof CompositeKey) {
      for (String key : ((CompositeKey) mKey).getKeys()) {
        if (!storage.canSave(key, mPriority)) {
          return false;
        }
      }
      return true;
    }
    LOG.error("Invalid key type!");
    return false;
  }

  /**
   * Only the stored entries are reset. The widget's own value changes only on a following load, as
   * Form.reset does.
   */
  public void reset(Storage storage) {
    if (mKey instanceof String) {
      storage.reset((String)mKey);
    } else if (mKey instanceof CompositeKey) {
      for (String key : ((CompositeKey)mKey).getKeys()) {
        storage.reset(key);
      }
    } else {
      LOG.error("Invalid key type!");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void collectKeys(Set<KeyedWidget> collected) {
    // A keyed widget is a leaf, so it adds only itself.
    collected.add(this);
  }

  public boolean isNegate() {
    return mNegate;
  }

  public boolean isReadOnly() {
    return mReadOnly;
  }

  public Object getKey() {
    return mKey;
  }

  public Integer getPriority() {
    return mPriority;
  }

  @Override
  public boolean isDirty() {
    return mDirty;
  }

  protected void onReadOnlyChanged() {
    // override and update the "disabled" view(s), if any
  }
}
