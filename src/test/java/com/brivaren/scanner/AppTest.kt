package com.brivaren.scanner

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.brivaren.scanner.data.DocRepository
import com.brivaren.scanner.data.Prefs
import com.brivaren.scanner.data.ScanDoc
import com.google.mlkit.vision.common.StandInCamera
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/**
 * The app as a user starts it: the stand-in backend, then MainActivity under Robolectric, driven
 * through its Compose semantics. Compose's test rule isn't used: its recomposer runs effects
 * unconfined, so code after withContext(IO) would go on, and recompose, on the IO thread.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
abstract class AppTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var server: StandInServer
    lateinit var activity: MainActivity
    lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A dialog opened during idle() adds a root while roots is being walked. A copy-on-write list
     * lets that happen. Roots are never removed, so every reader filters on isAttachedToWindow.
     */
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()

    @Before fun backend() {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Compose keeps one main-thread dispatcher for the process, bound to the first test's
        // Choreographer; each test's windows get one of their own.
        val uiDispatcher = AndroidUiDispatcher::class.java.getDeclaredConstructor(Choreographer::class.java, Handler::class.java)
            .apply { isAccessible = true }
        // Each new window gets a dispatcher bound to the current Choreographer, not the
        // process-wide one.
        WindowRecomposerPolicy.setFactory { view ->
            val ui = uiDispatcher.newInstance(Choreographer.getInstance(), Handler(Looper.getMainLooper()))
            // The recomposer's context carries both the dispatcher and its frame clock, so frames
            // drive recomposition.
            view.createLifecycleAwareWindowRecomposer(ui + ui.frameClock)
        }
        server = StandInServer()
        Prefs.putString(app, "api_base", server.apiBase)
        Prefs.putString(app, "drive_root", server.root)
        // Camera images are shared statics, so every test starts with none.
        StandInCamera.images = emptyList()
        // Android points java.io.tmpdir at the app's cache dir; Robolectric doesn't.
        System.setProperty("java.io.tmpdir", app.cacheDir.path)
        // Each test is a new "process", but FileProvider keeps the last one's folders in a static.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // So do WorkManager and androidx.startup, which then would not start WorkManager again.
        listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")
            .forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
    }

    @After fun stop() {
        ViewRootForTest.onViewCreatedCallback = null
        // This puts back the default factory, so nothing made later holds this test's
        // Choreographer.
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
        server.close()
    }

    /**
     * Launches MainActivity. [asDevice]: WorkManager starts from the app manifest's
     * InitializationProvider, which Android creates before the app and Robolectric doesn't;
     * else the tests' WorkManager, which runs work at once on the calling thread.
     */
    fun launch(asDevice: Boolean = false): MainActivity {
        // The authority has to match the one the manifest gives InitializationProvider.
        if (asDevice) Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        else WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        unpause()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        started()
        shadowOf(app).clearNextStartedActivities() // the notification permission prompt
        return activity
    }

    fun recreate() = restart { scenario.recreate() }

    /** A lifecycle [change] of the activity, with frames as Robolectric gives them at a start. */
    fun restart(change: () -> Unit) {
        unpause()
        change()
        started()
    }

    /**
     * Frames come at once again, as at a start. A frame the paused clock still owes comes first:
     * until it does, no view gets its first layout, so a new window would have no root.
     */
    fun unpause() {
        ShadowChoreographer.setPaused(false)
        idle()
    }

    private fun started() {
        scenario.onActivity { activity = it }
        // Frames now come as the looper's clock passes each vsync, not one inside another, so a
        // running animation can't hold the looper.
        ShadowChoreographer.setPaused(true)
        idle()
    }

    /**
     * Runs the main looper for a few frames, with the layout pass a device's draw would bring.
     * State writes are announced here too: Compose announces them from one process-wide dispatcher,
     * and a post of it that a test's end drops stops it for good.
     */
    fun idle() = repeat(3) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
        // Windows closed earlier stay in roots but are detached, so they get no layout.
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    /** Lets the main looper run (Robolectric's is paused) until [done] holds. */
    fun waitUntil(timeout: Long = 20_000, done: () -> Boolean) {
        // The timeout is wall-clock time, not the looper's paused clock.
        val end = System.currentTimeMillis() + timeout
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; last toast: ${ShadowToast.getTextOfLatestToast()}" }
            // The short sleep gives background threads real time to finish before the next round
            // of frames.
            Thread.sleep(10)
        }
    }

    /** Every semantics node on screen; with [dialog], only those in (or out of) a dialog window. */
    fun nodes(dialog: Boolean? = null): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return roots.filter { it.view.isAttachedToWindow }
            .filter { dialog == null || (it.view.rootView !== activity.window.decorView) == dialog }
            .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Text is a list per node; EditableText is added so a field's typed content also matches.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun find(text: String, substring: Boolean = false, dialog: Boolean? = null) =
        nodes(dialog).filter { n -> n.texts().any { if (substring) text in it else it == text } }

    fun has(text: String, substring: Boolean = false) = find(text, substring).isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = waitUntil { has(text, substring) }

    /** Does [action] of [node] or of its nearest ancestor that has one, as a tap or press would. */
    fun act(node: SemanticsNode, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) {
        var n: SemanticsNode? = node
        // This walks up to the nearest ancestor with the action. If none has it, the !! below
        // throws.
        while (n != null && action !in n.config) n = n.parent
        n!!.config[action].action!!.invoke()
        idle()
    }

    fun click(text: String, substring: Boolean = false, dialog: Boolean? = null) {
        waitUntil { find(text, substring, dialog).isNotEmpty() }
        // With several matches, the first in root creation order and then tree order is tapped.
        act(find(text, substring, dialog)[0])
    }

    fun clickDesc(desc: String) {
        val byDesc = { nodes().filter { desc in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        waitUntil { byDesc().isNotEmpty() }
        act(byDesc()[0])
    }

    /** Replaces the text of the [index]th text field. */
    fun type(text: String, index: Int = 0) {
        waitUntil { nodes().count { SemanticsActions.SetText in it.config } > index }
        // The index counts fields across all attached roots, in the same order as nodes().
        nodes().filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    /** A finger drag across the activity's window, in pixels. */
    fun swipe(from: Offset, to: Offset, steps: Int = 12) {
        val view = activity.window.decorView
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, p: Offset) {
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0).also { view.dispatchTouchEvent(it) }.recycle()
            idle()
        }
        send(MotionEvent.ACTION_DOWN, from)
        // Each move lies i/steps of the way. With 12 steps, the sixth move is halfway and the
        // twelfth lands on to.
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, from + (to - from) * (i.toFloat() / steps))
        send(MotionEvent.ACTION_UP, to)
    }

    /** A [w]x[h] JPEG of one colour. */
    fun image(name: String, color: Int = Color.rgb(200, 60, 40), w: Int = 300, h: Int = 400): File {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return File(app.cacheDir, name).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /** A stored document of [pages] one-colour pages. */
    fun doc(name: String, pages: Int = 1, folder: String = "", ocr: String = ""): ScanDoc {
        DocRepository.init(app)
        // Each page's red channel is 40 times its number, so pages differ: page 1 has 40 and page
        // 3 has 120.
        val d = DocRepository.createFromFiles((1..pages).map { image("page$it.jpg", Color.rgb(40 * it, 90, 160)) }, name, folder)
        // Only a non-empty ocr costs a second save.
        return if (ocr.isEmpty()) d else DocRepository.save(d.copy(pages = d.pages.map { it.copy(ocr = ocr) }))
    }

    /** Answers the activity's last startActivityForResult (a picker) with [data]. */
    fun answer(data: Intent?, code: Int = Activity.RESULT_OK) {
        // This consumes the pending request. If no picker was started, req is null and the next
        // line throws.
        val req = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(req.intent, code, data)
        idle()
    }
}
