/*
 * Turns a lambda taking a StatusInfo into a MeetingHandlerCallback; onKickAttendee forwards its
 * status argument to that lambda unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerKickAttendeeCallback(private val function: (StatusInfo) -> Unit) :
    MeetingHandlerCallback {
    override fun onKickAttendee(info: StatusInfo) {
        function(info)
    }
}
