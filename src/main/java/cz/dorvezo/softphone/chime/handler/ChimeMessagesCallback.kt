/*
 * Routes a fetched page of chat messages to one of two functions, chosen by whether the reported
 * status succeeded. The success path also receives the notBefore and recent values given at
 * construction.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeChatMessage
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.softphone.chime.handler.callback.MeetingHandlerCallback

internal class ChimeMessagesCallback(
    private val onSuccess: (Array<ChimeChatMessage>, String, String, Boolean) -> Unit,
    private val notBefore: String,
    private val recent: Boolean,
    private val onError: (StatusInfo) -> Unit
) : MeetingHandlerCallback {
    override fun onGetMessages(
        messages: Array<ChimeChatMessage>,
        pageStart: String,
        info: StatusInfo
    ) {
        // On failure only the status is passed on; the messages and pageStart are not.
        if (info.success) {
            onSuccess.invoke(messages, pageStart, notBefore, recent)
        } else {
            onError.invoke(info)
        }
    }
}
