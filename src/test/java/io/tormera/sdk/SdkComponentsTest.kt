package io.tormera.sdk

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import io.tormera.sdk.open.ads.AdActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SdkComponentsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    private fun <T> await(get: () -> T?): T? {
        val deadline = System.currentTimeMillis() + 5000
        var value = get()
        while (value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            value = get()
        }
        return value
    }

    @Test
    fun storedAdIsLoadedShownSyncedAndRemovedThroughTheJoinedParts() = runBlocking {
        val sdk = SdkComponents(app, Dispatchers.Unconfined)
        val events = mutableListOf<String>()
        val errors = mutableListOf<ShowError.Type>()
        sdk.adManager.addListener(object : AdListener {
            override fun onEvent(event: AnalyticEventMeta) { events += event.name }
        })
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/ads/a.mp4"), ShadowMediaPlayer.MediaInfo(4_000, 0))
        sdk.database.advertisingDao.insert(storableAd("a", "/ads/a.mp4"))
        assertEquals(listOf(AdItem("a")), sdk.adManager.loadAds())

        sdk.adManager.showAd(AdPlacement("end"), AdConfig(AdType.REWARDED, "ghost", AdMarkup("")), null, { errors += it.type }, null)
        assertEquals(listOf(ShowError.Type.NO_AD_AVAILABLE), await { errors.takeIf { it.isNotEmpty() } })
        sdk.adManager.showAd(AdPlacement("end"), AdConfig(AdType.REWARDED, "a", AdMarkup("")), null, { errors += it.type }, null)
        val intent = await { shadowOf(app).nextStartedActivity }!!
        val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(events.toString(), "playback_start" in events)
        rule.onNodeWithText("Install").assertExists()
        screen.pause().stop().destroy()
        assertEquals(listOf("a"), await { sdk.appSheet.reported.map { it.id }.takeIf { it.isNotEmpty() } })
        assertEquals(listOf("a"), sdk.productQueue.pendingProducts())

        sdk.adManager.removeAdsById(listOf("a"))
        assertEquals(emptyList<AdItem>(), sdk.adManager.loadAds())
        assertEquals(1, errors.size)
    }
}
