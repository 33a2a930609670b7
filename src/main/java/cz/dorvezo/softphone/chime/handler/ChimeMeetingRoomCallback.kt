/*
 * Adapts MeetingHandlerCallback's meeting-list result to a plain function: each onGetMeetings call
 * is forwarded with the personal room, fixed at construction, inserted as the second argument.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

internal class ChimeMeetingRoomCallback(
    private val function: (Array<ChimeMeetingRoom>, ChimeMeetingRoom, PageInfo, StatusInfo) -> Unit,
    private val personalRoom: ChimeMeetingRoom
) :
    MeetingHandlerCallback {
    override fun onGetMeetings(
        meetingRooms: Array<ChimeMeetingRoom>,
        pageInfo: PageInfo,
        info: StatusInfo
    ) {
        // Failed lookups reach the function too, with their StatusInfo.
        function.invoke(meetingRooms, personalRoom, pageInfo, info)
    }
}
