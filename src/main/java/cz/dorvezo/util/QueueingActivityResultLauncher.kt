package cz.dorvezo.util

import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

/**
 * An activity result launcher that takes a result callback per launch. Launches made while one is
 * waiting for its result are queued and started one after another, each callback getting the
 * result of its own launch.
 *
 * Must be created (see [registerForActivityResultQueueing]) before the caller is started, as any
 * activity result registration. A result that arrives after the process was recreated has no
 * callback any more and is dropped.
 */
class QueueingActivityResultLauncher<I, O> private constructor() {

    private lateinit var launcher: ActivityResultLauncher<I>
    private val queue = ArrayDeque<Pair<I, (O) -> Unit>>()

    /** Callback of the launch waiting for its result, null when none is. */
    private var current: ((O) -> Unit)? = null

    fun launch(input: I, onResult: (O) -> Unit) {
        queue.addLast(input to onResult)
        if (current == null) {
            launchNext()
        }
    }

    private fun launchNext() {
        val (input, callback) = queue.removeFirstOrNull() ?: return
        current = callback
        try {
            launcher.launch(input)
        } catch (e: RuntimeException) {
            // Nothing was started, so no result will come for it; the queue stays usable.
            current = null
            throw e
        }
    }

    private fun onResult(result: O) {
        val callback = current
        current = null
        callback?.invoke(result)
        launchNext()
    }

    companion object {
        @JvmStatic
        fun <I, O> registerForActivityResultQueueing(
            contract: ActivityResultContract<I, O>,
            activityResultCaller: ActivityResultCaller
        ): QueueingActivityResultLauncher<I, O> {
            val queueing = QueueingActivityResultLauncher<I, O>()
            queueing.launcher = activityResultCaller.registerForActivityResult(contract) { queueing.onResult(it) }
            return queueing
        }
    }
}
