package cz.dorvezo.softphone.app;

import cz.dorvezo.util.FileChooserOwner;

/**
 * An activity that hosts web tabs and dispatches their contact-pick and file-choose intents.
 */
public interface IntentDispatchingActivity extends ContactPickerOwner, FileChooserOwner {
}
