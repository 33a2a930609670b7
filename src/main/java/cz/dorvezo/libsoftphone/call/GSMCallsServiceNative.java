/*
 * Static entry points for native code: one reports whether the device can place GSM calls, the
 * other turns a bare number into a tel URI call and hands it to the registered GSM call service.
 */
package cz.dorvezo.libsoftphone.call;

import android.net.Uri;
import android.os.Build;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.contacts.ContactKeyword;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

/**
 * Native support for GSM(Global System for Mobile Communications) call service
 *
 * @hide
 */
public final class GSMCallsServiceNative {
    @JNI
    public static boolean deviceHasGSMCallsCapability() {
        return TelecomUtil.deviceHasGSMCallsCapability();
    }

    @JNI
    public static void placeGSMCall(String number) {
        // Below Android M the request is dropped and nothing is placed or reported.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Calls from native code always ask to skip call redirection.
            GSMCallsService.GSMCall call = new GSMCallsService.GSMCall.Builder(Uri.fromParts(ContactKeyword.ENTRY_TYPE_TEL, number, null))
                    .shouldIgnoreRedirection(true)
                    .build();
            SDKServices.get(GSMCallsService.class).placeCall(call);
        }
    }
}
