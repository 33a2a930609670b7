/*
 * Meeting-service results come back to the caller through one hook per request kind. Every hook
 * except onDownloadProgress receives a StatusInfo with the outcome of its request. The three list
 * hooks also get a PageInfo for asking for the next page.
 */
package cz.dorvezo.softphone.chime.handler.callback

import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttempt
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.data.PageInfo
import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.data.StatusInfo

/**
 * Results of meeting-service requests. Every method does nothing by default, so an
 * implementation overrides only the result it waits for.
 */
interface MeetingHandlerCallback {
    fun onCreateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    fun onGetMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    /**
     * pageInfo.nextPage is null when meetingRooms is the last page, so a caller that wants the
     * whole list keeps requesting until it sees null.
     */
    fun onGetMeetings(meetingRooms: Array<ChimeMeetingRoom>, pageInfo: PageInfo, info: StatusInfo) {}

    fun onUpdateMeeting(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    fun onDeleteMeeting(info: StatusInfo) {}

    /**
     * One call carries everything the join produced: the ids for the media session, the room, and
     * its attendees. A listener therefore needs no further request to set up the meeting screen.
     */
    fun onJoinMeeting(
        meetingInfo: ChimeJoinMeetingInfo,
        meetingRoom: ChimeMeetingRoom,
        meetingAttendees: Array<ChimeMeetingAttendee>,
        statusInfo: StatusInfo
    ) {}

    fun onGetAttendees(attendees: Array<ChimeMeetingAttendee>, info: StatusInfo) {}

    fun onKickAttendee(info: StatusInfo) {}

    fun onTerminateMeeting(info: StatusInfo) {}

    fun onAssignModerator(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    fun onAssignPstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    fun onDeletePstnPin(meetingRoom: ChimeMeetingRoom, info: StatusInfo) {}

    fun onGetJoinAttempts(joinAttempts: Array<ChimeMeetingAttempt>, pageInfo: PageInfo, info: StatusInfo) {}

    fun onGetRecordings(recordings: Array<ChimeRecording>, pageInfo: PageInfo, info: StatusInfo) {}

    /**
     * StatusInfo is the first parameter here, while every other hook takes it last, so keep an eye
     * on argument order when overriding or calling.
     */
    fun onGetRecordingStatus(info: StatusInfo, recordingStatus: RecordingStatus, createdBy: String) {}

    fun onDownloadComplete(info: StatusInfo) {}

    /**
     * This is the only hook without a StatusInfo; progress counts arrive here, and completion is
     * reported through the separate onDownloadComplete hook.
     */
    fun onDownloadProgress(progress: Long, total: Long) {}

    /**
     * Paging here uses pageStart, a plain string, instead of the PageInfo of the other list hooks.
     */
    fun onGetMessages(messages: Array<ChimeChatMessage>, pageStart: String, info: StatusInfo) {}
}
