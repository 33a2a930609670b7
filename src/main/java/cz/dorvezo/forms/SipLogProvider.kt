package cz.dorvezo.forms

import cz.dorvezo.forms.activity.mvxview.LogPresenter.LogProvider
import cz.dorvezo.forms.activity.mvxview.LogPresenter.LogProvider.LogData
import cz.dorvezo.libsoftphone.Instance

/**
 * The SIP traffic log of the engine ([Instance.Log]); an empty log gives no entry.
 */
class SipLogProvider : LogProvider {
    override fun getLogs(): List<LogData> {
        val log = Instance.Log.get()
        return if (log.isNullOrEmpty()) listOf() else listOf(LogData.Sip(log))
    }

    override fun clearLogs() {
        Instance.Log.clear()
    }
}
