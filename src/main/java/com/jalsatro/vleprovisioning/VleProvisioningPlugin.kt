/*
 * Connects the provisioning plugin to the Flutter engine. On attach it builds a command manager
 * wired to Wi-Fi and BLE dispatchers, routes method-channel calls to that manager, and gives the
 * event channel the manager's stream handler. On detach it unhooks both channels, lets the manager
 * tear down, and drops all three references so that the next attach builds them afresh.
 */
package com.jalsatro.vleprovisioning

import com.jalsatro.blelib.BTLEManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import timber.log.Timber

class VleProvisioningPlugin : FlutterPlugin, MethodCallHandler {
    internal var flutterCommandManager: FlutterCommandManager? = null

    internal var methodChannel: MethodChannel? = null
    internal var eventChannel: EventChannel? = null

    private fun ensureEventChannel(binding: FlutterPlugin.FlutterPluginBinding) {
        if (eventChannel == null) {
            eventChannel = EventChannel(
                binding.binaryMessenger,
                VleProvisioningContract.EVENT_CHANNEL_NAME
            )
        }
    }

    /**
     * This builds only when no manager exists, so a repeated attach without a detach keeps the
     * existing manager and its dispatchers.
     */
    private fun ensureFlutterCommandManager(binding: FlutterPlugin.FlutterPluginBinding) {
        if (flutterCommandManager == null) {
            val context = binding.applicationContext
            // The Wi-Fi manager and the BLE dispatcher share one parser instance.
            val parser = ProvisioningResponseParser()
            val wifiCommandDispatcher = WifiCommandDispatcher(
                VleWifiManager.create(context, parser)
            )
            val bleCommandDispatcher = BleCommandDispatcher(
                BTLEManager.getInstance(context),
                parser
            )
            // The manager gets its own new parser instance, separate from the one the two
            // dispatchers share.
            flutterCommandManager = FlutterCommandManager(
                ProvisioningStreamHandler(),
                ProvisioningResponseParser(),
                wifiCommandDispatcher,
                bleCommandDispatcher
            )
        }
    }

    private fun ensureMethodChannel(binding: FlutterPlugin.FlutterPluginBinding) {
        if (methodChannel == null) {
            methodChannel =
                MethodChannel(binding.binaryMessenger, VleProvisioningContract.METHOD_CHANNEL_NAME)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Timber.tag(TAG).d("onAttachedToEngine triggered.")

        // The manager must exist before the channels are hooked up, because the event channel's
        // stream handler is taken from it below.
        ensureFlutterCommandManager(binding)
        ensureEventChannel(binding)
        ensureMethodChannel(binding)

        methodChannel?.setMethodCallHandler(this)

        eventChannel?.setStreamHandler(flutterCommandManager?.provisioningStreamHandler)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Both handlers are cleared before the manager tears down, so no further call or
        // subscription is routed to it during teardown.
        eventChannel?.setStreamHandler(null)
        methodChannel?.setMethodCallHandler(null)

        flutterCommandManager?.onDetachingFromEngine()

        // Nulling these references lets the ensure functions create fresh instances on the next
        // attach.
        eventChannel = null
        methodChannel = null
        flutterCommandManager = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        flutterCommandManager?.handleMethodCall(call, result)
    }

    companion object {
        private const val TAG = "VleProvisioningPlugin"
    }
}
