package com.jalsatro.provisioning.example

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** What a channel call came back with: a success value, an error, or not implemented. */
sealed class Reply {
    data class Success(val value: Any?) : Reply()
    data class Error(val code: String?, val message: String?, val details: Any?) : Reply()
    object NotImplemented : Reply()
    object NoReply : Reply()
}

/**
 * The Dart side of the app, as far as the example and the tests need it: it reaches the plugins'
 * handlers by channel name through the engine's messenger and waits for their replies, idling the
 * main looper and moving Robolectric's clock while it waits.
 */
class DartSide(private val messenger: BinaryMessenger) {
    val events = mutableListOf<Any?>()

    /** Listens on an event channel; every event is kept and handed to [onEvent]. */
    fun listen(channel: String, onEvent: (Any?) -> Unit = {}) {
        val handler = messenger.getStreamHandler(channel) ?: error("No stream handler on $channel")
        handler.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
                onEvent(event)
            }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                onEvent("event error $errorCode $errorMessage $errorDetails")
            }
            override fun endOfStream() {}
        })
    }

    /**
     * Calls [method] on [channel] and waits up to [maxWaitMs] of the app's clock for its reply. As
     * the Flutter engine does, an exception thrown by the handler comes back as an "error" reply.
     */
    fun call(channel: String, method: String, arguments: Any? = null, maxWaitMs: Long = 60_000): Reply {
        val reply = send(channel, method, arguments)
        waitUntil(maxWaitMs) { reply.get() != Reply.NoReply }
        return reply.get()
    }

    /** Calls [method] on [channel] without waiting; the reply is set (and handed to [onReply]) when it comes. */
    fun send(channel: String, method: String, arguments: Any? = null, onReply: (Reply) -> Unit = {}): AtomicReference<Reply> {
        val reply = AtomicReference<Reply>(Reply.NoReply)
        val answer = { value: Reply -> reply.set(value); onReply(value) }
        val handler = messenger.getMethodCallHandler(channel)
            ?: return reply.also { answer(Reply.Error("no_channel", "No handler on $channel", null)) }
        try {
            handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) = answer(Reply.Success(result))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    answer(Reply.Error(errorCode, errorMessage, errorDetails))
                override fun notImplemented() = answer(Reply.NotImplemented)
            })
        } catch (e: RuntimeException) {
            answer(Reply.Error("error", e.toString(), null))
        }
        return reply
    }

    companion object {
        /**
         * Keeps the main looper idle and the clock moving (in steps of [STEP_MS], with a short real
         * pause so that the app's other threads can work) until [done] or [maxWaitMs] have passed.
         */
        fun waitUntil(maxWaitMs: Long, done: () -> Boolean) {
            check(Looper.myLooper() == Looper.getMainLooper()) { "Call from the main thread" }
            var waited = 0L
            ShadowLooper.idleMainLooper()
            while (!done() && waited < maxWaitMs) {
                Thread.sleep(REAL_PAUSE_MS)
                ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MS))
                waited += STEP_MS
                ShadowLooper.idleMainLooper()
            }
        }

        private const val STEP_MS = 50L
        private const val REAL_PAUSE_MS = 10L
    }
}
