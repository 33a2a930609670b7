/*
 * Fetches the Firebase Cloud Messaging token and passes it to the SDK. When Play services are
 * missing, register logs a warning, calls ensureICMInValidState and requests nothing. Otherwise
 * the token request finishes later in onComplete, which posts a non-empty token to
 * setRegistrationId and sets mRegistered.
 */
package cz.dorvezo.softphone.push;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.util.GoogleApiUtilKt;

public class FirebasePushHandler implements PushHandler, OnCompleteListener<String> {
    private static final Log LOG = new Log(FirebasePushHandler.class);

    /**
     * This flag is only ever set to true, so isRegistered stays true for this handler's lifetime
     * once a token arrives.
     */
    private boolean mRegistered = false;

    @Override
    public void register() {
        if (!isAvailable()) {
            LOG.warning("Play services not available on this device.");
            GuiContext.instance().ensureICMInValidState();
            return;
        }

        // The request is asynchronous, so register returns before onComplete runs and isRegistered
        // can still be false right after it.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this);
    }

    @Override
    public boolean isAvailable() {
        return GoogleApiUtilKt.isGooglePlayServicesAvailable(null);
    }

    @Override
    public void onComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            LOG.warning("Fetching push token failed: " + task.getException());
            return;
        }

        String registrationId = task.getResult();
        // A failed task or an empty token leaves mRegistered unchanged.
        if (!TextUtils.isEmpty(registrationId)) {
            AndroidUtil.handler.post(() -> Instance.Notifications.Push.setRegistrationId(registrationId));
            // The flag is set at once, possibly before the posted setRegistrationId has run.
            mRegistered = true;
        }
    }

    @Override
    public boolean isRegistered() {
        return mRegistered;
    }
}
