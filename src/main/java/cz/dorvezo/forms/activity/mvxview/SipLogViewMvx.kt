package cz.dorvezo.forms.activity.mvxview

import android.view.View
import cz.dorvezo.forms.activity.mvxview.LogPresenter.LogProvider.LogData

/**
 * The view of the SIP log screen.
 */
interface SipLogViewMvx {
    interface Listener {
        /** The user wants to leave the screen. */
        fun onCancel()
    }

    val rootView: View

    fun registerListener(listener: Listener)

    fun unregisterListener(listener: Listener)

    fun showLoadingProgress(show: Boolean)

    fun showLogs(log: LogData.Sip)
}
