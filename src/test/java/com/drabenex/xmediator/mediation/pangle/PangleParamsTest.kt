/*
 * Tests how Pangle init and load params are parsed from the mediation map, including the consent
 * block and rejection of bad ids.
 */
package com.drabenex.xmediator.mediation.pangle

import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.pangle.entities.Consent
import com.drabenex.xmediator.mediation.pangle.entities.PangleInitParams
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PangleParamsTest {
    private val consentParams = mapOf("com_drabenex_xmediator_has_user_consent" to true, "com_drabenex_xmediator_economic_area" to "EEA")
    /**
     * Expected result for consent true and economic area "EEA": the two consent fields not given
     * stay null.
     */
    private val consent = Consent(true, null, null, "EEA")

    @Test
    fun parsesInitAndLoadParams() {
        // "TRUE" sets the test flag. Without it the flag is false, and without consent keys every
        // Consent field is null.
        assertEquals(success(PangleInitParams("app", true, consent)), PangleInitParams.createFrom(mapOf("app_id" to "app", "test" to "TRUE") + consentParams))
        assertEquals(success(PangleInitParams("app", false, Consent(null, null, null, null))), PangleInitParams.createFrom(mapOf("app_id" to "app")))
        assertEquals(success(PangleLoadParams("slot", consent)), PangleLoadParams.createFrom(mapOf("placement_id" to "slot") + consentParams))
    }

    @Test
    fun missingBlankOrNonStringIdsAreInvalidConfiguration() {
        val invalid = error(AdapterLoadError.InvalidConfiguration)
        // A blank app id, a non-string placement (7) or a missing placement each give
        // InvalidConfiguration. Valid consent keys do not make up for a missing id.
        assertEquals(invalid, PangleInitParams.createFrom(mapOf("app_id" to " ", "test" to "true")))
        assertEquals(invalid, PangleLoadParams.createFrom(mapOf("placement_id" to 7)))
        assertEquals(invalid, PangleLoadParams.createFrom(consentParams))
    }
}
