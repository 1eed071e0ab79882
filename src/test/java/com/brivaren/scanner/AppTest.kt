package com.brivaren.scanner

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.brivaren.scanner.data.Prefs
import com.google.mlkit.vision.common.StandInCamera
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/** The app as a user starts it: the stand-in backend, then MainActivity under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var server: StandInServer
    lateinit var activity: MainActivity
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun backend() {
        server = StandInServer()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Prefs.putString(app, "api_base", server.apiBase)
        Prefs.putString(app, "drive_root", server.root)
        StandInCamera.images = emptyList()
        // Android points java.io.tmpdir at the app's cache dir; Robolectric doesn't.
        System.setProperty("java.io.tmpdir", app.cacheDir.path)
    }

    @After fun stop() = server.close()

    fun launch(): MainActivity {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        compose.waitForIdle()
        return activity
    }

    /** Lets the main looper run (Robolectric's is paused) until [done] holds. */
    fun waitUntil(timeout: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = waitUntil { has(text, substring) }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true)[0].performClick()
        compose.waitForIdle()
    }

    fun clickDesc(desc: String) {
        waitUntil { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(desc)[0].performClick()
        compose.waitForIdle()
    }

    /** Answers the activity's last startActivityForResult (a picker) with [data]. */
    fun answer(data: Intent?, code: Int = Activity.RESULT_OK) {
        val req = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(req.intent, code, data)
        compose.waitForIdle()
    }
}
