package cz.dorvezo.contact;

import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

/**
 * The contact filter the user picked (GuiContext key selectedContactFilter, a source value) among
 * the engine's enabled contact sources.
 */
public final class ContactFilterHelper {

    /** Menu item ids are this base plus the filter's ordinal. */
    private static final int MENU_ID_BASE = 0x4000;

    private ContactFilterHelper() {
    }

    /** The filters of the enabled contact sources, in the engine's order. */
    public static List<ContactFilter> getAvailableContactFilters() {
        List<ContactFilter> filters = new ArrayList<>();
        ContactSource[] sources = Instance.Contacts.getSources();
        if (sources != null) {
            for (ContactSource source : sources) {
                ContactFilter filter = ContactFilter.fromContactSource(source);
                if (filter != null && !filters.contains(filter))
                    filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * The selected filter when its source is enabled, else the first enabled one, else the
     * address book.
     */
    public static ContactFilter getCurrentContactFilter() {
        List<ContactFilter> available = getAvailableContactFilters();
        ContactFilter selected = ContactFilter.fromContactSource(
                ContactSource.from(GuiContext.instance().selectedContactFilter.get()));
        if (selected != null && available.contains(selected))
            return selected;
        return available.isEmpty() ? ContactFilter.ADDRESS_BOOK : available.get(0);
    }

    public static void setCurrentContactFilter(ContactFilter filter) {
        GuiContext.instance().selectedContactFilter.set(filter.getUnderlyingContactSource().value);
    }

    public static boolean isMultipleContactSources() {
        return getAvailableContactFilters().size() > 1;
    }

    public static boolean isAddressBookEnabled() {
        return getAvailableContactFilters().contains(ContactFilter.ADDRESS_BOOK);
    }

    /** Adds one item per available filter, labelled with the source's name. */
    public static void populateMenu(Menu menu) {
        for (ContactFilter filter : getAvailableContactFilters()) {
            menu.add(Menu.NONE, MENU_ID_BASE + filter.ordinal(), Menu.NONE, filter.getLabel());
        }
    }

    /** The filter of an item added by populateMenu; the current filter for any other id. */
    public static ContactFilter filterFromMenuItemId(int id) {
        int ordinal = id - MENU_ID_BASE;
        if (ordinal >= 0 && ordinal < ContactFilter.values().length)
            return ContactFilter.values()[ordinal];
        return getCurrentContactFilter();
    }
}
