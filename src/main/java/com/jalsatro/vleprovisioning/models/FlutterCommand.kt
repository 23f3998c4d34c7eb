/*
 * Tracks one method call from Flutter until it gets a single reply on its MethodChannel.Result,
 * with a timeout. Constructing the command posts a timeout runnable on the given Handler.
 * completeCommand or failCommand cancels that runnable, records the status and replies. If the
 * runnable fires first, timeOutCommand records TIMED_OUT, replies with error code "404" and then
 * runs onCommandTimedOut.
 */
package com.jalsatro.vleprovisioning.models

import android.annotation.SuppressLint
import android.os.Handler
import com.jalsatro.vleprovisioning.VleProvisioningContract
import io.flutter.plugin.common.MethodChannel
import timber.log.Timber
import java.util.concurrent.TimeUnit

@SuppressLint("BinaryOperationInTimber")
class FlutterCommand(
    val methodCall: String,
    val messageId: String,
    val challenge: String = "",
    val deviceSerial: String = "",
    val demoCmdAction: String = "",
    val demoCmdArgs: List<String> = emptyList(),
    val timeout: Long = TimeUnit.SECONDS.toMillis(30),
    internal val timer: Handler,
    val result: MethodChannel.Result?,
    val connectionType: String?
) {
    /**
     * Read only when the timer fires, so it can be set after construction as long as the timeout
     * has not yet elapsed; it runs after the error reply.
     */
    var onCommandTimedOut: (() -> Unit)? = null
    /**
     * Every outcome method overwrites this, and equals and hashCode include it, so a command's
     * hash changes when its status changes.
     */
    internal var commandStatus = FlutterCommandStatus.PROCESSING
    /**
     * Held as one instance so removeCallbacks removes the same runnable that init posted.
     */
    internal val timeoutRunnable: Runnable = Runnable { timeOutCommand() }

    /**
     * Runs at construction, so the countdown starts right away; with the default 30 000 ms, the
     * error reply fires 30 s later on the Handler's thread.
     */
    init {
        // The command times out unless it completes or fails first
        timer.postDelayed(timeoutRunnable, timeout)
    }

    /**
     * Relies on the runnable having been removed once the command finished. An empty deviceSerial
     * shows as "N/A" in both the log and the error message.
     */
    internal fun timeOutCommand() {
        commandStatus = FlutterCommandStatus.TIMED_OUT
        Timber.tag(TAG).e("Method Call $methodCall for device serial ${deviceSerial.ifEmpty { "N/A" }} timed out.")
        result?.error("404", "Method Call $methodCall for device serial ${deviceSerial.ifEmpty { "N/A" }} timed out.", null)
        onCommandTimedOut?.invoke()
    }

    private fun cancelTimeoutTimer() {
        timer.removeCallbacks(timeoutRunnable)
    }

    /**
     * Only cancels the timer; status and result are left as they are, so no timeout reply follows.
     */
    fun dispose() {
        cancelTimeoutTimer()
    }

    /**
     * The demo-command method with an empty action gives false.
     */
    val isDemoCommand get() = methodCall == VleProvisioningContract.METHOD_CHANNEL_DEMO_COMMAND && demoCmdAction.isNotEmpty()
    /**
     * PROCESSING and SUCCESS both give false.
     */
    val hasTimedOutOrFailed get() = commandStatus == FlutterCommandStatus.TIMED_OUT || commandStatus == FlutterCommandStatus.FAILED

    companion object {
        private const val TAG = "FlutterCommand"
    }

    /**
     * Cancels the timer first so the timeout cannot also reply. With a null result, only the
     * status changes.
     */
    fun completeCommand(data: Any?) {
        cancelTimeoutTimer()
        commandStatus = FlutterCommandStatus.SUCCESS
        result?.success(data)
    }

    /**
     * Same order as completeCommand: cancel the timer, set FAILED, then reply if a result exists.
     */
    fun failCommand(errorCode: String, errorMessage: String?, errorDetails: String?) {
        cancelTimeoutTimer()
        commandStatus = FlutterCommandStatus.FAILED
        result?.error(errorCode, errorMessage, errorDetails)
    }

    /**
     * Compares the call's identifying arguments and status, but not timeout, timer, result,
     * connectionType or the callback.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FlutterCommand

        if (methodCall != other.methodCall) return false
        if (messageId != other.messageId) return false
        if (challenge != other.challenge) return false
        if (deviceSerial != other.deviceSerial) return false
        if (demoCmdAction != other.demoCmdAction) return false
        if (demoCmdArgs != other.demoCmdArgs) return false
        return commandStatus == other.commandStatus
    }

    /**
     * Combines the same fields as equals with the multiply-by-31 scheme, so equal commands hash
     * equally.
     */
    override fun hashCode(): Int {
        var hash = methodCall.hashCode()
        hash = 31 * hash + messageId.hashCode()
        hash = 31 * hash + challenge.hashCode()
        hash = 31 * hash + deviceSerial.hashCode()
        hash = 31 * hash + demoCmdAction.hashCode()
        hash = 31 * hash + demoCmdArgs.hashCode()
        hash = 31 * hash + commandStatus.hashCode()
        return hash
    }

    override fun toString(): String {
        return "FlutterCommand(\n methodCall='$methodCall',\n messageId='$messageId',\n challenge='$challenge', deviceSerial=$deviceSerial, demoCmdAction='$demoCmdAction',\n demoCmdArgs=$demoCmdArgs,\n timeout=$timeout,\n result=$result,\n timer=$timer,\n onCommandTimedOut=$onCommandTimedOut,\n commandStatus=$commandStatus)"
    }
}
