/*
 * Launches the app as a device would and checks the first start. Home shows, one unique work named
 * bg is scheduled, and the notification permission is asked for once, not again after recreate. A
 * second test shows that resuming the activity fetches the config again.
 */
package com.brivaren.scanner

import android.Manifest
import androidx.lifecycle.Lifecycle
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test fun startShowsHomeSchedulesTheCycleAndAsksNotificationsOnce() {
        launch(asDevice = true)
        waitFor("আমার ডকুমেন্ট (0)")
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("bg").get().size)
        waitFor("স্ক্যান করুন")
        // The request covers only POST_NOTIFICATIONS.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        recreate()
        waitFor("আমার ডকুমেন্ট (0)")
        // Null after recreate means the permission is requested just once.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test fun resumeFetchesConfigAgain() {
        launch()
        waitFor("আমার ডকুমেন্ট (0)")
        // Both fetches of the start (launch and resume) are answered before the config changes.
        waitUntil { server.requests.count { it == "/api/config" } == 2 }
        server.config = JSONObject("""{"blocked":{"blocked":true,"message":"এই ফোনে বন্ধ"}}""")
        // Moving the scenario back through STARTED to RESUMED triggers another config fetch, which
        // now returns the blocked gate.
        restart { scenario.moveToState(Lifecycle.State.STARTED); scenario.moveToState(Lifecycle.State.RESUMED) }
        waitFor("এই ফোনে বন্ধ")
    }
}
