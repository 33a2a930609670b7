package cz.dorvezo.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Items of an ordered list in two sections: the enabled items, in their order, and the disabled
 * ones.
 */
public class ItemsList<T> {
    private final List<ItemData<T>> mEnabledItems;
    private final List<ItemData<T>> mDisabledItems;

    private ItemsList(List<ItemData<T>> enabledItems, List<ItemData<T>> disabledItems) {
        mEnabledItems = Collections.unmodifiableList(enabledItems);
        mDisabledItems = Collections.unmodifiableList(disabledItems);
    }

    public List<ItemData<T>> getEnabledItems() {
        return mEnabledItems;
    }

    public List<ItemData<T>> getDisabledItems() {
        return mDisabledItems;
    }

    public boolean isEmpty() {
        return mEnabledItems.isEmpty() && mDisabledItems.isEmpty();
    }

    public static class Builder<T> {
        private final List<ItemData<T>> mEnabledItems = new ArrayList<>();
        private final List<ItemData<T>> mDisabledItems = new ArrayList<>();

        public Builder<T> addEnabledItem(ItemData<T> item) {
            mEnabledItems.add(item);
            return this;
        }

        public Builder<T> addDisabledItem(ItemData<T> item) {
            mDisabledItems.add(item);
            return this;
        }

        public Builder<T> addDisabledItems(List<ItemData<T>> items) {
            mDisabledItems.addAll(items);
            return this;
        }

        /**
         * The list holds copies of the sections, so the builder may go on being used.
         */
        public ItemsList<T> build() {
            return new ItemsList<>(new ArrayList<>(mEnabledItems), new ArrayList<>(mDisabledItems));
        }
    }
}
