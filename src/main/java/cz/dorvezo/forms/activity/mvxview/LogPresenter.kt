package cz.dorvezo.forms.activity.mvxview

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import java.util.concurrent.Executors

/**
 * Loads logs from a [LogProvider] off the main thread and publishes them, with the loading state,
 * as live data; shares them through [LogTarget]s the user picks from.
 */
class LogPresenter(private val context: Context, private val provider: LogProvider) {

    /**
     * A source of logs.
     */
    interface LogProvider {
        /** The current logs; called off the main thread. */
        fun getLogs(): List<LogData>

        /** Empties the logs; called off the main thread. */
        fun clearLogs()

        sealed class LogData {
            abstract val text: String

            /** The SIP traffic log. */
            data class Sip(override val text: String) : LogData()
        }
    }

    /**
     * A way to hand the log text on (save it, send it).
     */
    interface LogTarget {
        val title: String

        /** @return false when the log could not be handed on */
        fun share(log: String): Boolean
    }

    companion object {
        private val LOG = Log(LogPresenter::class.java)
        private val EXECUTOR = Executors.newSingleThreadExecutor()
    }

    private val logsData = MutableLiveData<List<LogProvider.LogData>>(listOf())
    val logs: LiveData<List<LogProvider.LogData>>
        get() = logsData

    private val loadingData = MutableLiveData(false)
    val loadingProgress: LiveData<Boolean>
        get() = loadingData

    /** Reads the logs again. */
    fun loadLogs() = load(false)

    /** Empties the logs, then reads them again. */
    fun refreshLogs() = load(true)

    private fun load(clear: Boolean) {
        loadingData.value = true
        EXECUTOR.execute {
            val result = try {
                if (clear) provider.clearLogs()
                provider.getLogs()
            } catch (e: RuntimeException) {
                LOG.error("Cannot read logs", e)
                listOf()
            }
            AndroidUtil.handler.post {
                logsData.value = result
                loadingData.value = false
            }
        }
    }

    /**
     * Lets the user pick one of the targets for the loaded logs (one target is used at once).
     * @return false when there is nothing to share or no target
     */
    fun shareLogs(context: Context, targets: List<LogTarget>): Boolean {
        val text = logsData.value.orEmpty().joinToString("\n") { it.text }
        if (text.isEmpty() || targets.isEmpty()) return false
        if (targets.size == 1) return targets[0].share(text)
        AlertDialog.Builder(context)
            .setItems(targets.map { it.title }.toTypedArray()) { _, which -> targets[which].share(text) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        return true
    }
}
