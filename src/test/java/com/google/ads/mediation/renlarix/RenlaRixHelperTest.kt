/*
 * Tests the helper that starts the SDK once per app key and answers every caller through a
 * callback. Start-up completes on the main looper, so callbacks queue until idle() drains it.
 */
package com.google.ads.mediation.renlarix

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenlaRixHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<Boolean>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun initSdkQueuesWhileInitializingThenAnswersAtOnce() {
        // Both calls made during start-up wait. Draining the looper answers both with true, and a
        // call after success answers at once without idle.
        RenlaRixHelper.initSdk(context, "key-queue") { results += it }
        RenlaRixHelper.initSdk(context, "key-queue") { results += it }
        assertEquals(emptyList<Boolean>(), results)
        idle()
        assertEquals(listOf(true, true), results)
        RenlaRixHelper.initSdk(context, "key-queue") { results += it }
        assertEquals(listOf(true, true, true), results)
    }

    @Test
    fun initSdkRetriesAfterFailure() {
        // A failed key is not remembered, so the second call starts again and fails again.
        RenlaRixHelper.initSdk(context, " ") { results += it }
        idle()
        RenlaRixHelper.initSdk(context, " ") { results += it }
        idle()
        assertEquals(listOf(false, false), results)
    }

    @Test
    fun multipleAppKeysSucceedWhenAnyKeySucceeds() {
        // Keys are tried over the set, and one success ("key-a") is enough for true. A set with
        // only a failing key gives false, and an empty set answers false at once without draining
        // the looper.
        RenlaRixHelper.initSdkWithMultipleAppKeys(context, linkedSetOf("", "key-a", " ")) { results += it }
        idle()
        RenlaRixHelper.initSdkWithMultipleAppKeys(context, setOf("")) { results += it }
        idle()
        RenlaRixHelper.initSdkWithMultipleAppKeys(context, emptySet()) { results += it }
        assertEquals(listOf(true, false, false), results)
    }
}
