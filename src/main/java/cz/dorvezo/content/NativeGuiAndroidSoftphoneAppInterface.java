/*
 * Turns callbacks from the native GUI controller into Android UI: long toasts, alert dialogs,
 * clipboard writes and activity launches. Most alert callbacks go through showAlert, which
 * resolves a string resource if needed and shows a long Toast on the application context. Dialogs
 * are built on the current context from AndroidUtil.getContext() and passed to
 * ViewUtil.setDialogShowListener before they are shown. Subclasses supply the call screen and
 * action-sheet activity classes. presentDialActionSheet stores its config on the Application
 * before launching the activity that reads it. Several callbacks are empty or return a constant
 * false.
 */
package cz.dorvezo.content;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.forms.activity.PermissionActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.ViewUtil;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callbacks invoked by the native GUI controller.
 */
public abstract class NativeGuiAndroidSoftphoneAppInterface {
    private static final Log LOG = new Log(NativeGuiAndroidSoftphoneAppInterface.class);

    @JNI
    public void startAppResetFlow() {
    }

    @JNI
    public void showPermissionMissingAlert(String[] permissions, PermissionCallback callback) {
        // If the request comes while the CallActionSheetConfigDialogActivity is still shown,
        // wait for it to be finished before showing the dialog.
        boolean waitForActionSheetActivity;
        // The check is made again on each retry, so the dialog is delayed for as long as the
        // current context is still the action sheet activity.
        if (AndroidUtil.getContext() instanceof CallActionSheetConfigDialogActivity) {
            waitForActionSheetActivity = true;
        } else {
            waitForActionSheetActivity = false;
        }

        if (waitForActionSheetActivity) {
            // Retry with a delay, giving the action sheet activity time to disappear.
            AndroidUtil.handler.postDelayed(() -> {
                showPermissionMissingAlert(permissions, callback);
            }, 250);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(AndroidUtil.getContext());

        final String message;
        // Only a request for exactly one permission, the microphone, gets the dedicated text. Any
        // other single permission or set uses the plural string. For example, two permissions pass
        // 2 both as the quantity and as the format argument.
        if (permissions.length == 1 && Objects.equals(permissions[0], Manifest.permission.RECORD_AUDIO)) {
            message = AndroidUtil.getResources().getString(R.string.place_call_missing_permission_mic);
        } else {
            message = AndroidUtil.getResources().getQuantityString(
                    R.plurals.place_call_missing_permissions, permissions.length, permissions.length);
        }

        builder.setMessage(message);

        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
            Permission permission = Permission.fromStrings(permissions);
            // The system dialog is used only while the status is denied-for-now. In any other
            // state the user is sent to the app's own permission screen instead.
            if (permission.checkCurrentStatus().isDeniedForNow()) {
                // Makes sure our callback is invoked at most once.
                AtomicBoolean called = new AtomicBoolean(false);
                permission.request((status)-> {
                    if (!called.get()) {
                        // The callback receives a fresh status check, not the status passed to the
                        // request callback. The flag drops any later invocations.
                        callback.onResult(permission.checkCurrentStatus());
                    }
                    called.set(true);
                });
            } else {
                // No system permission dialog is shown, so report DeniedPermanently
                // and open the permission screen instead.
                callback.onResult(Permission.Status.DeniedPermanently);

                Context context = AndroidUtil.getContext();
                Intent intent = new Intent(context, PermissionActivity.class);
                AndroidUtil.getContext().startActivity(intent);
            }
        };

        builder.setPositiveButton(R.string.grant, onClickListener);
        // Dismissing, back or touching outside cancels the dialog and reports the current status.
        builder.setNegativeButton(R.string.dismiss, (dialog, which) -> dialog.cancel());
        // The grant button dismisses the dialog rather than cancelling it, so this listener runs
        // only on the dismiss button, back or an outside tap. This keeps the callback at one
        // result per dialog.
        builder.setOnCancelListener(dialog ->
                callback.onResult(Permission.fromStrings(permissions).checkCurrentStatus()));

        AlertDialog dialog = builder.create();

        ViewUtil.setDialogShowListener(dialog);

        dialog.show();
    }

    protected void showAlert(String message) {
        // The application context is used so a toast can be shown even when no activity is in
        // front.
        Toast.makeText(Application.instance(), message, Toast.LENGTH_LONG).show();
    }

    protected void showAlert(int id) {
        // getText is converted with toString, so any styling in the resource is lost before the
        // toast is shown.
        String message = Application.instance().getResources().getText(id).toString();
        showAlert(message);
    }

    @JNI
    public void showMaxCallAlert(int totalCalls) {
        Context context = AndroidUtil.getContext();
        Toast.makeText(context, context.getString(R.string.max_call_limit, totalCalls), Toast.LENGTH_LONG).show();
    }

    @JNI
    public void dismissLocationFetchingAlert() {
        // noop
    }

    @JNI
    public void showCallThroughAlert() {
        showAlert(R.string.call_through);
    }

    @JNI
    public void showWebCallbackAlert() {
        showAlert(R.string.web_callback);
    }

    @JNI
    public void showLocationFetchingAlert() {
        showAlert(R.string.alert_location_fetching);
    }

    @JNI
    public void updateLocationFetchingAlertForNoLocationFound(boolean alerted) {
        if (alerted) {
            showAlert(R.string.alert_location_fetching_failed_incoming);
        } else {
            showAlert(R.string.alert_location_fetching_failed);
        }
    }

    @JNI
    public void showNoNetworkAlert() {
        showAlert(R.string.alert_no_network);
    }

    @JNI
    public void showMicrophoneAlert() {
        showAlert(R.string.microphone);
    }

    @JNI
    public void showWiFiAlert(Event event) {
        showAlert(R.string.wifi);
    }

    @JNI
    public void showRegistrationAlert() {
        showAlert(R.string.alert_registration);
    }

    @JNI
    public void setNetworkMeterAlertVisible(boolean visible) {
        if (visible) {
            showAlert(R.string.evaluating_network_call_quality);
        }
    }

    @JNI
    public void showCustomAlert(String message) {
        showAlert(message);
    }

    @JNI
    public void alertForcedDialing(String forcedAccountId, CallEvent call, DialActionSet actions) {
        Context context = AndroidUtil.getContext();
        // Without an activity context no dialog is shown and no call is placed.
        if (!(context instanceof Activity))
            return;
        // The forced account id must resolve to a registered account, and a default account must
        // exist, because both are dereferenced right away.
        Xml forcedAccount = Instance.Registration.getAccount(forcedAccountId).getXml();
        String defaultAccountId = Instance.Registration.getDefaultAccountId();
        Xml defaultAccount = Instance.Registration.getDefaultAccount().getXml();
        String forcedAccountName = forcedAccount.getChildValue("title");
        String defaultAccountName = defaultAccount.getChildValue("title");
        // The message shows whole seconds derived from this value, so 3000 ms starts as "3".
        int countdownMillis = 3 * 1000;

        final AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setTitle(R.string.dial_out_override)
            .setMessage(context.getString(R.string.dial_out_override_msg,
                forcedAccountName, String.valueOf(countdownMillis/1000)))
            .setPositiveButton(forcedAccountName, (dialogInterface, i) -> {
                initiateCallViaCallHandler(call, forcedAccountId, actions);
                dialogInterface.dismiss();
            })
            .setNegativeButton(defaultAccountName, (dialogInterface, i) -> {
                initiateCallViaCallHandler(call, defaultAccountId, actions);
                dialogInterface.dismiss();
            })
            .create();

        // The timer ticks once per second. l/1000 is integer division, so 2999 ms left displays as
        // 2.
        CountDownTimer timer = new CountDownTimer(countdownMillis, 1000) {
            @Override
            public void onTick(long l) {
                alertDialog.setMessage(context.getString(R.string.dial_out_override_msg,
                        forcedAccountName, String.valueOf(l/1000)));
            }

            @Override
            public void onFinish() {
                // When the countdown runs out, the call goes through the forced account, as if its
                // button had been pressed.
                initiateCallViaCallHandler(call, forcedAccountId,  actions);
                // Cancelling also triggers the dismiss listener below, which stops the timer.
                alertDialog.cancel();
            }
        }.start();

        // Every way of closing the dialog, whether a button, back or the timeout, stops the timer.
        // This way a button choice is not followed by a second call from onFinish.
        alertDialog.setOnDismissListener(dialog -> {
            timer.cancel();
        });

        ViewUtil.setDialogShowListener(alertDialog);
        alertDialog.show();
    }

    private void initiateCallViaCallHandler(CallEvent call, String accountId, DialActionSet action) {
        final AccountXml account = Instance.Registration.getAccount(accountId);
        // The dial action scope is "gsm" only for accounts whose type id is "gsm", otherwise it is
        // the empty scope. getTypeId must be non-null, since equals is called on it.
        GuiContext.instance().getCallHandler().call(call, accountId, action.dialActionForScope(
            account.getTypeId().equals("gsm") ? "gsm" : ""));
    }

    @JNI
    public void alertWebCallbackComplete(String errAccount, boolean success, String errStatus) {
        // On failure the raw errStatus text from the controller is shown as-is. errAccount is not
        // used.
        showAlert(success
                ? AndroidUtil.getResources().getString(R.string.alert_web_callback_complete)
                : errStatus);
    }

    @JNI
    public void alertCallThroughComplete(String errAccount, boolean success, String errRegId, String errStatus) {
        showAlert(R.string.alert_call_through_complete);
    }

    @JNI
    public void presentDialActionSheet(CallActionSheetConfig config) {
        // The config must be stored before the activity starts, because it is handed over through
        // the Application and not through the intent.
        Application.instance().setCurrentActionSheetConfig(config);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context, not from an activity.
        Application.instance().startActivity(new Intent(Application.instance(), getCallActionSheetConfigDialogActivity())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @JNI
    public boolean isDialActionPresented() {
        return false;
    }

    @JNI
    public boolean isInTogetherConference() {
        return false;
    }

    @JNI
    public void showCallWithId(CallEvent event) {
        // The controller asks us to show a running call. We react on that by showing the active call.
        Application app = Application.instance();
        // The event is not passed on. The call activity is simply brought up and shows whatever
        // call is active.
        app.startActivity(new Intent(app, getCallActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @JNI
    public abstract boolean composeMessage(MessageEvent event);

    @JNI
    public abstract void composeMessageTo(CallEvent event);

    @JNI
    public abstract void messageSendingComplete(String uri, boolean success);

    @JNI
    public boolean copyNumber(String number) {
        ClipboardManager clipMan = (ClipboardManager) AndroidUtil.getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // A null label is used, and the number is stored as plain text.
        ClipData plainText = ClipData.newPlainText(null, number);
        clipMan.setPrimaryClip(plainText);
        // This always reports success once the clip has been set.
        return true;
    }

    @JNI
    public boolean openUrl(String url) {
        // The URL is opened by any app that handles ACTION_VIEW for it. True is returned once the
        // intent has been started.
        AndroidUtil.getContext().startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    @JNI
    public void showDropAccountConfirmationAlert() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AndroidUtil.getContext());
        dialogBuilder.setMessage(R.string.are_you_sure_you_want_to_delete_all_accounts);
        dialogBuilder.setPositiveButton(R.string.proceed, ((dialogInterface, i) -> {
            // Accounts are deleted only on the proceed button. Dismiss, back or an outside tap
            // leave them intact.
            AccountUtil.deleteAllAccounts();
            dialogInterface.dismiss();
        }));
        dialogBuilder.setNegativeButton(R.string.dismiss, ((dialogInterface, i) -> dialogInterface.dismiss()));
        AlertDialog dialog = dialogBuilder.create();
        ViewUtil.setDialogShowListener(dialog);

        dialog.show();
    }

    @JNI
    public void clearWebCache() {
    }

    @JNI
    public void handleCoupon(String couponCode, String customMessage) {
        // noop
    }

    /**
     * @return Activity showing the running call
     */
    protected abstract Class<? extends Activity> getCallActivity();

    /**
     * @return Activity with the CallActionSheet
     */
    protected abstract Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity();
}
