/*
 * Implements the softphone's native GUI callbacks. Each override turns an event into an Android
 * action: starting an activity from the application context with FLAG_ACTIVITY_NEW_TASK, showing a
 * toast or dialog, or forwarding to the GuiCallHandler service. The location alert is driven by
 * sending LocationAlertActivity an intent whose action is "fetching", "not_found" or "dismiss", so
 * that activity's state follows the order of these calls. A failed call-through shows a dialog. A
 * successful one may, after a contacts permission request, create a call-through contact from
 * account settings.
 */
package cz.dorvezo.softphone.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;
import cz.dorvezo.forms.activity.LocationAlertActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.app.WebCallbackActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;

public class NativeSoftphoneGuiAndroidSoftphoneAppInterface extends NativeGuiAndroidSoftphoneAppInterface {
    private static final Log LOG = new Log(NativeSoftphoneGuiAndroidSoftphoneAppInterface.class);

    @Override
    public void composeMessageTo(CallEvent callEvent) {
        // The party is built from the remote user's transport URI and matched against the default
        // account ID, not against anything else in the call event.
        StreamParty party = new StreamParty();
        party.setCurrentTransportUri(callEvent.getRemoteUser().getTransportUri());
        party.match(Instance.Registration.getDefaultAccountId());

        // NEW_TASK is required because the start goes through the application rather than an
        // activity. The detail screen finds its thread by the key of the stream returned for this
        // party.
        Application.instance().startActivity(new Intent(AndroidUtil.getContext(), MessageDetailActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("streamKey", EventStream.getSingle(party, true).key)
                .putExtra("showKeyboard", true)
        );
    }

    @Override
    public boolean composeMessage(MessageEvent evt) {
        // Softphone ignores this call for now
        return false;
    }

    @Override
    protected Class<? extends Activity> getCallActivity() {
        return CallActivity.class;
    }

    @Override
    public void showCallWithId(CallEvent event) {
        // The call is not shown here directly. It is handed to the GuiCallHandler service as a new
        // call, and that service decides what to display.
        final GuiCallHandler guiCallHandler = Application.getService(GuiCallHandler.class);
        guiCallHandler.onNewCall(event);
    }

    @Override
    protected Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity() {
        return SoftphonCallActionSheetConfigDialogActivity.class;
    }

    @Override
    public void messageSendingComplete(String messageId, boolean isSuccess) {
        // Only failures are reported, and a successful send does nothing here. The failure goes to
        // the most recent MessageDetailActivity and is dropped when there is none or it is
        // finishing or destroyed, so a torn-down screen is never updated.
        if (!isSuccess) {
            final MessageDetailActivity activity = Activity.getLast(MessageDetailActivity.class);
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.messageSendingComplete(messageId);
        }
    }

    @Override
    public void alertWebCallbackComplete(String errorString, boolean isSuccess, String details) {
        if (isSuccess) {
            // On success, WebCallbackActivity is started when it says it should, and the early
            // return skips the completion toast. Otherwise only the toast is shown.
            if (WebCallbackActivity.shouldStart()) {
                Intent i = new Intent(AndroidUtil.getApplicationContext(), WebCallbackActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidUtil.getApplicationContext().startActivity(i);
                return;
            }
            ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.alert_web_callback_complete));
        } else {
            // errorString is not used. details fills the failure text and becomes an empty string
            // when null or empty, so the format argument is never null.
            ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.web_callback_failed, TextUtils.isEmpty(details) ? "" : details));
        }
    }

    @Override
    public void showLocationFetchingAlert() {
        Context appContext = AndroidUtil.getContext();
        // The action string tells LocationAlertActivity which state to show.
        appContext.startActivity(new Intent(appContext, LocationAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("fetching"));
    }

    @Override
    public void updateLocationFetchingAlertForNoLocationFound(boolean retry) {
        Context appContext = AndroidUtil.getContext();
        // retry is ignored, and the same "not_found" action is sent either way.
        appContext.startActivity(new Intent(appContext, LocationAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("not_found"));
    }

    /**
     * Dismissal is also an intent to LocationAlertActivity, with action "dismiss", because the
     * alert lives in that activity and not in this object.
     */
    private void dismissCurrentDialog() {
        Context appContext = AndroidUtil.getContext();
        appContext.startActivity(new Intent(appContext, LocationAlertActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction("dismiss"));

    }

    @Override
    public void dismissLocationFetchingAlert() {
        dismissCurrentDialog();
    }

    @Override
    public void alertCallThroughComplete(final String accountId, boolean isSuccess, final String email, final String activationCode) {
        if (!isSuccess) {
            // On failure, a dialog is shown on the most recent activity, and with no activity the
            // failure is only logged. The email argument becomes the message only when it is
            // non-empty and showCallthroughError is set; otherwise a fixed string is used.
            Activity activity = Activity.getLast();
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.alert_call_through_failed_title);

                if (!TextUtils.isEmpty(email) && SoftphoneGuiContext.instance().showCallthroughError.get()) {
                    builder.setMessage(email);
                } else {
                    builder.setMessage(R.string.alert_call_through_failed_message);
                }

                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                builder.show();
            } else {
                LOG.warning("Callthrough failed.");
            }
            return;
        }
        // Success goes on only when the device can place GSM calls, or when running on an
        // emulator.
        if (!TelecomUtil.deviceHasGSMCallsCapability() && !Util.isEmulator()) {
            LOG.warning("Device can't call over GSM, call-through failed");
            return;
        }
        // The contact is created inside the permission callback, which checks the permission
        // again, so a denied request stops here. The account is looked up by the given ID, and an
        // unknown ID is logged and ends the work.
        Permissions.CONTACT.request(result -> {
            if (!AndroidUtil.checkPermission(Permissions.CONTACT)) {
                return;
            }
            AccountXml account = Instance.Registration.getAccount(accountId);
            if (account == null) {
                LOG.error("Invalid account %s", accountId);
                return;
            }

            // The title comes from the account's cth_contact_title and falls back to the theme
            // string. With neither, nothing is created. A contact is made only when
            // createCallthroughContact is exactly "1".
            String displayName = account.getString("cth_contact_title");
            if (TextUtils.isEmpty(displayName)) {
                displayName = Theme.getString("@call_through_contact");
            }
            if (displayName == null) {
                LOG.error("No title for call-through");
                return;
            }
            if ("1".equals(account.getString("createCallthroughContact"))) {
                Util.createCallThroughContact(displayName, activationCode, email);
            }
        });
    }

    @Override
    public boolean isInTogetherConference() {
        return Application.getService(GuiCallHandler.class).isInTogetherConference();
    }

    @Override
    public void clearWebCache() {
        CookieManager cm = CookieManager.getInstance();
        // Clearing the cache needs a WebView instance, so a temporary one is made on the app
        // context. Cookies are removed with no callback, and flush writes the removal out before
        // the toast.
        new WebView(AndroidUtil.getContext()).clearCache(true);
        cm.removeAllCookies(null);
        cm.flush();
        ToastUtil.longToast(R.string.cleared_webview_cache);
    }
}
