package cz.dorvezo.softphone.chime.data

/**
 * What a client needs to join the media session of a meeting.
 */
class ChimeJoinMeetingInfo(val meetingId: Long, val attendeeId: String)
