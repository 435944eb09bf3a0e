// Stand-in for the Ogury SDK's start error (com.ogury.core.OguryError): no ad network is contacted.
package com.ogury.core

class OguryError(val errorCode: Int, override val message: String) : Exception(message) {
    override fun toString(): String = "OguryError($errorCode, $message)"

    companion object {
        const val INVALID_ASSET_KEY = 1
    }
}
