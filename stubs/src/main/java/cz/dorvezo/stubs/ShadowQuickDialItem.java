// Engine stand-in for cz.dorvezo.softphone.quickdial.QuickDialItem's natives (one quick-dial entry
// of the engine's settings tree): construct, clone and the getters. The item is a ShadowMergeableXml
// tree with the root "item"; the getters read its values (label, uri, displayName, portrait,
// portraitExt, downloadedPortrait, downloadedPortraitExt, busyLampAccount). An item's priority is
// the highest priority among its values, so an item that provisioning wrote stays above the gui.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.quickdial.QuickDialItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(QuickDialItem.class)
public class ShadowQuickDialItem extends ShadowMergeableXml {
    static final String ROOT = "item";

    private QuickDialItem item() {
        return (QuickDialItem) realPointer;
    }

    @Implementation
    protected void construct(MergeableNodeAttributes attributes) {
        init(item(), ROOT, attributes);
    }

    @Implementation
    @Override
    public QuickDialItem clone() {
        QuickDialItem copy = ReflectionHelpers.callConstructor(QuickDialItem.class);
        copy(item(), copy);
        return copy;
    }

    @Implementation
    protected String getLabel() {
        return item().getString("label");
    }

    @Implementation
    protected String getUri() {
        return item().getString("uri");
    }

    @Implementation
    protected String getFileId() {
        return item().getString("portrait");
    }

    @Implementation
    protected String getFileExt() {
        return item().getString("portraitExt");
    }

    @Implementation
    protected String getDisplayName() {
        return item().getString("displayName");
    }

    @Implementation
    protected String getDownloadedPortrait() {
        return item().getString("downloadedPortrait");
    }

    @Implementation
    protected String getDownloadedPortraitExt() {
        return item().getString("downloadedPortraitExt");
    }

    @Implementation
    protected int getItemPriority() {
        int priority = defaultAttributes != null ? defaultAttributes.priority : 0;
        if (root != null)
            for (XmlNode child : root.children)
                priority = Math.max(priority, child.priority);
        return priority;
    }

    @Implementation
    protected String getBusyLampFieldAccountNative() {
        return item().getString("busyLampAccount");
    }
}
