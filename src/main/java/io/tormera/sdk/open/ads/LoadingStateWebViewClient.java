/*
 * Clears a Compose MutableState loading flag when the WebView reports that a page has finished
 * loading, so any composable reading that flag recomposes.
 */
package io.tormera.sdk.open.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.compose.runtime.MutableState;

public final class LoadingStateWebViewClient extends WebViewClient {
    public final MutableState<Boolean> isLoading;

    public LoadingStateWebViewClient(MutableState<Boolean> isLoading) {
        this.isLoading = isLoading;
    }

    @Override public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // This class only sets the flag to false; setting it to true is left to whoever owns the
        // state.
        isLoading.setValue(Boolean.FALSE);
    }
}
