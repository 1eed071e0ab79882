package com.brivaren.scanner

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Prefs
import com.brivaren.scanner.data.ScanDoc
import com.google.mlkit.vision.common.StandInCamera
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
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
        // Each test is a new "process", but FileProvider keeps the last one's folders in a static.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After fun stop() = server.close()

    fun launch(): MainActivity {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        compose.waitForIdle()
        shadowOf(app).clearNextStartedActivities() // the notification permission prompt
        return activity
    }

    /** Lets the main looper run (Robolectric's is paused) until [done] holds. */
    fun waitUntil(timeout: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
            Thread.sleep(20)
        }
    }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = waitUntil { has(text, substring) }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        val node = compose.onAllNodesWithText(text, substring, useUnmergedTree = true)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    fun clickDesc(desc: String) {
        waitUntil { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(desc)[0].performClick()
        compose.waitForIdle()
    }

    /** A [w]x[h] JPEG of one colour. */
    fun image(name: String, color: Int = Color.rgb(200, 60, 40), w: Int = 300, h: Int = 400): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return File(app.cacheDir, name).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /** A stored document of [pages] one-colour pages. */
    fun doc(name: String, pages: Int = 1, folder: String = "", ocr: String = ""): ScanDoc {
        DocRepository.init(app)
        val d = DocRepository.createFromFiles((1..pages).map { image("page$it.jpg", Color.rgb(40 * it, 90, 160)) }, name, folder)
        return if (ocr.isEmpty()) d else DocRepository.save(d.copy(pages = d.pages.map { it.copy(ocr = ocr) }))
    }

    /** Answers the activity's last startActivityForResult (a picker) with [data]. */
    fun answer(data: Intent?, code: Int = Activity.RESULT_OK) {
        val req = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(req.intent, code, data)
        compose.waitForIdle()
    }
}
