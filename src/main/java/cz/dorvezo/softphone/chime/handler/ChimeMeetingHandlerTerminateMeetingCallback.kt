/*
 * Adapts a plain function into a MeetingHandlerCallback, forwarding each terminate-meeting
 * StatusInfo to it unchanged.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerTerminateMeetingCallback(
    private val function: (StatusInfo) -> Unit
) : MeetingHandlerCallback {
    override fun onTerminateMeeting(info: StatusInfo) {
        function(info)
    }
}
