/*
 * Checks under Robolectric that WebViewResultCollector loads a successful HTML result into its
 * WebView as text/html. It also checks that a SuccessResult holding null loads nothing and logs
 * exactly one error under the WebView tag.
 */
package com.renlarix.videoplayer

import android.webkit.WebView
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.SuccessResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebViewResultCollectorTest {
    private val webView = WebView(RuntimeEnvironment.getApplication())

    @Test
    fun successHtmlIsLoadedIntoTheWebView() {
        WebViewResultCollector<String>(webView).emit(SuccessResult("<html>ad</html>"))
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("<html>ad</html>", loaded.data)
        assertEquals("text/html", loaded.mimeType)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun nullResultIsLoggedAndNothingLoaded() {
        // The cast pushes a null payload past the String type so that the collector's null branch
        // runs, and the Suppress above silences the unchecked-cast warning.
        WebViewResultCollector<String>(webView).emit(SuccessResult(null) as Either<Throwable, String>)
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
        assertEquals(1, ShadowLog.getLogsForTag("WebView").count { it.type == android.util.Log.ERROR })
    }
}
