package cz.dorvezo.softphone.content;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * The softphone's dial action sheet: the chosen action is in the event's transients, and the
 * event goes to the engine; a cancelled sheet drops the event.
 */
public class SoftphonCallActionSheetConfigDialogActivity extends CallActionSheetConfigDialogActivity {
    private static final Log LOG = new Log(SoftphonCallActionSheetConfigDialogActivity.class);

    @Override
    protected void onPostEvent(Event event) {
        int result = Instance.Events.post(event);
        if (result != Instance.Events.PostResult.SUCCESS) {
            LOG.warning("Posting the event with the chosen dial action failed: %d", result);
        }
    }

    @Override
    protected void onDismissEvent(Event event) {
        LOG.info("Dial action sheet cancelled, the event is dropped");
    }
}
