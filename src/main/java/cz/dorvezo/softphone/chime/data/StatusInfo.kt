package cz.dorvezo.softphone.chime.data

/**
 * Outcome of a meeting-service request, delivered with every [cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback] result.
 */
class StatusInfo(val success: Boolean, val errorCode: Int = 0, val message: String? = null)
