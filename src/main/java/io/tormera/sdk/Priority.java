/*
 * Ranks show requests in three levels: HIGHEST 1, MEDIUM 5, LOWEST 10.
 */
package io.tormera.sdk;

public enum Priority {
    HIGHEST(1),
    MEDIUM(5),
    LOWEST(10);

    Priority(int level) {
    }
}
