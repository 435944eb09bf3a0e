package io.tormera.sdk

import android.content.Context
import android.content.Intent
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import io.tormera.sdk.open.ads.AdActivity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The AdPresenter the SDK creates: plays a stored ad, the one the request's config or rewarded
 * ad session names or else the first one, in the SDK's fullscreen AdActivity. Without such an ad
 * the show fails with NO_AD_AVAILABLE.
 */
internal class PlaybackPresenter(
    private val context: Context,
    private val components: SdkComponents,
    private val ioDispatcher: CoroutineDispatcher,
) : AdPresenter {
    /** One show handed to AdActivity: the request, the stored ad it plays as [type], and the SDK's parts. */
    class Show(val request: ShowRequest, val ad: StorableAdvertising, val type: AdType, val components: SdkComponents) {
        val mediaPath: String? = ad.asset?.assetPath ?: ad.source?.let { it.high ?: it.mid ?: it.low }
    }

    override fun present(request: ShowRequest) {
        CoroutineScope(ioDispatcher).launch {
            val id = request.config?.objectId ?: request.ad?.ad?.id
            val ad = components.repository.loadAll().map { it.advertising }.firstOrNull { id == null || it.id == id }
                ?: return@launch components.adManager.failShow(request, ShowError(ShowError.Type.NO_AD_AVAILABLE, id))
            val type = request.config?.type ?: if (request.ad != null) AdType.REWARDED else AdType.INTERSTITIAL
            AdActivity.show = Show(request, ad, type, components)
            context.startActivity(Intent(context, AdActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
