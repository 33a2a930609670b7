// A plain stand-in for the meeting client, which is not in the first commit: it only keeps what the
// result callbacks hand it, and sends no request.
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.StatusInfo

/**
 * Client of the meeting service: keeps the user's personal room and the handler of the last
 * failed meeting update.
 */
class ChimeMeetingHandler {
    /** A value and the status of the request that produced it. */
    class Result<T>(val value: T, val info: StatusInfo)

    /** The personal room, cached after a successful fetch of it. */
    var myPersonalRoom: ChimeMeetingRoom? = null

    /** Called with the status of a failed meeting update. */
    var updateMeetingError: (StatusInfo) -> Unit = {}
}
