/*
 * Adapts update-meeting results into a MeetingHandlerCallback, branching on the StatusInfo success
 * flag. A successful update passes the returned room to the success function. A failed update
 * passes the meeting id, field changes, error resource id and both functions into a
 * ChimeMeetingHandlerUpdateMeetingError.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerUpdateMeetingCallback(
    private val function: (ChimeMeetingRoom) -> Unit,
    private val handler: ChimeMeetingHandler,
    private val meetingId: Long,
    private val error: (StatusInfo) -> Unit,
    private val fieldChanges: Array<FieldChange>,
    private val errorResId: Int
) : MeetingHandlerCallback {
    override fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {
        if (info.success) {
            function(meetingRoom)
        } else {
            // The error object is assigned to the handler before it is invoked, replacing any
            // earlier one, so it stays set there after this call returns.
            handler.updateMeetingError = ChimeMeetingHandlerUpdateMeetingError(
                handler,
                meetingId,
                error,
                info,
                fieldChanges,
                errorResId,
                function
            )
            handler.updateMeetingError.invoke(info)
        }
    }
}
