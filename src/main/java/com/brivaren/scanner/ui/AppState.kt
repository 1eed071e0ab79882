package com.brivaren.scanner.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivaren.scanner.remote.Api
import com.brivaren.scanner.remote.RemoteConfig
import com.brivaren.scanner.sync.BackgroundWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** What every screen shares: the screen stack, the remote config, the busy overlay and the scanner. */
class AppState(val ctx: Context, val scope: CoroutineScope) {
    /**
     * Never empty: it starts with Home and pop never removes the last screen, so current is always
     * valid.
     */
    val stack = mutableStateListOf<Screen>(Screen.Home)
    val current: Screen get() = stack.last()

    /**
     * Starts from the cached config, or the defaults, before any fetch.
     */
    var config by mutableStateOf(Api.cachedConfig(ctx) ?: RemoteConfig())
    var updateDismissed by mutableStateOf(false)
    var showUpdate by mutableStateOf(false)
    /** The label of the task in progress, shown over the screen; null when idle. */
    var busy by mutableStateOf<String?>(null)
    /** Set by AppRoot on each composition; starts the document scanner. */
    var launchScanner: (ScanMode) -> Unit = {}

    fun push(s: Screen) { stack.add(s) }
    /**
     * Back on the root screen does nothing.
     */
    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    fun replaceTop(s: Screen) { stack[stack.lastIndex] = s }

    /** Runs [block] with the busy overlay showing [label]; a failure is shown as a toast. */
    fun run(label: String, block: suspend () -> Unit): Job = scope.launch {
        // busy holds a single label, so overlapping runs share one overlay.
        busy = label
        try {
            block()
        } catch (e: Exception) {
            toast(ctx, e.message ?: e.javaClass.simpleName)
        } finally {
            // finally clears the overlay after success, failure or cancellation.
            busy = null
        }
    }

    /** Reports a usage event to the backend. */
    fun event(name: String, count: Int = 1) { scope.launch { Api.event(ctx, name, count) } }

    /** Documents changed: back them up soon. */
    fun changed() = BackgroundWorker.syncSoon(ctx)
}
