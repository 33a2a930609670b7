/*
 * Splits download events between two lambdas: the completion status goes to one, and the progress
 * counts go to the other.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class DownloadRecordingCallback(
    private val function: (StatusInfo) -> Unit,
    private val progressFunction: (Long, Long) -> Unit
) : MeetingHandlerCallback {
    override fun onDownloadComplete(info: StatusInfo) {
        function(info)
    }

    /**
     * Both counts are passed through raw, and no percentage is computed here.
     */
    override fun onDownloadProgress(progress: Long, total: Long) {
        progressFunction(progress, total)
    }
}
