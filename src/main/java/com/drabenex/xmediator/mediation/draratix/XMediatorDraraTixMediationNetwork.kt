/*
 * Connects the DraraTix SDK to the mediation layer. Initialization parses the init params, pushes
 * the consent flags, starts the SDK, and records the params in a SingleInit on success;
 * isInitialized later checks that record. Each adapter factory parses load params, pushes that
 * request's consent again, and wraps the matching adapter. Parse errors pass through the Either,
 * so the SDK is not touched.
 */
package com.drabenex.xmediator.mediation.draratix

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.draratix.utils.logInfo
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.core.DraraTix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.coroutines.coroutineContext

internal class XMediatorDraraTixMediationNetwork : MediationNetwork {

    /**
     * Shared by initialize and isInitialized, and written only from the success branch of the SDK
     * init callback.
     */
    private val initOrchestrator = SingleInit()

    /**
     * The when is exhaustive over Boolean?, so a missing consent signal (null) maps to
     * CONSENT_STATUS_UNKNOWN without an else branch.
     */
    private fun consentStatus(consent: Consent): ConsentStatus {
        return when (consent.hasUserConsent) {
            true -> ConsentStatus.CONSENT_GIVEN
            false -> ConsentStatus.CONSENT_DECLINED
            null -> ConsentStatus.CONSENT_STATUS_UNKNOWN
        }
    }

    // Returns a persisted user id, generating and storing one on first use.
    private suspend fun getUserId(activity: Activity): String = withContext(Dispatchers.IO) {
        val sharedPreferences = activity.getSharedPreferences("draratix_prefs", Context.MODE_PRIVATE)
        sharedPreferences.getString("hyprUserId", null)
            ?: UUID.randomUUID().toString().also {
                sharedPreferences.edit().putString("hyprUserId", it).apply()
            }
    }

    /**
     * Consent flags are pushed before DraraTix.initialize, so they are already set when
     * initialization starts.
     */
    private suspend fun initializeDraraTix(
        applicationContext: Context,
        initParams: DraraTixInitParams,
    ): Either<AdapterLoadError, Unit> = wrapCallback(coroutineContext) { safeContinuation ->
        DraraTix.setConsentStatus(consentStatus(initParams.consent))

        // A null flag skips the call entirely, so this method leaves the SDK's age setting alone.
        initParams.consent.isChildDirected?.also {
            DraraTix.setAgeRestrictedUser(it)
        }

        DraraTix.initialize(
            applicationContext,
            initParams.distributorId,
        ) { (isSuccess, message) ->
            "Init".logInfo { "callback onInitialized result -> $isSuccess|$message" }
            // Params are recorded before resuming, so they are in place when initialize returns; a
            // failed init records nothing.
            if (isSuccess) {
                initOrchestrator.wasInitializedWith(initParams)
                safeContinuation.resume(Unit.success())
            } else {
                safeContinuation.resume(AdapterLoadError.Initialization.error())
            }
        }
    }

    /**
     * Only the key's presence counts, so any value, even false or null, marks it as in use.
     */
    private fun isAvoidInUse(params: Map<String, Any?>): Boolean = params.containsKey("adapter_draratix_avoid_in_use")

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // A bad init config returns its error directly; otherwise the call waits for the SDK
        // callback to resume it.
        return DraraTixInitParams.createFrom(params).flatMap {
            initializeDraraTix(applicationContext, it)
        }
    }

    /**
     * Repeats the init-time consent push with per-request consent, so each new adapter works with
     * the latest flags.
     */
    private fun updateConsent(loadParams: DraraTixLoadParams) {
        DraraTix.setConsentStatus(consentStatus(loadParams.consent))

        loadParams.consent.isChildDirected?.also {
            DraraTix.setAgeRestrictedUser(it)
        }
    }

    override suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        // Answers from the params recorded on successful init rather than by querying the SDK.
        return DraraTixInitParams.createFrom(params).flatMap {
            initOrchestrator.isInitializedFor(it)
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // Consent is pushed inside map, so only a valid placement id leads to any SDK call.
        return DraraTixLoadParams.createFrom(params)
            .map {
                updateConsent(it)
                DraraTixBannerAdapter(it, activityWeakReference, bannerSize)
            }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        return DraraTixLoadParams.createFrom(params)
            .map {
                updateConsent(it)
                // Interstitial and rewarded share one adapter class; the avoid-in-use flag comes
                // from the raw map because DraraTixLoadParams does not carry it.
                DraraTixFullscreenAdapter(it, isAvoidInUse(params))
            }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        return DraraTixLoadParams.createFrom(params)
            .map {
                updateConsent(it)
                DraraTixFullscreenAdapter(it, isAvoidInUse(params))
            }
    }
}
