package com.jalsatro.flutter_orchestration

import android.util.Log
import timber.log.Timber

/**
 * A tree which logs important information for plugin crash reporting.
 * Create a new logs tag list and level list in case you want
 * more/less or a different combination of filter logs.
 *
 * @param logTags - A list of [String] regarding which tags to log.
 * @param logLevels - A list of [Int] regarding the [Log] level to log.
 */
class PluginDebugTree(
	private val logTags: List<String> = listOf(
		FlutterOrchestrationPlugin::class.java.simpleName,
		OrchestrationUtil::class.java.simpleName
	),
	private val logLevels: List<Int> = listOf(
		Log.VERBOSE,
		Log.DEBUG,
		Log.INFO,
		Log.WARN,
		Log.ERROR,
		Log.ASSERT
	),
) : Timber.DebugTree() {

	override fun isLoggable(tag: String?, priority: Int): Boolean {
		// An empty list accepts every tag. Otherwise the match is by substring, so a tag contained
		// in a listed name passes. A null tag passes only when the list is empty.
		val isTagLoggable = logTags.isEmpty() || tag != null && logTags.any { loggableTag ->
			loggableTag.contains(other = tag)
		}
		// An empty level list accepts every priority.
		val isPriorityLoggable = logLevels.isEmpty() || logLevels.any { loggableLevel ->
			loggableLevel == priority
		}

		return isTagLoggable && isPriorityLoggable
	}
}
