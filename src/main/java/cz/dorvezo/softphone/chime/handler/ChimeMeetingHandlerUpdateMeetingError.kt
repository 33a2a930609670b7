package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo

/**
 * Error handler of one failed meeting update: keeps the request (meeting id, field changes,
 * callbacks) and reports the failure to the request's error callback.
 */
class ChimeMeetingHandlerUpdateMeetingError(
    private val handler: ChimeMeetingHandler,
    val meetingId: Long,
    private val error: (StatusInfo) -> Unit,
    private val info: StatusInfo,
    val fieldChanges: Array<FieldChange>,
    val errorResId: Int,
    private val function: (ChimeMeetingRoom) -> Unit
) : (StatusInfo) -> Unit {
    override fun invoke(status: StatusInfo) {
        error(status)
    }
}
