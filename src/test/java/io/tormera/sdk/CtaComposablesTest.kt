/*
 * Checks the CTA panel composable against AdPlaybackViewModel flags and screen size under
 * Robolectric. show() composes SdkAdCtaButton for a CtaViewModel titled Arm Puzzle inside a tagged
 * Box on a fresh activity, and the empty compose rule then finds nodes in that activity. Changing
 * playback flags after show() recomposes the same tree, which the first test uses to step through
 * states. The sizing tests set screen qualifiers and read bounds in dp.
 */
package io.tormera.sdk

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.width
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CtaComposablesTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val clicks = mutableListOf<ClickAction>()
    /**
     * One playback model per test instance; its flags decide which panel content appears and
     * whether Install is enabled.
     */
    private val playback = AdPlaybackViewModel()

    private fun show() {
        val cta = CtaViewModel(playback, "Arm Puzzle")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MaterialTheme {
                // Both click callbacks feed the same list, so the test checks actions by their
                // order, not by which callback received them.
                Box(Modifier.testTag("panel")) { CtaComposables.SdkAdCtaButton(cta, { clicks += it }, { clicks += it }) }
            }
        }
    }

    /** The install button's width, and the panel's padding above the title and below the button. */
    private fun layout(): Triple<Float, Float, Float> {
        val panel = rule.onNodeWithTag("panel").getBoundsInRoot()
        val button = rule.onNodeWithText("Install").getBoundsInRoot()
        val title = rule.onNodeWithText("Arm Puzzle").getBoundsInRoot()
        // getBoundsInRoot gives a DpRect, so every value here is in dp, and .value drops the unit.
        return Triple(button.width.value, (title.top - panel.top).value, (panel.bottom - button.bottom).value)
    }

    @Test
    fun claimableShowsTheMiniCtaRowAndClaimButtonOtherStatesTheTextBlockAlone() {
        // With claim visible and the skip timer done, the mini row shows the reward texts, Install
        // is disabled and Claim can be clicked.
        playback.isClaimVisible.value = true
        playback.isSkipTimerDone.value = true
        show()
        rule.onNodeWithText("Reward granted").assertExists()
        rule.onNodeWithText("Claim it now").assertExists()
        rule.onNodeWithText("Install").assertIsNotEnabled()
        rule.onNodeWithText("Claim").performClick()

        // Hiding claim switches to the text block alone and enables Install, so clicks gain CLAIM
        // and then INSTALL; clearing isSkipTimerDone disables Install again.
        playback.isClaimVisible.value = false
        rule.onNodeWithText("Watch to the end to earn your reward").assertExists()
        rule.onNodeWithText("Claim").assertDoesNotExist()
        rule.onNodeWithText("Claim it now").assertDoesNotExist()
        rule.onNodeWithText("Install").assertIsEnabled().performClick()
        assertEquals(listOf(ClickAction.CLAIM, ClickAction.INSTALL), clicks)
        playback.isSkipTimerDone.value = false
        rule.onNodeWithText("Install").assertIsNotEnabled()
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun phoneButtonFillsTheWidth() {
        show()
        // On a 360 dp wide phone the button is 300 dp wide, with 20 dp above the title and 30 dp
        // below the button.
        assertEquals(Triple(300f, 20f, 30f), layout())
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    fun landscapePhoneButtonIs340WithTheShorterBottomInset() {
        show()
        // In landscape the button is 340 dp and the bottom inset shrinks to 20 dp.
        assertEquals(Triple(340f, 20f, 20f), layout())
    }

    @Test
    @Config(qualifiers = "sw720dp-w1100dp-h720dp-land")
    fun tabletButtonIs390EvenInLandscape() {
        show()
        // A 720 dp smallest width gives a 390 dp button with 30 dp insets above and below, in
        // landscape too.
        assertEquals(Triple(390f, 30f, 30f), layout())
    }

    @Test
    fun dpDifferenceIsTakenBeforeConversion() {
        // At density 2, the dp difference 30 - 10 = 20 becomes 40 px, so the subtraction happens
        // before scaling.
        assertEquals(40f, DpDifferenceToPx(Density(2f), 30f, 10f)(), 0f)
    }
}
