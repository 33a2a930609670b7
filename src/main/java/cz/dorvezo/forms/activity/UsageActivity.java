/*
 * Shows usage statistics from the usage layout and lets the user reset them after confirming. On
 * confirmation it sets six GuiContext counters to zero: total, this-month and previous-month talk
 * time, and the same three call counts. Only then does it call resetView on each SettingsItem in
 * the talk-time and call-count containers, so the counters are already cleared when the views are
 * reset.
 */
package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.SettingsItem;

public class UsageActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home/up button just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public with a single View parameter, the signature Android needs for a method named as an
     * onClick handler in a layout.
     */
    public void onResetClicked(View view) {
        AlertDialog dialog = new AlertDialog.Builder(this).
            setTitle(R.string.reset).
            setMessage(R.string.reset_msg).
            setNegativeButton(android.R.string.cancel, null).
            setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                GuiContext.instance().totalTalkTimeInSeconds.set(0);
                GuiContext.instance().thisMonthTalkTimeInSeconds.set(0);
                GuiContext.instance().prevMonthTalkTimeInSeconds.set(0);
                GuiContext.instance().totalCallCount.set(0);
                GuiContext.instance().thisMonthCallCount.set(0);
                GuiContext.instance().prevMonthCallCount.set(0);
                resetViews(findViewById(R.id.talk_time_container));
                resetViews(findViewById(R.id.call_count_container));
            }).
            create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * Only direct children that are SettingsItem are reset; items nested in inner layouts are not
     * reached.
     */
    private void resetViews(final LinearLayout container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            final View view = container.getChildAt(i);
            if (view instanceof SettingsItem) {
                ((SettingsItem)view).resetView();
            }
        }
    }
}
