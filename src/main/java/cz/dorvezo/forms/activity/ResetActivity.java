package cz.dorvezo.forms.activity;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.ViewUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Resets the app after the user confirms: every account is deleted, every preference goes back to
 * its default, and the app restarts as a new process. Opened from the settings form with the reset
 * action.
 */
public class ResetActivity extends Activity {
    private static final Log LOG = new Log(ResetActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.reset)
                .setMessage(R.string.reset_app_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.reset, (dialogInterface, which) -> reset())
                .setOnDismissListener(dialogInterface -> finish())
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    private void reset() {
        AccountUtil.deleteAllAccounts();
        resetPreferences(GuiContext.instance());
        LocaleUtil.clear();
        Application.terminate(new Application.TerminationIntent.Restart(null));
    }

    /** Resets every writable key that the preferences object and its superclasses declare. */
    private static void resetPreferences(Preferences preferences) {
        for (Class<?> c = preferences.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Preferences.Key.class.isAssignableFrom(field.getType()))
                    continue;
                try {
                    field.setAccessible(true);
                    ((Preferences.Key<?>) field.get(preferences)).reset();
                } catch (IllegalAccessException | RuntimeException e) {
                    LOG.warning("Cannot reset %s: %s", field.getName(), e.getMessage());
                }
            }
        }
    }
}
