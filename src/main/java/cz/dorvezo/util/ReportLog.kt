/*
 * Offers a log to any app that takes plain text: share sends it as the body of a send intent, with
 * the report-log string as its subject, through the system chooser.
 */
package cz.dorvezo.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import cz.dorvezo.gui.R

/**
 * Sends a log as plain text through the system share sheet (mail and the like).
 */
class ReportLog(private val context: Context) : cz.dorvezo.forms.activity.mvxview.LogPresenter.LogTarget {
    override val title: String
        get() = context.getString(R.string.report_log)

    override fun share(log: String): Boolean {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.report_log))
            .putExtra(Intent.EXTRA_TEXT, log)
        // False only when no activity can be started for the chooser; other exceptions reach the
        // caller.
        return try {
            context.startActivity(Intent.createChooser(intent, null))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
