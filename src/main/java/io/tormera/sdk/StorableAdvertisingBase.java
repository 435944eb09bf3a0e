/*
 * Fixes StorableBase's type parameter to StorableAdvertising for subclasses to extend.
 */
package io.tormera.sdk;

import io.tormera.sdk.internal.storage.database.StorableAdvertising;

public abstract class StorableAdvertisingBase extends StorableBase<StorableAdvertising> {
}
