/*
 * Starts the RenlaRix SDK once per app key and passes the result to every caller that asked while
 * that start was pending. A per-key state map decides whether to answer at once, queue the
 * callback, or call RenlaRix.init. The SDK listener then sets the final state and runs the queued
 * callbacks. The multi-key entry point starts the keys one after another, each from the previous
 * key's completion, and succeeds if any key succeeded.
 */
package com.google.ads.mediation.renlarix

import android.content.Context
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.SdkInitListener

class RenlaRixHelper {
    companion object {
        const val PARAM_NAME_APP_KEY = "appKey"
        const val PARAM_NAME_PLACEMENT_ID = "placementId"
        const val PARAM_NAME_INITIALLY_MUTED = "initiallyMuted"

        /**
         * A key with no entry counts as IDLE, and a FAILED key is started again by the next
         * initSdk call.
         */
        private val sdkStates = mutableMapOf<String, SdkInitState>()

        /**
         * Each key's list is removed when its start reports, so every queued callback runs exactly
         * once.
         */
        private val awaitingInitListeners = mutableMapOf<String, MutableList<(success: Boolean) -> Unit>>()

        @JvmStatic
        fun initSdk(context: Context, appKey: String, completeAction: (success: Boolean) -> Unit) {
            val initState = sdkStates[appKey] ?: SdkInitState.IDLE

            if (initState == SdkInitState.INITIALIZED) {
                completeAction(true)
                return
            }

            if (awaitingInitListeners[appKey] == null) {
                awaitingInitListeners[appKey] = mutableListOf()
            }
            awaitingInitListeners[appKey]?.add(completeAction)

            // While a key is INITIALIZING, the callback only waits in the queue and no second init
            // call is made.
            if (initState != SdkInitState.IDLE && initState != SdkInitState.FAILED) {
                // Our completeAction will be called from our SdkInitListener:
                return
            }

            sdkStates[appKey] = SdkInitState.INITIALIZING
            RenlaRix.init(context, appKey, object : SdkInitListener{
                override fun onInitError() {
                    sdkStates[appKey] = SdkInitState.FAILED
                    synchronized(RenlaRixHelper) {
                        val listeners = awaitingInitListeners.remove(appKey)
                        listeners?.forEach({ it(false) })
                    }
                }
                override fun onInitSuccess() {
                    sdkStates[appKey] = SdkInitState.INITIALIZED
                    synchronized(RenlaRixHelper) {
                        val listeners = awaitingInitListeners.remove(appKey)
                        listeners?.forEach({ it(true) })
                    }
                }

            })
        }

        fun initSdkWithMultipleAppKeys(context: Context, appKeys: Set<String>, completeAction: (success: Boolean) -> Unit) {
            // An empty set reports failure at once.
            if(appKeys.isEmpty()) {
                completeAction(false)
                return
            }

            val appKeysIterator = appKeys.iterator()
            var receivedAtLeastOneInitSuccess = false
            var initializedAppKeys = 0
            var nextAppKeyToInit = appKeysIterator.next()

            // Kotlin local function.
            fun appKeyCompleteAction(success: Boolean) {
                initializedAppKeys ++
                if(success) {
                    receivedAtLeastOneInitSuccess = true
                }
                // With three keys, the count is 1 after the first key, so the second key starts,
                // and after the third key the count is 3, so completeAction runs once.
                if(initializedAppKeys < appKeys.size && appKeysIterator.hasNext()) {
                    // Continue until every app key has been initialized.
                    nextAppKeyToInit = appKeysIterator.next()
                    initSdk(context, nextAppKeyToInit, ::appKeyCompleteAction)
                }
                else {
                    completeAction(receivedAtLeastOneInitSuccess)
                }
            }

            initSdk(context, nextAppKeyToInit, ::appKeyCompleteAction)
        }

    }
}
