/*
 * Builds the SIP log screen in code: the toolbar, an indeterminate progress bar hidden until
 * showLoadingProgress(true), and selectable monospace log text in a scroll view. The root view
 * takes focus so that it receives the back key, and on its release each registered listener gets
 * onCancel.
 */
package cz.dorvezo.forms.activity.mvxview

import android.graphics.Typeface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import cz.dorvezo.forms.activity.mvxview.LogPresenter.LogProvider.LogData
import cz.dorvezo.gui.R

/**
 * The toolbar, a progress bar while loading, and the log text in a scrolling view. The back key
 * goes to the listeners as [SipLogViewMvx.Listener.onCancel].
 */
class SipLogViewMvxImpl(inflater: LayoutInflater) : SipLogViewMvx {
    /**
     * A set, so a listener registered twice is called once; the linked order calls listeners in
     * the order they registered.
     */
    private val listeners = LinkedHashSet<SipLogViewMvx.Listener>()
    private val progress: ProgressBar
    private val text: TextView

    override val rootView: View

    init {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        inflater.inflate(R.layout.toolbar, root)
        progress = ProgressBar(context)
        progress.isIndeterminate = true
        progress.visibility = View.GONE
        root.addView(progress)
        text = TextView(context)
        text.typeface = Typeface.MONOSPACE
        text.setTextIsSelectable(true)
        val scroll = ScrollView(context)
        scroll.addView(text)
        // Height 0 with weight 1 gives the scroll view all the height left under the toolbar and
        // the progress bar.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // Without focus the root would never get the back key.
        root.isFocusableInTouchMode = true
        root.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Iterates a copy, so a listener may unregister itself inside onCancel without
                // breaking the loop.
                listeners.toList().forEach { it.onCancel() }
                true
            } else {
                false
            }
        }
        rootView = root
    }

    override fun registerListener(listener: SipLogViewMvx.Listener) {
        listeners.add(listener)
    }

    override fun unregisterListener(listener: SipLogViewMvx.Listener) {
        listeners.remove(listener)
    }

    override fun showLoadingProgress(show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showLogs(log: LogData.Sip) {
        text.text = log.text
    }
}
