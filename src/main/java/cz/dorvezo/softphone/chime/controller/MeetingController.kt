// A plain stand-in for the meeting client, which is not in the first commit: it only keeps whether
// the user is in a meeting, and no meeting is ever joined.
package cz.dorvezo.softphone.chime.controller

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Keeps the state of the current meeting of the meeting service. One instance per process.
 */
class MeetingController private constructor() {
    private val inMeeting = MutableLiveData(false)

    /** True while the user takes part in a meeting. */
    fun isInMeeting(): LiveData<Boolean> = inMeeting

    /** Called when the user joins (true) or leaves (false) a meeting. */
    fun setInMeeting(value: Boolean) {
        inMeeting.postValue(value)
    }

    companion object {
        private val sInstance: MeetingController by lazy { MeetingController() }

        fun getInstance(): MeetingController = sInstance
    }
}
