package cz.dorvezo.content;

import android.os.Bundle;
import android.text.SpannableString;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfigEntry;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.stream.IntStream;

/**
 * Shows the entries of the current {@link CallActionSheetConfig} and, depending on the user's
 * choice, posts or dismisses its event.
 */
public abstract class CallActionSheetConfigDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CallActionSheetConfig config = Application.instance().getCurrentActionSheetConfig();
        // With no pending config the activity closes without posting or dismissing any event.
        if (config == null) {
            finish();
            return;
        }

        // The title names the remote user at index 0 of the event.
        setTitle(AndroidUtil.getResources().getString(R.string.dial_action_sheet_title, Util.getUserName(Application.instance().getCurrentActionSheetConfig().event.getRemoteUser(0))));
        // Labels keep the order of config.entries, so the clicked index maps straight back to its
        // entry.
        SpannableString[] entries = new SpannableString[config.entries.length];
        int i = 0;
        for (CallActionSheetConfigEntry entry : config.entries) {
            entries[i++] = Util.getFontSpannableString(entry.getLabel());
        }

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(entries, (dialog1, which) -> {
                    final DialAction action = config.entries[which].action;
                    // The config is cleared for every chosen entry, including one rejected below.
                    // Cancelling the dialog does not clear it.
                    Application.instance().setCurrentActionSheetConfig(null);
                    // A message event gets the whole action set as JSON, while a call event gets
                    // only the action id.
                    if (config.event instanceof MessageEvent){
                        config.event.transients
                                .put("dialAction", DialActionSet
                                        .dialActionSetForMessageAction(action).asJson());
                    }
                    else if(config.event instanceof CallEvent) {
                        // A rejected call action closes the activity without calling onPostEvent
                        // or onDismissEvent.
                        if (!isApplicableForCall(action)) {
                            ToastUtil.longToast(R.string.dial_action_cannot_apply);
                            dialog1.dismiss();
                            finish();
                            return;
                        }
                        config.event.transients.put("dialAction", action.id);
                    }
                    handleEvent(config.event, true);
                })
                .setOnCancelListener(dialog1 -> handleEvent(config.event, false))
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * Checks whether the dialAction can be applied for a call.
     * @param dialAction - given dialAction
     * @return true if the given dialAction can be applied for a call, false otherwise
     */
    private boolean isApplicableForCall(DialAction dialAction) {
        // Finds the first stored item with an equal action. With no stored actions the range is
        // empty and item stays null.
        final DialActionItem item = IntStream.rangeClosed(0, Instance.Storage.DialAction.getActionCount() - 1)
                .mapToObj(index -> Instance.Storage.DialAction.getActionItem(index).clone())
                .filter(dialActionItem -> dialActionItem.getAction().equals(dialAction))
                .findFirst().orElse(null);

        // An action that is not in storage is allowed for calls.
        if (item == null) return true;

        final NRewriting rewriting = new NRewriting(item.getRewritingXml());
        return rewriting.containsDialAction();
    }

    /**
     * Either path closes the activity after the callback.
     */
    private void handleEvent(Event event, boolean post) {
        if (post) {
            onPostEvent(event);
        } else {
            onDismissEvent(event);
        }
        finish();
    }

    /**
     * Called when the user has picked an entry and the event should be posted.
     * @param event - the event processed by the dialog
     */
    protected abstract void onPostEvent(Event event);

    /**
     * The event posting was cancelled.
     * @param event - the event processed by the dialog
     */
    protected abstract void onDismissEvent(Event event);
}
