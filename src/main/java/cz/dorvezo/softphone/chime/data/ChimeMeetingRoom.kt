package cz.dorvezo.softphone.chime.data

/**
 * A meeting room of the meeting service.
 */
class ChimeMeetingRoom(val meetingId: Long, val name: String)
