/*
 * Holds one generic item for a form list: its title, an optional description, a value, and flags
 * for locking and showing the description. The short constructor leaves the description null and
 * showDescription false. The condition is never set by either constructor, so it stays null until
 * setCondition is called.
 */
package cz.dorvezo.data;

import cz.dorvezo.forms.condition.Condition;

public class ItemData<T> {
    private String mTitle;
    private String mDescription = null;
    private T mValue;
    private boolean mIsLocked;
    private boolean mShowDescription;
    /**
     * This field is null unless setCondition is called.
     */
    private Condition mCondition;

    public ItemData (String title, T value, boolean locked) {
        mTitle = title;
        mValue = value;
        mIsLocked = locked;
    }

    public ItemData(String title, String description, T value, boolean locked, boolean showDescription) {
        mTitle = title;
        mDescription = description;
        mValue = value;
        mIsLocked = locked;
        mShowDescription = showDescription;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public T getValue() {
        return mValue;
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public boolean isShowDescription() {
        return mShowDescription;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setValue(T value) {
        mValue = value;
    }

    public void setLocked(boolean locked) {
        mIsLocked = locked;
    }

    public void setShowDescription(boolean showDescription) {
        mShowDescription = showDescription;
    }

    public Condition getCondition() {
        return mCondition;
    }

    public void setCondition(Condition condition) {
        mCondition = condition;
    }
}
