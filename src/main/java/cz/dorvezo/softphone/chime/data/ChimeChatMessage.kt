package cz.dorvezo.softphone.chime.data

/**
 * A chat message sent in a meeting.
 */
class ChimeChatMessage(val senderAccountId: String, val displayName: String, val content: String)
