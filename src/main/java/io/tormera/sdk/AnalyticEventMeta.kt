/*
 * Builds analytics event records, each a name plus a map of nullable string values and a map of
 * string lists. Nested classes group the events by area, and their companion objects hold either
 * ready-made instances or factory functions that fill the payload maps. Initialize and
 * claim-success events carry no payload. Show-complete, claim-failed and claim-click events carry
 * small string maps. The purchase event merges the product fields from PurchaseAnalyticData with
 * the purchase fields into one string map.
 */
package io.tormera.sdk

import java.util.Locale

/**
 * Analytic event with its name, string payload and string-list payload.
 */
data class AnalyticEventMeta(
    val name: String,
    val payload: Map<String, String?> = emptyMap(),
    val stringListPayload: Map<String, List<String>> = emptyMap()
) {
    class InitializeEvents {
        companion object InitializeMarker {
            /**
             * One shared instance named "initialize_success" with both payloads left empty.
             */
            val initializeSuccess: AnalyticEventMeta = AnalyticEventMeta("initialize_success")
        }
    }

    class ShowCompleteEvents {
        companion object ShowCompleteFactory {
            /**
             * A null reason is still stored under the "reason" key as a null value, not left out
             * of the map.
             */
            fun showCompleteEvent(reason: String? = null): AnalyticEventMeta = AnalyticEventMeta(
                "show_complete",
                mapOf("reason" to reason)
            )
        }
    }

    class ClaimRewardEvents {
        companion object ClaimRewardEventFactory {
            val claimSuccess: AnalyticEventMeta = AnalyticEventMeta("cr_success")

            fun claimFailed(error: ClaimRewardError): AnalyticEventMeta {
                val payload = mapOf(
                    "reason" to error.type.nameBeautified,
                    "detailed_reason" to error.message
                )
                return AnalyticEventMeta("cr_failed", payload)
            }

            fun claimClick(
                action: ClickAction,
                combinedAdIds: List<String>
            ): AnalyticEventMeta {
                val payload = mapOf("action" to action.value)
                // The "event_object_ids" key appears only when there are ids. With an empty list,
                // stringListPayload falls back to the empty default, so no key holds an empty
                // list.
                if (combinedAdIds.isNotEmpty()) {
                    return AnalyticEventMeta(
                        "cr_click",
                        payload,
                        mapOf("event_object_ids" to combinedAdIds)
                    )
                }
                return AnalyticEventMeta("cr_click", payload)
            }
        }
    }

    class PurchaseEvents {
        companion object PurchaseEventFactory {
            fun purchaseSucceeded(
                data: PurchaseAnalyticData,
                token: String, state: String, purchaseTimestamp: Long,
                priceAmount: String?, priceFormatted: Double?, currencyCode: String?, priceMicros: Long?
            ): AnalyticEventMeta {
                // Map plus gives the right side's value on a duplicate key, but no key here
                // overlaps with toParams. A null priceMicros becomes the text "null". The price
                // 4.5 formats as "4.50", and Locale.ENGLISH keeps "." as the decimal separator.
                val params = data.toParams() + mapOf(
                    "purchase_token" to token,
                    "purchase_timestamp" to "$purchaseTimestamp",
                    "state" to state,
                    "currency_code" to currencyCode,
                    "assumed_price" to priceAmount,
                    "assumed_formatted_price" to String.format(Locale.ENGLISH, "%.2f", priceFormatted),
                    "assumed_price_amount_micros" to "$priceMicros",
                    "historical_purchase" to "true"
                )
                return AnalyticEventMeta("purchase_succeeded", params)
            }
        }

        data class PurchaseAnalyticData(
            val productId: String,
            val type: AdvertisingType?,
            val isDuringAd: Boolean,
            val wasAdvertised: Boolean?,
            val isFirstTime: Boolean
        )
        {
            fun toParams(): Map<String, String> {
                // A null advertising type is reported as "unknown".
                val typeText = type?.type ?: "unknown"
                // Booleans become "true" or "false". A null wasAdvertised becomes an empty string,
                // so every value in the map is non-null.
                return mapOf(
                    "product" to productId,
                    "type" to typeText,
                    "first_time" to "$isFirstTime",
                    "during_ad" to "$isDuringAd",
                    "was_advertised" to "${wasAdvertised ?: ""}"
                )
            }
        }
    }
}
