package io.tormera.sdk

import kotlinx.coroutines.Dispatchers
import org.robolectric.RuntimeEnvironment

/**
 * The SDK's billing parts as SdkComponents joins them, with the events its AdManager tracks. It
 * connects the billing when created, so tests create it after setting up the stand-in.
 */
internal class BillingTestSdk {
    val components = SdkComponents(RuntimeEnvironment.getApplication(), Dispatchers.Unconfined)
    val adManager = components.adManager
    val events = mutableListOf<AnalyticEventMeta>()
    val storage = components.storage
    val processor = components.stateProcessor
    val manager = processor.billingConnection

    init {
        adManager.addListener(object : AdListener {
            override fun onEvent(event: AnalyticEventMeta) {
                events += event
            }
        })
    }
}
