package io.tormera.sdk;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class NullCheckComparator<T> implements Comparator {
    // Items whose details carry a label sort before those without one.
    @Override
    public final int compare(Object first, Object second) {
        // Boolean false orders before true, so a non-null label wins; any non-ProductItem argument
        // throws ClassCastException.
        return ComparisonsKt.compareValues(((ProductItem) first).details.getLabel() == null, ((ProductItem) second).details.getLabel() == null);
    }
}
