/*
 * Passes a fetched meeting room and its status to the given lambda, first caching the room as the
 * handler's personal room if fetchPersonal is set and the fetch succeeded.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

internal class GetMeetingCallback(
    private val fetchPersonal: Boolean,
    private val handler: ChimeMeetingHandler,
    private val function: (ChimeMeetingRoom, StatusInfo) -> Unit
) : MeetingHandlerCallback {
    override fun onGetMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        // Cache the personal room on the handler when it was fetched successfully
        if (info.success && fetchPersonal) handler.myPersonalRoom = meetingRoom
        // Runs after caching, so the lambda already sees the updated personal room.
        function.invoke(meetingRoom, info)
    }
}
