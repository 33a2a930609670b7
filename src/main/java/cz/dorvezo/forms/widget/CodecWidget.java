/*
 * Draggable codec list whose value is a comma-separated list of payload numbers in priority order.
 * loadItems shows the listed codecs as enabled items in value order, the other codecs as disabled
 * in system order, and locked codecs appended as disabled at the end. Dragging writes the new
 * order back through valueChanged.
 */
package cz.dorvezo.forms.widget;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.data.ItemsList;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CodecWidget extends DraggableList {

	private static final Log LOG = Widget.createLog(CodecWidget.class);

	public static class Attributes extends DraggableList.Attributes {
        /** declare the type of codec, should be one of {@link Type} */
        public static final String TYPE = "type";
	}

	public static class Type {
        public static final String AUDIO = "audio";
		public static final String VIDEO = "video";
	}

    protected String mType;

    public CodecWidget(Json.Dict json) {
        super(LOG, json);

		if (json != null) {
			// A missing type defaults to audio; only a null json leaves mType null and fails
			// below.
			mType = Types.getString(json.get(Attributes.TYPE), Type.AUDIO);
		}

        if (mType == null) {
            throw new IllegalArgumentException("Type required");
        }
    }

	@Override
	public void onOrderChanged(String newOrder) {
		valueChanged(newOrder);
	}

	@Override
    public ItemsList<String> loadItems() {
		ItemsList.Builder<String> builder = new ItemsList.Builder<>();

        CodecInfo[] codecs;

        // An unknown type string is only rejected here, when items load, and not in the
        // constructor.
        switch (mType) {
        case Type.AUDIO:
        	codecs = Instance.System.getAudioCodecs();
        	break;
        case Type.VIDEO:
        	codecs = Instance.System.getVideoCodecs();
        	break;
        default:
            codecs = null;
            break;
        }

        if (codecs == null) {
            throw new IllegalArgumentException("Invalid codec type: " + mType);
        }

        // An empty value splits into [""], which matches no payload, so every unlocked codec ends
        // up disabled. Example: codecs 0, 8, 9 with value "8,0" give enabled 8, 0 and disabled 9.
        String sitems[] = Types.toString(getValue(), "").split(",");

		// Locked items are collected separately and appended as disabled items at the end
		Map<String, ItemData<String>> lockedItems = new HashMap<>();
		for (String sitem : sitems) {
			for (CodecInfo codec : codecs) {
				if (codec.payloadNumber.equals(sitem)) {
					if (!isItemLocked(codec.payloadNumber)) {
						builder.addEnabledItem(new ItemData<>(codec.displayName, codec.payloadNumber, false));
						break;
					} else {
						// No break here, but the map keyed by payload number keeps one entry per
						// locked codec.
						lockedItems.put(codec.payloadNumber, new ItemData<>(codec.displayName, codec.payloadNumber, true));
					}
				}
			}
		}

        for (CodecInfo c : codecs) {
			if (!isItemLocked(c.payloadNumber)) {
				boolean knownEnabled = false;
				for (String sitem : sitems) {
					if (c.payloadNumber.equals(sitem)) {
						knownEnabled = true;
						break;
					}
				}
				if (knownEnabled == false) {
					builder.addDisabledItem(new ItemData<>(c.displayName, c.payloadNumber, false));
				}
			} else {
				lockedItems.put(c.payloadNumber, new ItemData<>(c.displayName, c.payloadNumber, true));
			}
        }

		// HashMap values come in no defined order, so locked items have no fixed order among
		// themselves.
		builder.addDisabledItems(new ArrayList<>(lockedItems.values()));
		return builder.build();
    }

	public boolean isItemLocked(String item) {
		// Nothing is locked in this class; subclasses can override this to pin codecs as disabled.
		return false;
	}
}
