package io.tormera.sdk

import android.graphics.BitmapFactory
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Takes the ids of the ads that were shown.
 */
interface ProductReporter {
    fun reportShown(ids: List<String>)
}

/**
 * The products whose rewards wait to be claimed: each ad reported as shown joins once, in order.
 */
class ProductQueue : ProductReporter {
    private val pending = LinkedHashSet<String>()

    @Synchronized
    fun pendingProducts(): List<String> = pending.toList()

    @Synchronized
    override fun reportShown(ids: List<String>) {
        pending.addAll(ids)
    }
}

/**
 * What the end screen shows: whether the claim is visible, the ad's image, how many products wait
 * to be claimed, and the loader of further images.
 */
data class ProductMeta(
    val isClaimVisible: State<Boolean>,
    val image: ImageBitmap?,
    val products: Int,
    val imageLoader: ImageLoader,
)

/**
 * Decodes an ad's images from their files; no file, or one that is no image, gives null.
 */
class ImageLoader {
    fun load(path: String?): ImageBitmap? = path?.let { BitmapFactory.decodeFile(it) }?.asImageBitmap()
}
