package cz.dorvezo.softphone.chime.data

/**
 * Recording state of a meeting.
 */
enum class RecordingStatus {
    NotRecording,
    Recording
}
