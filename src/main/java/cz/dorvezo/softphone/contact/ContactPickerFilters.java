package cz.dorvezo.softphone.contact;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * The contact filters a picker offers: the enabled sources, limited to the allowed ones (all when
 * none are named). The current one is the app's current filter when offered, else the first.
 */
public class ContactPickerFilters {

    private final List<ContactFilter> mFilters = new ArrayList<>();

    public ContactPickerFilters(@Nullable Set<ContactSource> allowedSources) {
        for (ContactFilter filter : ContactFilterHelper.getAvailableContactFilters()) {
            if (allowedSources == null || allowedSources.isEmpty()
                    || allowedSources.contains(filter.getUnderlyingContactSource()))
                mFilters.add(filter);
        }
    }

    public List<ContactFilter> getFilters() {
        return Collections.unmodifiableList(mFilters);
    }

    /** The filter to show first; null when no source is offered. */
    @Nullable
    public ContactFilter getCurrent() {
        if (mFilters.isEmpty())
            return null;
        ContactFilter current = ContactFilterHelper.getCurrentContactFilter();
        return mFilters.contains(current) ? current : mFilters.get(0);
    }
}
