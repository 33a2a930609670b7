/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming push is logged with its type,
 * priority and "alert" data entry, then handed whole to SoftphoneApplication.handlePush. Each
 * refreshed token is forwarded to the SDK's push registration on the AndroidUtil.handler thread.
 */
package cz.dorvezo.softphone.push;

import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.util.AccountUtil;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final Log LOG = new Log(FirebaseMessagingService.class);

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Any priority other than PRIORITY_HIGH is logged as "NORMAL".
        int priority = message.getPriority();
        LOG.info("""
                                Received FCM push
                                \ttype: %s
                                \tpriority: %s
                                \talert: %s""",
                message.getMessageType(),
                priority == RemoteMessage.PRIORITY_HIGH ? "HIGH" : "NORMAL",
                data.get("alert"));

        SoftphoneApplication.handlePush(message);
    }

    @Override
    public void onNewToken(String token) {
        // Posting moves both the running check and setRegistrationId onto the handler's thread,
        // instead of the thread that called onNewToken.
        AndroidUtil.handler.post(()-> {
            // Pass the new token on only while the SDK is running and some account uses push
            if (SoftphoneApplication.isRunning() && AccountUtil.isAnyAccountPush()) {
                Instance.Notifications.Push.setRegistrationId(token);
            }
        });
    }
}
