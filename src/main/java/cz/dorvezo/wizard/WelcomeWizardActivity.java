package cz.dorvezo.wizard;

import android.os.Bundle;

import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;

/**
 * The first-run wizard. It counts as done once {@code wizardDone} is set, or when the branding
 * lists no initial wizard steps; this build has no wizard steps to show, so the screen marks the
 * wizard done and closes.
 */
public class WelcomeWizardActivity extends Activity {

    private boolean mFinishPending;

    public static boolean isWizardDone() {
        GuiContext context = GuiContext.instance();
        Integer done = context.wizardDone.get();
        String steps = context.initialWizardSteps.get();
        return (done != null && done != 0) || steps == null || steps.trim().isEmpty();
    }

    /**
     * True once the wizard has started to close; a screen opened over it then would close with it.
     */
    public boolean isFinishPending() {
        return mFinishPending || isFinishing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        mFinishPending = true;
        GuiContext.instance().wizardDone.set(1);
        finish();
    }
}
