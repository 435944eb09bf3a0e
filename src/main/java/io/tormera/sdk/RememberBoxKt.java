/*
 * Obtains a Box measure policy pinned to top-start alignment, then opens a replaceable group so
 * later composable calls land inside it.
 */
package io.tormera.sdk;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public final class RememberBoxKt {
    public static MeasurePolicy rememberBoxMeasurePolicy(Alignment.Companion companion, boolean propagateMinConstraints, Composer composer, int changed, int groupKey) {
        // The policy is computed before the group opens, so its remembered state belongs to the
        // enclosing group.
        MeasurePolicy rememberBoxMeasurePolicy = BoxKt.rememberBoxMeasurePolicy(companion.getTopStart(), propagateMinConstraints, composer, changed);
        // Opens a group keyed by groupKey that the caller must close with endReplaceableGroup.
        composer.startReplaceableGroup(groupKey);
        return rememberBoxMeasurePolicy;
    }
}
