/*
 * Copies finished calls into the system call log. setActive adds the service to the app's call
 * listeners or removes it. While it is added, each call that reaches Terminated becomes one
 * CallLog row holding the party's number, the current time, the call's duration and its direction.
 * isAvailable lets callers check for telephony before turning it on. The write permission is
 * checked on every event, and a failed insert is only logged.
 */
package cz.dorvezo.softphone.call

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.CallLog
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.app.Application
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.Event
import cz.dorvezo.libsoftphone.internal.ServiceManager
import cz.dorvezo.libsoftphone.support.Listeners

/**
 * Writes the app's finished calls into the phone's own call history while it is active.
 */
class NativeCallLogProvider : ServiceManager.RuntimeService<Application.Service>(), Application.Service,
    Listeners.OnCallStateChanged {

    companion object {
        private val LOG = Log(NativeCallLogProvider::class.java)

        /** The phone's call history exists only on devices that can make phone calls. */
        fun isAvailable(): Boolean =
            AndroidUtil.getApplicationContext().packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    private var active = false

    override fun onServiceCreated() {
    }

    fun setActive(active: Boolean) {
        // Returns when the value is unchanged, so repeated calls with the same value do not
        // register or unregister again.
        if (active == this.active) return
        this.active = active
        if (active) Application.listeners.register(this) else Application.listeners.unregister(this)
        LOG.info("Writing to the phone's call history %s", if (active) "on" else "off")
    }

    override fun onCallStateChanged(callEvent: CallEvent, state: Call.State) {
        if (state != Call.State.Terminated || !AndroidUtil.checkPermission(Manifest.permission.WRITE_CALL_LOG)) return
        // A call with no remote user or no transport URI is skipped and writes no row.
        val uri = callEvent.remoteUser?.transportUri ?: return
        val values = ContentValues().apply {
            // Keeps only the user part of the URI: "sip:1234@host" gives "1234". If the URI has no
            // ':' or no '@', that side is kept whole.
            put(CallLog.Calls.NUMBER, uri.substringAfter(':').substringBefore('@'))
            // This is the time the Terminated event is handled, so the row is stamped with the end
            // of the call, not its start.
            put(CallLog.Calls.DATE, System.currentTimeMillis())
            put(CallLog.Calls.DURATION, callEvent.duration.toLong())
            put(CallLog.Calls.TYPE,
                if (callEvent.direction == Event.Direction.INCOMING) CallLog.Calls.INCOMING_TYPE else CallLog.Calls.OUTGOING_TYPE)
        }
        try {
            contentResolver.insert(CallLog.Calls.CONTENT_URI, values)
        } catch (e: RuntimeException) {
            LOG.warning("Cannot write to the phone's call history: %s", e)
        }
    }
}
