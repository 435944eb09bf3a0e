/*
 * Narrows ValueCallback to String values, so implementers receive plain strings.
 */
package io.tormera.sdk;

public interface StringValueCallback extends ValueCallback<String> {
}
