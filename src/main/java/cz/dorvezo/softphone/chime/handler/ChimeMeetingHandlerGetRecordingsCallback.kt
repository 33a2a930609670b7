/*
 * Adapts a lambda to MeetingHandlerCallback: the class's single override, onGetRecordings, hands
 * the recordings array, page info and status straight to that lambda.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerGetRecordingsCallback(
    private val function: (Array<ChimeRecording>, PageInfo, StatusInfo) -> Unit
) : MeetingHandlerCallback {
    override fun onGetRecordings(
        recordings: Array<ChimeRecording>,
        pageInfo: PageInfo,
        info: StatusInfo
    ) {
        // Arguments reach the lambda in the same order its type declares them.
        function(recordings, pageInfo, info)
    }
}
