package cz.dorvezo.softphone.keypad

/**
 * Accessibility description of one dial-pad key: its visible label, what TalkBack announces
 * after a click, and the long-click action when the key has one.
 */
class DialPadKeyData(
    val visibleLabel: String,
    val spokenDescription: String,
    val longClickData: LongClickData?
)
