package io.tormera.sdk

import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

/**
 * The CTA panel of one ad, following its playback: claimable while the playback shows the claim,
 * an install offer otherwise. The CTA button is enabled once the CTA timer is done and the claim
 * is hidden.
 */
internal class CtaViewModel(private val playback: StateHolder, private val appName: String) {
    val state: State<CtaState> = derivedStateOf {
        if (playback.isClaimVisible.value) CtaState.Claimable(appName) else CtaState.Install(appName)
    }
    private val isButtonEnabled = ButtonEnabledLambda(playback)

    @Composable
    fun renderClaimButton(onClick: (ClickAction) -> Unit) {
        Button(onClick = { onClick(ClickAction.CLAIM) }) {
            Text(pluralStringResource(R.plurals.claim_rewards, 1))
        }
    }

    @Composable
    fun renderCtaButton(modifier: Modifier, onClick: (ClickAction) -> Unit) {
        Button(onClick = { onClick(ClickAction.INSTALL) }, modifier = modifier, enabled = isButtonEnabled()) {
            Text(stringResource(R.string.install))
        }
    }
}
