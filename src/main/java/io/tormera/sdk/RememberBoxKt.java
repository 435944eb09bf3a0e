package io.tormera.sdk;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public final class RememberBoxKt {
    public static MeasurePolicy rememberBoxMeasurePolicy(Alignment.Companion companion, boolean z, Composer composer, int i, int i2) {
        // Always aligns top-start; the companion only supplies that value.
        MeasurePolicy rememberBoxMeasurePolicy = BoxKt.rememberBoxMeasurePolicy(companion.getTopStart(), z, composer, i);
        // Opens a group keyed by i2 that the caller must close with endReplaceableGroup.
        composer.startReplaceableGroup(i2);
        return rememberBoxMeasurePolicy;
    }
}
