/*
 * Draggable list of DTMF keys from the OPTIONS array of title/value dicts. Its value is a
 * comma-separated sequence of option values. loadItems shows the options named in the value as
 * enabled items in value order and the rest as disabled in option order, and dragging stores the
 * new order through valueChanged.
 */
package cz.dorvezo.forms.widget;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;

public class DtmfWidget extends DraggableList {

    private static final Log LOG = Widget.createLog(DtmfWidget.class);

    public static class Attributes extends DraggableList.Attributes {
        /** List of DTMF keys */
        public static final String OPTIONS = "options";

        /** DTMF sequence. */
        public static final String VALUE = "value";
    }

    /**
     * Built once in the constructor; loadItems passes these same ItemData instances to every list
     * it builds.
     */
    private List<ItemData<String>> mDtmfList;

    public DtmfWidget(Json.Dict json) {
        super(LOG, json);

        mDtmfList = new ArrayList<>();
        if (json != null) {
            Json.Array options = Types.asArray(json.get(Attributes.OPTIONS));
            if (options != null) {
                for (Json j : options) {
                    Json.Dict d = j.asDict();
                    // Entries that are not dicts are skipped.
                    if (d != null) {
                        // The title is resolved through the theme, and the value is converted to a
                        // string.
                        mDtmfList.add(new ItemData<>(Theme.getString(d.get("title")),
                                        Types.toString(d.get("value")), false));
                    }
                }
            }
        }
    }

    @Override
    public void onOrderChanged(String newOrder) {
        valueChanged(newOrder);
    }

    @Override
    public ItemsList<String> loadItems() {
        ItemsList.Builder<String> builder = new ItemsList.Builder<>();
        // Example: options 1, 2, 3 with value "3,1" give enabled 3, 1 and disabled 2. Values not
        // among the options are ignored, and an empty value leaves every option disabled.
        String sitems[] = Types.toString(getValue(), "").split(",");

        for (String sitem : sitems) {
            for (ItemData<String> item : mDtmfList) {
                if (item.getValue().equals(sitem)) {
                    builder.addEnabledItem(item);
                    break;
                }
            }
        }

        // Second pass keeps option order for the items missing from the value.
        for (ItemData<String> item : mDtmfList) {
            boolean knownEnabled = false;
            for (String sitem : sitems) {
                if (item.getValue().equals(sitem)) {
                    knownEnabled = true;
                    break;
                }
            }
            if (knownEnabled == false) {
                builder.addDisabledItem(item);
            }
        }
        return builder.build();
    }
}
