package cz.dorvezo.softphone.chime.data

/**
 * A recording of a meeting.
 */
class ChimeRecording(val recordingId: String, val meetingId: Long)
