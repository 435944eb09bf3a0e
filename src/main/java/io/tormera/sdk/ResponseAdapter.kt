package io.tormera.sdk

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.util.Locale

/**
 * Reads the server's ad response, {"ads": [ad, ...]}, into AdSessions: each ad is read as an
 * AdDTO; its target app becomes the app info and its tracker keys (AdEvent names in any case)
 * the tracking URLs. Unknown tracker keys are skipped.
 */
internal class ResponseAdapter : JsonDeserializer<AdSession.RemoteResponse> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AdSession.RemoteResponse {
        val ads = json.takeIf { it.isJsonObject }?.asJsonObject?.getAsJsonArray("ads")
            ?: throw JsonParseException("Expected an object with an \"ads\" array: $json")
        return AdSession.RemoteResponse(ads.map { toSession(context.deserialize(it, AdDTO::class.java)) })
    }

    private fun toSession(dto: AdDTO): AdSession {
        val appInfo = dto.targetApp?.let {
            AdSession.AppInfo(it.appName.orEmpty(), it.appPackage.orEmpty(), it.appVersion.orEmpty())
        }
        val trackers = dto.tracker.orEmpty().mapNotNull { (key, urls) ->
            AdEvent.entries.firstOrNull { it.name == key.uppercase(Locale.ENGLISH) }?.let { it to urls }
        }.toMap()
        return AdSession(dto.id, appInfo, trackers)
    }
}
