/*
 * Wraps a single lambda as a MeetingHandlerCallback that reacts only to moderator assignment.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class AssignModeratorCallback(private val function: (ChimeMeetingRoom, StatusInfo) -> Unit) :
    MeetingHandlerCallback {
    override fun onAssignModerator(
        meetingRoom: ChimeMeetingRoom,
        info: StatusInfo
    ) {
        // Forwards the room and status unchanged, running the lambda on whichever thread raised
        // the event.
        function(meetingRoom, info)
    }
}
