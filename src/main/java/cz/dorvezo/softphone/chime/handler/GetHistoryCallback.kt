/*
 * Passes the join-attempts callback to a plain function: onGetJoinAttempts hands the attempts,
 * page details and status unchanged to the lambda given at construction.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

internal class GetHistoryCallback(
    private val function:
        (Array<ChimeMeetingAttempt>, PageInfo, StatusInfo) -> Unit
) : MeetingHandlerCallback {
    override fun onGetJoinAttempts(
        joinAttempts: Array<ChimeMeetingAttempt>,
        pageInfo: PageInfo,
        info: StatusInfo
    ) {
        // Nothing checks the status here, so the lambda must handle failures itself.
        function.invoke(joinAttempts, pageInfo, info)
    }
}
