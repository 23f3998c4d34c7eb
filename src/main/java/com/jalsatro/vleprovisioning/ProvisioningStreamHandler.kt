/*
 * Buffers device info strings for a Flutter EventChannel until a listener attaches, then forwards
 * them. addCanvasInfo queues items while no listener is active and emits directly afterwards.
 * onListen flushes the queue oldest first. onCancel and clearEventSink drop anything still queued
 * and go back to buffering.
 */
package com.jalsatro.vleprovisioning

import io.flutter.plugin.common.EventChannel
import timber.log.Timber
import java.util.LinkedList
import java.util.Queue

class ProvisioningStreamHandler : EventChannel.StreamHandler {
    // Canvas Stream (For Flutter)
    var eventSink: EventChannel.EventSink? = null

    /**
     * True only between onListen and the next clearEventSink; while false, addCanvasInfo buffers
     * instead of emitting.
     */
    internal var readyToEmit = false

    val queuedDeviceSerials: Queue<String> = LinkedList()

    companion object {
        private const val TAG = "ProvisioningStreamHnd"
    }

    fun addCanvasInfo(canvasInfo: String) {
        if (!readyToEmit) {
            Timber.tag(TAG).d("queuedDeviceSerials.add($canvasInfo)")
            queuedDeviceSerials.add(canvasInfo)
        } else {
            Timber.tag(TAG).d("addCanvasInfo - canvasInfo: $canvasInfo")
            eventSink?.success(canvasInfo)
        }
    }

    fun clearEventSink() {
        Timber.tag(TAG).d("clearEventSink() called.")
        queuedDeviceSerials.clear()
        readyToEmit = false
        eventSink = null
    }

    override fun onCancel(arguments: Any?) {
        Timber.tag(TAG).d("mEventSink - onCancel triggered.")
        clearEventSink()
    }

    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
        Timber.tag(TAG).d("mEventSink - onListen triggered.")
        this.eventSink = eventSink
        readyToEmit = true

        // Drains the items buffered before the listener attached, oldest first, through the new
        // sink.
        while (queuedDeviceSerials.isNotEmpty()) {
            val nextSerial = queuedDeviceSerials.poll()
            if (nextSerial != null) {
                Timber.tag(TAG).d("Adding Queued canvas - nextSerial: $nextSerial")
                this.eventSink?.success(nextSerial)
            }
        }
    }
}
