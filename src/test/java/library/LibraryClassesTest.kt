/*
 * Pins down, by fixed examples, the behaviour of several helpers: GPS value formatting, a
 * size-bounded queue, a type registry, camera screen arguments read from a Bundle, push time-zone
 * and JSON-map helpers, and a credentials client's handling of a bound service. Each test feeds
 * fixed inputs and checks exact outputs, so a change to a format or an edge case shows up here.
 * Robolectric supplies the Bundle, Looper, Binder and application context, so no device is needed.
 */
package library

import android.os.Bundle
import android.os.Looper
import app.camera.CameraFragmentArgs
import app.styling.BoundedQueue
import app.styling.GpsFormatter
import camera.provider.ComponentMarker
import camera.provider.ComponentProvider
import camera.provider.ExtraComponent
import client.ClientConfig
import com.webengage.sdk.android.PushUtils
import com.webengage.sdk.android.actions.database.DataHolder
import com.webengage.sdk.android.actions.render.PushNotificationData
import ipc.auth.CredentialsClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryClassesTest {

    @Test
    fun formatsCoordinatesAndKeepsNewestInQueue() {
        // -12.5 degrees splits into 12 degrees, 30 minutes and 0 seconds, each as a rational; the
        // sign is not in this output, and latitudeRef gives it as S or N.
        assertEquals("12/1,30/1,0/1000", GpsFormatter.formatGpsRational(-12.5))
        assertEquals("S", GpsFormatter.latitudeRef(-0.1))
        // Zero counts as north, so the south case is strictly below zero.
        assertEquals("N", GpsFormatter.latitudeRef(0.0))
        val queue = BoundedQueue<Int>(2)
        // With capacity 2, adding 3 evicts the oldest element, 1, and order is kept.
        listOf(1, 2, 3).forEach { queue.add(it) }
        assertEquals(listOf(2, 3), queue.toList())
    }

    @Test
    fun registryFindsRegisteredTypesOnly() {
        assertNotNull(ComponentProvider.get(ComponentMarker::class.java))
        // A type that was never registered yields null rather than an exception.
        assertNull(ComponentProvider.get(ExtraComponent::class.java))
    }

    @Test
    fun cameraArgsNeedEveryKeyButAcceptNulls() {
        // Every key is present, two of them holding null, to show that a present null is accepted
        // where an absent key is not.
        val bundle = Bundle().apply {
            putString("title", null); putString("description", "d"); putInt("cameraSide", 1); putInt("detectionNumber", 2)
            listOf("liveness", "isSelfie", "isbackRequired", "isRetake", "isFaceDetection").forEach { putBoolean(it, true) }
            putString("preFaceDetectMessageOne", "one"); putString("preFaceDetectMessageTwo", "two")
            putStringArray("subActionDescriptionList", null)
        }
        val args = CameraFragmentArgs.fromBundle(bundle)
        assertNull(args.title)
        assertEquals(2, args.detectionNumber)
        // Dropping one key must make fromBundle throw IllegalArgumentException whose message names
        // that key in quotes.
        bundle.remove("detectionNumber")
        try {
            CameraFragmentArgs.fromBundle(bundle)
            fail("a missing key must fail")
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.contains("\"detectionNumber\""))
        }
    }

    @Test
    fun pushTimeZonesAndMaps() {
        DataHolder.get().setAccountTimeZoneOffset(-1800)
        // The offset is in seconds: -1800 s is minus 30 minutes, giving GMT-00:30 for data built
        // with ACCOUNT.
        assertEquals("GMT-00:30", PushUtils.getTimeZone(PushNotificationData("ACCOUNT")).id)
        assertNull(PushUtils.getTimeZone(PushNotificationData("OTHER")))
        // Numbers and booleans come back as strings; text that is not JSON gives an empty map
        // instead of throwing.
        assertEquals(mapOf("a" to "1", "b" to "true"), PushUtils.prepareMap("""{"a":1,"b":true}"""))
        assertTrue(PushUtils.prepareMap("not json").isEmpty())
    }

    @Test
    fun credentialsClientSendsAFreshSessionIdAndRefusesNoBinder() {
        val sent = ArrayList<String?>()
        val failures = ArrayList<String>()
        // Each call builds a new client reporting into the same two lists.
        fun client() = CredentialsClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), ClientConfig("a"), null,
            { sent.add(it.getString("session_id")) }, { failures.add(it) })
        client().onServiceBound(android.os.Binder())
        client().onServiceBound(android.os.Binder())
        assertEquals(2, sent.size)
        // Each bind sends a 22-character session_id, and the two binds get different ones.
        assertEquals(22, sent[0]!!.length)
        assertTrue(sent[0] != sent[1])
        // A null binder must report exactly one connection failure.
        client().onServiceBound(null)
        assertEquals(1, failures.size)
    }
}
