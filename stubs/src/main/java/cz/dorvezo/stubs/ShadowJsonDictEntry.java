// Engine stand-in for cz.dorvezo.ali.Json.Dict.Entry (one key of an engine JSON object): getKey, and
// getValue/setValue that read and write through to the dict.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Json;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Json.Dict.Entry.class)
public class ShadowJsonDictEntry extends ShadowPointer {
    Json.Dict dict;
    String key;

    @Implementation
    protected String getKey() {
        return key;
    }

    @Implementation
    protected Json getValue() {
        return dict == null ? null : dict.get(key);
    }

    @Implementation
    protected Json setValue(Json value) {
        if (dict == null)
            throw new IllegalStateException("Entry not attached to a dict");
        return dict.put(key, value);
    }
}
