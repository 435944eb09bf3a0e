/*
 * Wraps a single root path string as its own typed value.
 */
package io.tormera.sdk

class RootPath(val rootPath :String)
