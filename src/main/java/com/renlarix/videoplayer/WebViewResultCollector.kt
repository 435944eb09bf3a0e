/*
 * Loads a successful flow result into the given WebView as HTML under a fixed base URL, and logs
 * an error on the view when the value is null.
 */
package com.renlarix.videoplayer

import android.webkit.WebView
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.logError
import com.renlarix.sdk.rx.FlowCollector

class WebViewResultCollector<T : Any>(private val webView: WebView) : FlowCollector<T> {
    override fun emit(result: Either<Throwable, T>) {
        // Only a SuccessResult is acted on; any other result leaves the WebView untouched.
        when (result) {
            is SuccessResult -> {
                (result.value as String?)?.let {
                    webView.loadDataWithBaseURL(
                        "https://sdk-webview.vendor.example/vast/",
                        it,
                        "text/html",
                        "UTF-8",
                        null
                    )
                } ?: webView.logError(
                    "Can't render VideoPlayer, getSpecificAssetContentFlow returned null"
                )
            }
        }
    }
}
