/*
 * Builds the feature item list from the current config, with the breath item before the toggle
 * item when both are enabled. Each item gets the shared BreathMonitor and a ClassKey made from its
 * own class name. The config is read again for each check.
 */
package io.tormera.sdk

class FeatureItemsProvider(
    val configProvider: ConfigProvider,
    val breathMonitor: BreathMonitor
) {
    // Each item is added only when its config flag is explicitly false.
    fun buildItems(): List<FeatureItem> {
        val items = mutableListOf<FeatureItem>()
        if (!(configProvider.config()?.isBreathItemDisabled() ?: true)) {
            items.add(BreathFeatureItem(breathMonitor, ClassKey(ClassNames.nameOf(BreathFeatureItem::class.java))))
        }
        if (!(configProvider.config()?.isToggleItemDisabled() ?: true)) {
            items.add(FeatureToggleItem(breathMonitor, ClassKey(ClassNames.nameOf(FeatureToggleItem::class.java))))
        }
        return items
    }
}
