package cz.dorvezo.softphone.keypad

/**
 * What TalkBack says for a dial-pad key that has a long-click action: [spokenDescription] is
 * announced after the long click, [oldTextDescription] labels the action.
 */
class LongClickData(val spokenDescription: String, val oldTextDescription: String)
