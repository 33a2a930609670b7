/*
 * Reports what the native softphone library provides: the static fields are filled once, in
 * declaration order, during class initialization by native calls, and multipleAccountsEnabled is
 * derived by scanning the native feature list. Requires tags code with the features it needs, and
 * native code can raise UnsupportedFeatureException naming a missing feature.
 */
package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.JNI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;

public final class SDK
{
    /**
     * These initializers call native methods, so the native library must already be loaded when
     * SDK is first used, or class initialization fails.
     */
    public static final int build = getBuild();
    public static final String cpuVersion = getCpuVersion();
    public static final boolean debug = isDebug();
    public static final Feature[] features = getFeatures();
    /**
     * True only if MultipleAccounts appears in the list; for example, [Video, Push] gives false.
     */
    public static final boolean multipleAccountsEnabled = Arrays.stream(getFeatures()).anyMatch(feature -> feature == Feature.MultipleAccounts);

    public static final class UnsupportedFeatureException extends UnsupportedOperationException
    {
        @JNI
        public UnsupportedFeatureException(String feature)
        {
            super("This requires Softphone SDK feature " + feature + " which is not provided with your SDK version");
            this.feature = feature;
        }

        /**
         * Holds the feature name as passed in, such as "Video", so callers need not parse the
         * message.
         */
        public String feature;
    }

    /**
     * CLASS retention keeps the annotation in class files but not at runtime, so reflection cannot
     * read it.
     */
    @Retention(RetentionPolicy.CLASS)
    @Target({ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD, ElementType.FIELD})
    public @interface Requires{Feature[] value();}

    @JNI
    private static native int getBuild();
    @JNI
    private static native String getCpuVersion();
    @JNI
    private static native boolean isDebug();
    @JNI
    private static native Feature[] getFeatures();

    /**
     * The native getFeatures returns arrays of these constants.
     */
    @JNI
    public static enum Feature
    {
        Addons,
        Balance,
        Conferences,
        CallThrough,
        Messaging,
        MultipleAccounts,
        NumberRewriting,
        Provisioning,
        Push,
        Record,
        Security,
        Security_ZRTP,
        SmartContacts,
        Video,
        Voicemail,
        WebCallback,
    }
}
