// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Notifications.Push (the engine's push
// handling): the registration id is kept; a push message is accepted (kept as the last one) but
// wakes no server connection; a test push is accepted, and as there is no push server to schedule it
// the observer hears onPushTestScheduled(id, Failed).
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Instance.Notifications.Push.class)
public class ShadowPush {
    private static String registrationId;
    private static Xml lastPush;
    private static int nextTestNumber = 1;

    /** The push registration id the app gave, or null. */
    public static synchronized String getRegistrationId() {
        return registrationId;
    }

    /** The last push message handed to the engine, or null. */
    public static synchronized Xml getLastPush() {
        return lastPush;
    }

    @Implementation
    protected static synchronized boolean handle(Xml xml, boolean autoLaunch) {
        if (xml == null)
            return false;
        lastPush = xml.clone();
        return true;
    }

    @Implementation
    protected static boolean scheduleTest(String message, int delay) {
        String testId;
        synchronized (ShadowPush.class) {
            testId = "pushTest" + nextTestNumber++;
        }
        Notify.observer(o -> o.onPushTestScheduled(testId, PushTestScheduleResult.Failed));
        return true;
    }

    @Implementation
    protected static synchronized void setRegistrationId(String pushId) {
        registrationId = pushId;
    }

    @Resetter
    public static synchronized void reset() {
        registrationId = null;
        lastPush = null;
        nextTestNumber = 1;
    }
}
