/*
 * Lets a lambda serve as the recording-status callback of MeetingHandlerCallback.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

internal class ChimeRecordingStatusCallback(
    private val function: (StatusInfo, RecordingStatus, String) -> Unit
) : MeetingHandlerCallback {
    override fun onGetRecordingStatus(
        info: StatusInfo,
        recordingStatus: RecordingStatus,
        createdBy: String
    ) {
        // All three values go through in the order received, whatever the status reports.
        function.invoke(info, recordingStatus, createdBy)
    }
}
