/*
 * Checks RemoteConfig.parse on hand-written JSON. The envelope needs ok set to true and a config
 * object. Missing optional sections fall back to defaults, and incomplete sections become null
 * without failing the whole parse.
 */
package com.brivaren.scanner

import com.brivaren.scanner.remote.RemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    /**
     * Wraps a config body in a valid envelope and asserts a non-null result, so each test writes
     * only the part under test.
     */
    private fun parse(config: String) = RemoteConfig.parse("""{"ok":true,"config":$config}""")!!

    @Test fun okFlagAndConfigAreRequired() {
        assertNull(RemoteConfig.parse("""{"config":{}}"""))
        assertNull(RemoteConfig.parse("""{"ok":false,"config":{}}"""))
        assertNull(RemoteConfig.parse("""{"ok":true}"""))
        // Input that is not JSON also yields null, so parse reports a bad body as null rather than
        // throwing.
        assertNull(RemoteConfig.parse("not json"))
    }

    @Test fun noticeNeedsIdAndTextUpdateNeedsVersion() {
        assertNull(parse("""{"notice":{"title":"t"}}""").notice)
        assertNull(parse("""{"notice":{"id":"a"}}""").notice)
        assertEquals("m", parse("""{"notice":{"id":"a","message":"m"}}""").notice!!.message)
        assertNull(parse("""{"update":{"version_name":"2"}}""").update)
        // version_code alone is enough for an update, and mode then defaults to "apk".
        assertEquals("apk", parse("""{"update":{"version_code":3}}""").update!!.mode)
    }

    @Test fun featuresDefaultOnAndRefreshHasAFloor() {
        val c = parse("""{"features":{"ocr":false},"refresh_sec":5,"export_watermark":{"enabled":false,"text":"x"}}""")
        assertFalse(c.features.ocr)
        assertTrue(c.features.qr && c.features.driveSync && c.features.importPdf)
        // refresh_sec is raised to a floor of 30 and defaults to 300 when absent. A disabled
        // watermark gives an empty footer even when text is set.
        assertEquals(30, c.refreshSec)
        assertEquals("", c.footerWatermark)
        assertEquals(300, parse("{}").refreshSec)
        assertEquals("F", parse("""{"export_watermark":{"enabled":true,"text":"F"}}""").footerWatermark)
    }
}
