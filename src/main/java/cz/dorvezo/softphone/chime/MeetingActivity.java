// A plain stand-in for the meeting client, which is not in the first commit: it only hosts the
// conferencing tab, which shows its title.
package cz.dorvezo.softphone.chime;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.chime.fragment.ChimeFragment;

/**
 * Meeting screen; opened from the home screen and from meeting-chat notifications
 * (action {@code cz.dorvezo.softphone.CHIME_MESSAGE}).
 */
public class MeetingActivity extends AppCompatActivity {
    private static final Log LOG = new Log(MeetingActivity.class);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.debug("onCreate " + getIntent().getAction());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ChimeFragment())
                    .commit();
        }
    }
}
