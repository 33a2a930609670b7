/*
 * Wraps a four-argument lambda as a MeetingHandlerCallback whose onJoinMeeting override passes the
 * join info, room, attendee array and status straight to that lambda, in the same order.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

class ChimeMeetingHandlerJoinMeetingCallback(
    private val function:
        (ChimeJoinMeetingInfo, ChimeMeetingRoom, Array<ChimeMeetingAttendee>, StatusInfo) ->
        Unit
) : MeetingHandlerCallback {
    override fun onJoinMeeting(
        meetingInfo: ChimeJoinMeetingInfo,
        meetingRoom: ChimeMeetingRoom,
        meetingAttendees: Array<ChimeMeetingAttendee>,
        statusInfo: StatusInfo
    ) {
        // Nothing is copied or filtered here, so the lambda receives the very attendee array the
        // caller passed in.
        function(meetingInfo, meetingRoom, meetingAttendees, statusInfo)
    }
}
