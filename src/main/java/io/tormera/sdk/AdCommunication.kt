package io.tormera.sdk

/**
 * What one fullscreen ad talks to while it shows: the ad, its settings, its tracking, the queue
 * of products waiting to be claimed, and the app's show listener. [imageSource] is the file of
 * the image its end screen shows.
 */
internal class AdCommunication(
    val ad: AdSession,
    val settings: AdSettings,
    val tracker: AdTracker,
    val productQueue: ProductQueue,
    val showListener: ShowListener,
    val imageSource: String? = null,
    val productReporter: ProductReporter = productQueue,
)

/**
 * Settings of one fullscreen ad: the SDK configuration, and whether the ad blocks the app when it
 * comes back and whether its reward can be claimed.
 */
class AdSettings(
    private val configProvider: ConfigProvider,
    private val blockingEnabled: Boolean = false,
    private val claimEnabled: Boolean = false,
) {
    fun config(): SdkConfig? = configProvider.config()

    fun isBlockingEnabled(): Boolean = blockingEnabled

    fun isClaimEnabled(): Boolean = claimEnabled
}

/**
 * The app's listener of one ad show; hears each playback event in order.
 */
interface ShowListener {
    fun onShowPlaybackEvent(event: PlaybackEvent)
}
