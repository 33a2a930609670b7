/*
 * Turns the attendee-list callback into a coroutine result: the suspended caller's continuation is
 * stored and resumed when onGetAttendees delivers the attendees.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GetAttendeesCallback(
    private val cont: Continuation<ChimeMeetingHandler.Result<Array<ChimeMeetingAttendee>>>
) : MeetingHandlerCallback {
    override fun onGetAttendees(attendees: Array<ChimeMeetingAttendee>, info: StatusInfo) {
        // Failed requests also resume normally, not with an exception, so callers must check info.
        cont.resume(ChimeMeetingHandler.Result(attendees, info))
    }
}
