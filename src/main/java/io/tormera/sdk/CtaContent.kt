package io.tormera.sdk

import android.content.Context

/**
 * What the CTA panel offers for an ad: the claim of its reward, or the install of its app.
 */
internal sealed class CtaState {
    abstract val appName: String

    data class Claimable(override val appName: String) : CtaState()

    data class Install(override val appName: String) : CtaState()
}

/**
 * The texts of the CTA panel for one state; [miniCtaText] only in the mini CTA row.
 */
internal data class CtaContent(
    val state: CtaState,
    val title: String,
    val subtitle: String?,
    val textBlock: String,
    val miniCtaText: String?,
)

internal object CtaContentMapper {
    fun map(state: CtaState, context: Context): CtaContent = when (state) {
        is CtaState.Claimable -> CtaContent(
            state,
            title = context.getString(R.string.reward_granted),
            subtitle = null,
            textBlock = state.appName,
            miniCtaText = context.getString(R.string.claim_reward_online),
        )
        is CtaState.Install -> CtaContent(
            state,
            title = state.appName,
            subtitle = null,
            textBlock = context.getString(R.string.watch_to_end),
            miniCtaText = null,
        )
    }
}
