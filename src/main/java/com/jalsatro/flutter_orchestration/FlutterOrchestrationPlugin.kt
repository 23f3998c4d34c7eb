/*
 * Connects a Flutter method channel to AndroidOrchestration so Dart code can run canvas
 * identification on an image and switch debug logging. onAttachedToEngine must run first: it
 * creates the channel, registers this object as the handler and creates AndroidOrchestration
 * unless one was passed in. onMethodCall routes each call by method name. identifyCanvases checks
 * its arguments, subscribes to findOrchestration and answers the Flutter Result from the
 * subscription callbacks. The identifyingCanvases flag and compositeDisposable are shared by
 * identifyCanvases, its callbacks and onDetachedFromEngine.
 */
package com.jalsatro.flutter_orchestration

import android.app.Application
import android.content.Context
import android.util.Log
import com.jalsatro.flutter_orchestration.OrchestrationPluginContract.Companion.DEBUG_MODE_TRUE
import com.jalsatro.flutter_orchestration.OrchestrationPluginContract.Companion.IDENTIFY_CANVASES
import com.jalsatro.flutter_orchestration.OrchestrationPluginContract.Companion.METHOD_CHANNEL_ORCHESTRATION
import com.jalsatro.flutter_orchestration.OrchestrationPluginContract.Companion.TOGGLE_DEBUG_MODE
import com.jalsatro.flutter_orchestration.model.ErrorCodes
import com.jalsatro.flutter_orchestration.model.PendingCanvas
import com.jalsatro.orchestration_android_lib.AndroidOrchestration
import com.jalsatro.orchestration_android_lib.util.schedulers.SchedulerProvider
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.IOException
import java.io.Serializable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/** FlutterOrchestrationPlugin */
class FlutterOrchestrationPlugin(
		var compositeDisposable: CompositeDisposable = CompositeDisposable(),
		private var schedulerProvider: SchedulerProvider = SchedulerProvider.getInstance(),
		private var orchestrationUtil: OrchestrationUtil = OrchestrationUtil(),
		androidOrchestration: AndroidOrchestration? = null
): FlutterPlugin, MethodCallHandler {

	private val localGson: Gson = Gson()
	private var debugMode: Boolean = false
	private lateinit var channel: MethodChannel
	private lateinit var appContext: Context
	private var application: Application? = null
	var identifyingCanvases = false
	private lateinit var androidOrchestration: AndroidOrchestration

	/**
	 * An injected instance is kept here; otherwise the lateinit field stays unset until
	 * onAttachedToEngine creates one.
	 */
	init {
		if (androidOrchestration != null) {
			this.androidOrchestration = androidOrchestration
		}
	}

	override fun onAttachedToEngine(
			flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
		Timber.d("onAttachedToEngine()")

		channel = MethodChannel(flutterPluginBinding.binaryMessenger, METHOD_CHANNEL_ORCHESTRATION)
		channel.setMethodCallHandler(this)

		appContext = flutterPluginBinding.applicationContext
		// The cast throws ClassCastException if the binding's application context is not an
		// Application.
		application = appContext as Application
		if (!::androidOrchestration.isInitialized) {
			androidOrchestration = AndroidOrchestration(appContext, schedulerProvider)
		}
	}

	private fun toggleDebugTree() {
		// Uproots the previous PluginDebugTree before planting a new one, so repeated toggles
		// through this method leave one such tree rather than stacking them.
		Timber.forest().find { it is PluginDebugTree }?.also { Timber.uproot(it) }

		if (debugMode) {
			Timber.plant(PluginDebugTree(emptyList()))
		} else {
			Timber.plant(PluginDebugTree(logLevels = listOf(
					Log.WARN,
					Log.ERROR
			)))
		}
	}

	fun identifyCanvases(call: MethodCall,
	                     result: Result
	) {
		// Rejects a second request while one is running; the flag is cleared by either
		// subscription callback or by detaching from the engine.
		if (identifyingCanvases) {
			Timber.e("identifyCanvases Error: ${OrchestrationPluginContract.CURRENTLY_IDENTIFYING_CANVASES_ERROR_MESSAGE}")
			result.error(
					ErrorCodes.CURRENTLY_IDENTIFYING_CANVASES,
					OrchestrationPluginContract.CURRENTLY_IDENTIFYING_CANVASES_ERROR_MESSAGE,
					null
			)
			return
		}

		Timber.d("identifyCanvases - call.arguments: ${call.arguments}")
		val path = call.argument<String>(OrchestrationPluginContract.ORCHESTRATION_IMAGE_FILE)
		// Both a null and an empty path argument end here with an image load error.
		if(path.isNullOrEmpty()) {
			result.error(
					ErrorCodes.ORCHESTRATION_IMAGE_LOAD_ERROR_CODE,
					"No valid Orchestration Image file was found.",
					null)
			return
		}
		Timber.d("orchestration image file path: $path")

		// Only IOException from rotateBitmap becomes a Flutter error; any other exception
		// propagates out of the method call.
		val bitmap = try {
			orchestrationUtil.rotateBitmap(path)
		} catch (e: IOException) {
			result.error(ErrorCodes.ORCHESTRATION_IMAGE_LOAD_ERROR_CODE, e.message, null)
			return
		}

		val pendingCanvases: PendingCanvas = try {
			val pendingCanvasesString = call.argument<String?>(OrchestrationPluginContract.PENDING_CANVASES)
			val pc = localGson.fromJson(
					pendingCanvasesString,
					PendingCanvas::class.java
			)

			Timber.d("pendingCanvases: $pc")
			pc
		} catch (e: JsonSyntaxException) {
			result.error(ErrorCodes.CANVAS_INFO_JSON_CONVERTER_ERROR_CODE, e.message, null)
			return
		}

		val canvasInfoArrayList = orchestrationUtil.canvasInfoListSetup(pendingCanvases)
		Timber.d("canvasInfoList: $canvasInfoArrayList")

		// A null list from canvasInfoListSetup is reported as invalid input rather than a JSON
		// error.
		if (canvasInfoArrayList == null) {
			result.error(ErrorCodes.CANVAS_INFO_JSON_CONVERTER_ERROR_CODE, OrchestrationPluginContract.INVALID_INPUT_ERROR_MESSAGE, null)
			return
		}
		// Set only after every validation step has passed, so an early error return never leaves
		// the flag stuck at true.
		identifyingCanvases = true
		val disposable: Disposable =
				androidOrchestration.findOrchestration(
						canvasInfoArrayList,
						path,
						bitmap,
						autoAlign = true,
						adjustToZero = true)
						.subscribe( {
								orchestrationResult -> run {
							val map: Map<String, Serializable> = orchestrationUtil.preparePluginResult(orchestrationResult)
							// Clears every subscription in the shared composite, not only this
							// one, before replying.
							compositeDisposable.clear()
							result.success(map)

							identifyingCanvases = false
						}
						},
						{																// onError
							// The error path replies with the localized message as the error text
							// and the plain message as details, then frees the flag for the next
							// request.
							error -> run {
							Timber.e( "identifyCanvases -onError - error.message: ${error.message}")

							result.error(
								ErrorCodes.UNKNOWN_ERROR_CODE,
								error.localizedMessage,
								error.message)

							identifyingCanvases = false
						}
				})
		compositeDisposable.add(disposable)
	}

	override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
		// Disposes any running identification without answering its pending Result, and resets the
		// flag so a later attach can start a new request.
		compositeDisposable.clear()
		channel.setMethodCallHandler(null)
		identifyingCanvases = false
	}

	override fun onMethodCall(call: MethodCall, result: Result) {
		Timber.d("onMethodCall: ${call.method}")
		Timber.d("arguments: ${call.arguments}")

		when (call.method) {
			IDENTIFY_CANVASES -> {
				Timber.d("identify_canvases triggered.")
				identifyCanvases(call, result)
			}
			TOGGLE_DEBUG_MODE -> {
				// Only an argument whose string form is exactly "true" turns debug on; any other
				// value, including null (which becomes "null"), turns it off.
				debugMode = call.arguments.toString() == DEBUG_MODE_TRUE
				androidOrchestration.setDebug(debugMode)
				toggleDebugTree()
				Timber.d("TOGGLE_DEBUG_MODE - debugMode: $debugMode")
				// Replies with the new debug state, so Dart learns what value was actually
				// applied.
				result.success(debugMode)
			}
			else -> result.notImplemented()
		}
	}
}
