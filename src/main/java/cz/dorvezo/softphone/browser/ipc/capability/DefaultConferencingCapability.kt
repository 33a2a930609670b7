/*
 * Tracks whether the web page is in a conference, relaying each transition to the constructor
 * callbacks and then to TogetherStateService.
 */
package cz.dorvezo.softphone.browser.ipc.capability

import cz.dorvezo.app.Application
import cz.dorvezo.softphone.browser.ipc.mediator.IPCCapability
import cz.dorvezo.softphone.call.TogetherStateService

class DefaultConferencingCapability(
    private val conferenceJoined: () -> Unit = {},
    private val conferenceLeft: () -> Unit = {}
) : IPCCapability.Conferencing {

    private val togetherStateService: TogetherStateService =
        Application.getService(TogetherStateService::class.java)

    var inConference = false
        private set

    override fun onJoiningConference() {
        // Repeated join signals return here, so the callback and the started notification fire
        // once per transition until a leave resets the flag.
        if (inConference) return
        inConference = true
        conferenceJoined()
        togetherStateService.notifyConferenceStarted()
    }

    override fun onLeavingConference() {
        if (!inConference) return
        inConference = false
        conferenceLeft()
        togetherStateService.notifyConferenceEnded()
    }
}
