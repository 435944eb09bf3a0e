package io.tormera.sdk

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

/**
 * What an ad shows of the app it advertises: its name, package, version, description, image and
 * button labels.
 */
interface AdContract {
    val appName: String
    val appPackage: String
    val appVersion: String
    val description: String?
    val installLabelProvider: (Context) -> String
    val labelProvider: (Context) -> String

    /** Decodes the image file the request names; throws IllegalStateException when there is none. */
    fun toImageBitmap(imageRequest: ImageRequest?): ImageBitmap =
        ImageLoader().load(imageRequest?.path) ?: throw IllegalStateException("Image not available: ${imageRequest?.path}")
}

/**
 * A rewarded ad.
 */
interface RewardContract

/**
 * An image of an ad, by the path of its local file.
 */
data class ImageRequest(val path: String)
