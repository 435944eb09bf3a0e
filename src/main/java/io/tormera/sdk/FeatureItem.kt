package io.tormera.sdk

/**
 * Identifies a class by its full name.
 */
data class ClassKey(val name: String)

/**
 * A feature the SDK offers, keyed by its class; FeatureItemsProvider lists the enabled ones.
 */
abstract class FeatureItem(val key: ClassKey)

/** The breath feature, following the BreathMonitor's status. */
class BreathFeatureItem(val breathMonitor: BreathMonitor, key: ClassKey) : FeatureItem(key)

/** The feature toggle, following the BreathMonitor's settings. */
class FeatureToggleItem(val breathMonitor: BreathMonitor, key: ClassKey) : FeatureItem(key)
