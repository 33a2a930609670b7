/*
 * Adapts one lambda into a MeetingHandlerCallback by forwarding the StatusInfo from
 * onDeleteMeeting to it unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class DeleteMeetingCallback(private val function: (StatusInfo) -> Unit) :
    MeetingHandlerCallback {
    override fun onDeleteMeeting(info: StatusInfo) {
        function(info)
    }
}
