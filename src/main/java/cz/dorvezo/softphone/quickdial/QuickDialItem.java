/*
 * A quick dial entry whose fields live in native code behind the MergeableXml base, reached mostly
 * through JNI getters. The Java side adds a default-account fallback for the busy lamp account and
 * parses the imported flag.
 */
package cz.dorvezo.softphone.quickdial;

import android.text.TextUtils;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.libsoftphone.mergeable.MergeableXml;
import cz.dorvezo.util.Types;

/**
 * object that represents an item in {@link QuickDialStorage}
 */
public class QuickDialItem extends MergeableXml {
    public QuickDialItem(MergeableNodeAttributes attributes) {
        construct(attributes);
    }

    /**
     * Creates an empty item for the native core to fill.
     */
    @JNI
    protected QuickDialItem() {
        // create empty item for core usage
    }

    public String getBusyLampFieldAccount() {
        String account = getBusyLampFieldAccountNative();
        // An empty per-item account falls back to the default registration account. This can
        // return a value even when isBusyLampFieldEnabled reports false.
        return TextUtils.isEmpty(account) ? Instance.Registration.getDefaultAccountId() : account;
    }

    @JNI
    @Override
    public native QuickDialItem clone();

    public boolean isBusyLampFieldEnabled() {
        return !TextUtils.isEmpty(getBusyLampFieldAccountNative());
    }

    public boolean isImported() {
        // A null result from Types.toBool counts as not imported.
        Boolean res = Types.toBool(getString("imported"));
        return res != null && res;
    }

    @JNI
    public native String getLabel();

    @JNI
    public native String getUri();

    @JNI
    public native String getFileId();

    @JNI
    public native String getFileExt();

    @JNI
    public native String getDisplayName();

    @JNI
    public native String getDownloadedPortrait();

    @JNI
    public native String getDownloadedPortraitExt();

    /**
     * @return the priority of this QuickDialItem.
     */
    @JNI
    public native int getItemPriority();

    @JNI
    private native void construct(MergeableNodeAttributes attributes);

    @JNI
    private native String getBusyLampFieldAccountNative();


}
