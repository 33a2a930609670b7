package cz.dorvezo.softphone.chime.data

/**
 * A participant of a meeting.
 */
class ChimeMeetingAttendee(val attendeeId: String, val displayName: String)
