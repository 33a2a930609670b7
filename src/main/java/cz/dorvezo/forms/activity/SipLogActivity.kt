/*
 * Shows the SIP log screen: the activity builds the view, registers itself as its listener, and
 * hands loading to a LogPresenter whose LiveData streams drive what the view shows. Menu items
 * lead to back navigation, a presenter refresh, or sharing through SaveLog and ReportLog, with a
 * toast when sharing reports failure.
 */
package cz.dorvezo.forms.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import cz.dorvezo.forms.SipLogProvider
import cz.dorvezo.forms.activity.mvxview.LogPresenter
import cz.dorvezo.forms.activity.mvxview.LogPresenter.LogProvider.LogData
import cz.dorvezo.forms.activity.mvxview.SipLogViewMvx
import cz.dorvezo.forms.activity.mvxview.SipLogViewMvxImpl
import cz.dorvezo.gui.R
import cz.dorvezo.util.ReportLog
import cz.dorvezo.util.SaveLog
import cz.dorvezo.util.ToastUtil
import cz.dorvezo.util.ViewUtil

class SipLogActivity : Activity(), SipLogViewMvx.Listener {
    private lateinit var viewMvx: SipLogViewMvx
    private lateinit var presenter: LogPresenter

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        viewMvx = SipLogViewMvxImpl(layoutInflater)
        viewMvx.registerListener(this)
        setContentView(viewMvx.rootView)

        presenter = LogPresenter(this, SipLogProvider())
        // Observers are attached before loadLogs is called, so the first results and the progress
        // flag reach the view; both observers are bound to this activity's lifecycle.
        presenter.logs.observe(this) { onDisplayLogs(it) }
        presenter.loadingProgress.observe(this) { viewMvx.showLoadingProgress(it) }
        presenter.loadLogs()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.log_menu, menu)
        ViewUtil.API.applyFontToMenu(menu, false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onCancel()
                true
            }
            R.id.action_clear -> {
                // The clear action only calls refreshLogs on the presenter; what happens to the
                // stored logs is decided there.
                presenter.refreshLogs()
                true
            }
            R.id.action_share -> {
                // Both sinks are offered to the presenter in this order; a false result means
                // nothing was shared, and the user gets a long toast.
                val shared = presenter.shareLogs(
                    this,
                    listOf(
                        SaveLog(this),
                        ReportLog(this),
                    )
                )
                if (!shared) {
                    ToastUtil.longToast(R.string.share_log_failed)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // SipLogViewMvx.Listener
    override fun onCancel() = onBackPressed()

    // Display logs passed as function parameter
    private fun onDisplayLogs(logs: List<LogData>): Unit? {
        // Only the first SIP log is displayed
        val userAgentLog = logs.filterIsInstance<LogData.Sip>().firstOrNull()
            ?: return null
        // This line runs only when a Sip entry exists; with none, the elvis above returns null and
        // the view keeps whatever it showed before.
        viewMvx.showLogs(userAgentLog)
        return Unit
    }
}
