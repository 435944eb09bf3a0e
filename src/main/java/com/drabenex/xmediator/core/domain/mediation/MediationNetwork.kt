/*
 * Contract for one mediation network: it is initialized with its params and contexts, can be asked
 * whether it is initialized, and creates banner, interstitial and rewarded adapters. Every call
 * suspends and returns an Either, carrying an AdapterLoadError on its error side; banners fail
 * with BANNER_NOT_SUPPORTED unless a network overrides createBannerAdapter.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

/**
 * A waterfall network: started once with its init params, then asked for adapters with each
 * placement's params.
 */
interface MediationNetwork {
    /**
     * The activity is held weakly, so it may be gone when get() is called.
     */
    suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit>

    /**
     * The Boolean answer is on the success side; an Error carries an AdapterLoadError instead.
     */
    suspend fun isInitialized(
        params: Map<String, Any?>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean>

    /**
     * Networks without banners keep this default.
     */
    suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> =
        error(AdapterLoadError.RequestFailed(message = "BANNER_NOT_SUPPORTED"))

    /**
     * The caller sets the returned adapter's listeners and drives it as InterstitialAdapter
     * describes.
     */
    suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter>

    /**
     * Same inputs as createInterstitialAdapter; success holds a RewardedAdapter.
     */
    suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter>
}
