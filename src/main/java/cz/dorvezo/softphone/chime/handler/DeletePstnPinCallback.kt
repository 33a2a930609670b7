/*
 * Wraps a two-argument lambda as a MeetingHandlerCallback: onDeletePstnPin hands both the meeting
 * room and the status straight to it.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class DeletePstnPinCallback(private val function: (ChimeMeetingRoom, StatusInfo) -> Unit) :
    MeetingHandlerCallback {
    override fun onDeletePstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        function(meetingRoom, info)
    }
}
