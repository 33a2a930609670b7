package cz.dorvezo.softphone.chime.data

/**
 * One entry of the meeting join history.
 */
class ChimeMeetingAttempt(val meetingId: Long, val timestamp: Long)
