/*
 * Closes the app by starting an empty activity in a cleared task, and that activity then finishes
 * and removes the task.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Empty activity used to finish and remove the app task.
 */
public class ExitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finish once onCreate has returned.
        AndroidUtil.handler.post(this::finishAndRemoveTask);
    }

    public static void invoke() {
        Context context = AndroidUtil.getContext();
        // NEW_TASK allows starting from a non-activity context, and with CLEAR_TASK the existing
        // task is emptied first. Excluding from recents keeps the removed task out of the
        // overview.
        context.startActivity(new Intent(context, ExitActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    }
}
