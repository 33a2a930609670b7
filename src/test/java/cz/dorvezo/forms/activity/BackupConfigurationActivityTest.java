package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import cz.dorvezo.gui.softphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackupConfigurationActivityTest {

    @Test
    public void aBackupIsSharedAsTheTypedNameWithTheBackupExtensionAndType() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackupConfigurationActivity screen = Robolectric.buildActivity(BackupConfigurationActivity.class).setup().get();
        ((SwitchCompat) screen.findViewById(R.id.app_config_switch)).setChecked(true);
        ((EditText) screen.findViewById(R.id.backup_path)).setText("home");
        ((EditText) screen.findViewById(R.id.password)).setText("secret");
        ((EditText) screen.findViewById(R.id.confirm_password)).setText("secret");
        screen.findViewById(R.id.backup).performClick();
        ShadowLooper.idleMainLooper();

        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("home.backup", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("application/octet-stream", share.getType());
    }
}
