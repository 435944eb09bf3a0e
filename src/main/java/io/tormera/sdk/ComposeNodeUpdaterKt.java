package io.tormera.sdk;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.ViewConfiguration;

public final class ComposeNodeUpdaterKt {
    // Applies the view configuration to the node, enables reusing and wraps the composer in a SkippableUpdater.
    public static SkippableUpdater initUpdater(ComposeUiNode.Companion companion, Composer composer,
            ViewConfiguration configuration, Composer composer1, Composer composer2) {
        // Each composer parameter serves one step only, so passing different instances splits
        // these effects across them.
        Updater.set_impl_2(composer, configuration, companion.getSetViewConfiguration());
        composer1.enableReusing();
        return SkippableUpdater.box_impl(SkippableUpdater.constructor_impl(composer2));
    }
}
