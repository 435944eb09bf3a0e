/*
 * Adapts the Ogury SDK to the mediation network contract by pushing consent settings into Ogury,
 * starting the SDK and building interstitial and rewarded adapters from parsed params. Each entry
 * point reads consent from the same params map and applies it to Ogury's global privacy state
 * before building or starting anything. initialize turns Ogury's listener-based start into a
 * suspend result, and on success records the init params in initOrchestrator. isInitialized then
 * answers from that record, so the answer reflects only starts that went through this instance.
 */
package com.drabenex.xmediator.mediation.ogury

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.ogury.utils.ogury
import com.ogury.core.OguryError
import com.ogury.sdk.Ogury
import com.ogury.sdk.OguryOnStartListener
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext

class XMediatorOguryMediationNetwork : MediationNetwork {

    /**
     * Shared between initialize, which records params only from onStarted, and isInitialized,
     * which compares incoming params against that record.
     */
    private val initOrchestrator = SingleInit()

    // Maps the child-directed flag to Ogury's child treatment value
    private fun getOguryChildTreatment(consent: Consent): Int {
        // A null flag, meaning the child-directed status is unknown, maps to 0, so every Consent
        // yields a value.
        return when (consent.isChildDirected) {
            true -> 2
            false -> 1
            null -> 0
        }
    }

    private fun updateConsent(context: Context, consent: Consent) {
        // When doNotSell is null, neither key is written and Ogury keeps whatever opt-out value it
        // already had; otherwise the same flag goes to both keys.
        consent.doNotSell?.let {
            Ogury.setPrivacyData(context, "us_optout", it)
            Ogury.setPrivacyData(context, "us_optout_partner", it)
        }
        // This runs on every call, including when isChildDirected is null, which sends 0.
        Ogury.applyChildPrivacy(getOguryChildTreatment(consent))
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError.InvalidConfiguration, InterstitialAdapter> {
        // Consent is applied before the load params are validated, so Ogury's privacy settings
        // change even when this call returns InvalidConfiguration.
        updateConsent(application, Consent.createFrom(params))
        return when (val loadParams = OguryLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(OguryInterstitialAdapter(loadParams.value, application))
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        updateConsent(application, Consent.createFrom(params))
        // Same order as the interstitial path: consent first, then param validation, then adapter
        // construction.
        return when (val loadParams = OguryLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(OguryRewardedAdapter(loadParams.value, application))
        }
    }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> =
        when (val initParams = OguryInitParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> {
                // Unlike adapter creation, consent is applied only after the init params parse, so
                // bad init params leave Ogury's privacy state untouched.
                updateConsent(applicationContext, Consent.createFrom(params))
                // The suspend call's result is whatever one of the listener callbacks passes to
                // continuation.resume.
                wrapCallback(coroutineContext) { continuation: SafeContinuation<Either<AdapterLoadError, Unit>> ->
                    Ogury.start(
                        applicationContext.applicationContext,
                        initParams.value.assetKey,
                        object : OguryOnStartListener {
                            // Every Ogury error collapses to AdapterLoadError.Initialization, and
                            // the error's details survive only in the log line.
                            override fun onFailed(oguryError: OguryError) {
                                XMediatorLogger.error(Category.ogury) { "Init failed: $oguryError" }
                                continuation.resume(error(AdapterLoadError.Initialization))
                            }

                            override fun onStarted() {
                                XMediatorLogger.info(Category.ogury) { "Init success" }
                                // The params are recorded before resuming, so an isInitialized
                                // call made after initialize returns can already match them.
                                initOrchestrator.wasInitializedWith(initParams.value)
                                continuation.resume(success(Unit))
                            }
                        }
                    )
                }
            }
        }

    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> =
        when (val initParams = OguryInitParams.createFrom(params as? Map<String, String>)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> initOrchestrator.isInitializedFor(initParams.value)
        }
}
