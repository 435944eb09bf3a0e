package io.tormera.sdk

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Font size and line height of an ad text. */
internal data class AdStyle(val fontSize: TextUnit, val lineHeight: TextUnit)

/** The size in sp whatever the user's font scale, so texts fit the panel's fixed widths. */
internal val TextUnit.adaptiveSp: TextUnit
    @Composable get() = (value / LocalDensity.current.fontScale).sp

/** One ad text, cut with an ellipsis after [maxLines]. */
@Composable
internal fun TextComponent(
    text: String,
    style: AdStyle,
    modifier: Modifier = Modifier,
    color: Color,
    fontWeight: FontWeight,
    letterSpacing: TextUnit,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = style.lineHeight,
    maxLines: Int,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = style.fontSize,
        fontWeight = fontWeight,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = lineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/** The text block of the CTA panel: on its own line, or inline in the mini CTA row. */
internal object CtaTextBlock {
    @Composable
    fun render(text: String) {
        TextComponent(
            text = text,
            style = AdStyle(16.sp.adaptiveSp, 20.sp.adaptiveSp),
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colors.onSecondary,
            fontWeight = FontWeight.Normal,
            letterSpacing = ComposeUnits.defaultLetterSpacing(),
            textAlign = TextAlign.Center,
            maxLines = 3,
        )
    }

    @Composable
    fun renderInline(text: String) {
        TextComponent(
            text = text,
            style = AdStyle(15.sp.adaptiveSp, 20.sp.adaptiveSp),
            color = MaterialTheme.colors.onSecondary,
            fontWeight = FontWeight.Bold,
            letterSpacing = ComposeUnits.defaultLetterSpacing(),
            maxLines = 2,
        )
    }
}

internal object ComposeUnits {
    @Composable
    fun defaultLetterSpacing(): TextUnit = MaterialTheme.typography.body1.letterSpacing

    fun isLandscape(orientation: Int): Boolean = orientation == Configuration.ORIENTATION_LANDSCAPE
}

internal object ScreenUtils {
    /** A screen at least 600dp wide on its shortest side. */
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
