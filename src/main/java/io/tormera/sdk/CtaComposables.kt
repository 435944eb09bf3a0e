/*
 * Builds a Compose call-to-action panel whose sizes depend on whether the device is a tablet and,
 * on phones, on landscape orientation. SdkAdCtaButton maps the view model's state to CtaContent,
 * then stacks a title, either a mini CTA row or a plain text block, a subtitle and the main
 * button. renderMiniCta lays out the inline text block, optional mini text and a button slot
 * supplied by the caller. Click callbacks are only passed on to the view model's button renderers.
 */
package io.tormera.sdk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** CTA panel rendering: [SdkAdCtaButton] and its mini CTA row [renderMiniCta]. */
internal object CtaComposables {

    /**
     * Lays out a rounded row: the inline text block, then the optional mini text, then the button
     * slot on the right.
     */
    @Composable
    internal fun renderMiniCta(
        modifier: Modifier,
        content: CtaContent,
        miniCTAButton: @Composable () -> Unit,
    ) {
        val context = LocalContext.current
        // Remembered without keys, so the tablet check runs once while this call stays in the
        // composition.
        val isTablet = remember { ScreenUtils.isTablet(context) }
        // One value drives the corner radius, the inner padding and the gap between children: all
        // 20.dp on a tablet, all 10.dp otherwise.
        val borderRadius = if (isTablet) 20 else 10
        Row(
            modifier
                .clip(RoundedCornerShape(borderRadius.dp))
                .background(MaterialTheme.colors.secondary)
                .padding(borderRadius.dp),
            horizontalArrangement = Arrangement.Absolute.spacedBy(borderRadius.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CtaTextBlock.renderInline(content.textBlock)
            // The text appears only when miniCtaText is non-null. Its weight(1f) makes it take the
            // width left between the text block and the button, wrapping to at most two lines.
            content.miniCtaText?.let {
                TextComponent(
                    text = it,
                    style = AdStyle(
                        fontSize = (if (isTablet) 15 else 13).sp.adaptiveSp,
                        lineHeight = (if (isTablet) 20 else 16).sp.adaptiveSp,
                    ),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colors.onSecondary,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = ComposeUnits.defaultLetterSpacing(),
                    lineHeight = (if (isTablet) 24 else 18).sp.adaptiveSp,
                    maxLines = 2,
                )
            }
            miniCTAButton()
        }
    }

    @Composable
    internal fun SdkAdCtaButton(
        viewModel: CtaViewModel,
        onMiniCTAButtonClick: (ClickAction) -> Unit,
        onCTAButtonClick: (ClickAction) -> Unit,
    ) {
        val context = LocalContext.current
        val configuration = LocalConfiguration.current
        val orientation = configuration.orientation
        val isTablet = remember { ScreenUtils.isTablet(context) }
        // Keyed on orientation, so rotating the device recomputes the landscape flag.
        val isLandscape = remember(orientation) { ComposeUnits.isLandscape(orientation) }
        // Keyed on the state value, so CtaContent is mapped again only when that value changes.
        val content = remember(viewModel.state.value) { CtaContentMapper.map(viewModel.state.value, context) }

        // The bottom padding shrinks to 20.dp only on a phone in landscape; every other case gets
        // 30.dp.
        Column(
            modifier = Modifier.padding(
                start = 30.dp,
                top = if (isTablet) 30.dp else 20.dp,
                end = 30.dp,
                bottom = if (isLandscape && !isTablet) 20.dp else 30.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(if (isTablet) 30.dp else 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TextComponent(
                text = content.title,
                style = AdStyle(
                    fontSize = (if (isTablet) 28 else 20).sp.adaptiveSp,
                    lineHeight = (if (isTablet) 32 else 22).sp.adaptiveSp,
                ),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colors.onSecondary,
                fontWeight = FontWeight.Bold,
                letterSpacing = ComposeUnits.defaultLetterSpacing(),
                textAlign = TextAlign.Center,
                maxLines = 1,
            )

            val buttonModifier = Modifier
                .align(Alignment.CenterHorizontally)
                .let {
                    // The tablet check comes first, so a tablet in landscape still gets 390.dp. A
                    // phone in landscape gets 340.dp, and a phone in portrait fills the width.
                    when {
                        isTablet -> it.width(390.dp)
                        isLandscape -> it.width(340.dp)
                        else -> it.fillMaxWidth()
                    }
                }

            // Only the Claimable state gets the mini row, with the claim button wired to
            // onMiniCTAButtonClick. Other states show the same text block on its own.
            if (content.state is CtaState.Claimable) {
                renderMiniCta(
                    modifier = buttonModifier,
                    content = content,
                    miniCTAButton = {
                        viewModel.renderClaimButton(onMiniCTAButtonClick)
                    },
                )
            } else {
                CtaTextBlock.render(content.textBlock)
            }

            // A null subtitle renders as empty text, so this slot and its spacing stay in the
            // column.
            TextComponent(
                text = content.subtitle.orEmpty(),
                style = AdStyle(
                    fontSize = (if (isTablet) 16 else 14).sp.adaptiveSp,
                    lineHeight = (if (isTablet) 20 else 17).sp.adaptiveSp,
                ),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colors.onSecondary,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = ComposeUnits.defaultLetterSpacing(),
                textAlign = TextAlign.Center,
                maxLines = 2,
            )

            // The main button reuses buttonModifier, so it matches the width of the mini row above
            // it.
            viewModel.renderCtaButton(
                buttonModifier,
                onCTAButtonClick,
            )
        }
    }
}
