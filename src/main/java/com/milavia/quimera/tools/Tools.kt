/*
 * Gathers device and install details for the SDK using the shared SDKConfig.context, which
 * Quimera's constructor sets: the Play install referrer, the active network's transport and the
 * first non-loopback IP address. Both referrer methods start an asynchronous InstallReferrerClient
 * connection and then spin on the calling thread until a listener callback writes a non-empty
 * value, so the caller is blocked until the referrer service answers. Failures come back as text
 * rather than exceptions, except for getCurrentIP's declared SocketException.
 */
package com.milavia.quimera.tools

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.milavia.quimera.SDKConfig
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

internal object Tools{
    /**
     * Shared by fetchReferrerUrl and its listener; each call resets it so the wait loop cannot
     * return an earlier call's value.
     */
    internal var referrerUrl = ""

    fun fetchReferrerUrl(): String{
        referrerUrl = ""

        val referrerClient = InstallReferrerClient.newBuilder(SDKConfig.context).build()
        referrerClient.startConnection(fetchReferrerUrlListener(referrerClient))

        while(referrerUrl.isNullOrEmpty()) {}
        return referrerUrl
    }

    /**
     * Sets referrerUrl to the install referrer, or to the response code when there is none to read.
     */
    private fun fetchReferrerUrlListener(referrerClient: InstallReferrerClient) = object : InstallReferrerStateListener {
        // Ends the connection here because fetchReferrerUrl never does. A non-OK code such as
        // SERVICE_UNAVAILABLE yields "unavailable (" plus that code's integer plus ")".
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            referrerUrl = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK)
                referrerClient.installReferrer.installReferrer
            else
                "unavailable ($responseCode)"
            referrerClient.endConnection()
        }

        override fun onInstallReferrerServiceDisconnected() {
            // Fills in a value only when setup produced none, so a late disconnect keeps a
            // referrer already read.
            if (referrerUrl.isEmpty()) referrerUrl = "unavailable (disconnected)"
        }
    }

    fun getConnectionType(): String{
        var result = ""
        val cm = SDKConfig.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        if (capabilities != null) {
            // Cellular is tested first, so a network with several transports takes the first
            // match; no active network or another transport returns the empty string.
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                    result = "MOBILE DATA"
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                    result = "WIFI"
                }
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                    result = "ETHERNET"
                }
            }
        }
        return result
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address, IPv4 or IPv6 alike; empty when only loopback exists.
     */
    @Throws(SocketException::class)
    fun getCurrentIP(): String{
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (networkInterface in interfaces) {
            val interfaceAddresses = Collections.list(networkInterface.inetAddresses)
            for (address in interfaceAddresses) {
                if (!address.isLoopbackAddress) {
                    return address.hostAddress
                }
            }
        }
        return ""
    }

    fun getGoogleAdsReferrer(): String{
        var gclid = ""
        Log.logGeneralMsg("Trying to retrieve GCLID")

        val context = SDKConfig.context
        val referrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            @SuppressLint("SwitchIntDef")
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val response: ReferrerDetails = referrerClient.installReferrer
                        // The result always starts with "?installReferrer=", so it is longer than
                        // one character and is kept by the length check below.
                        var extraparams = "?installReferrer=" + response.installReferrer
                        extraparams += "&referrerClickTimestampSeconds=" + response.referrerClickTimestampSeconds
                        extraparams += "&referrerClickTimestampServerSeconds=" + response.referrerClickTimestampServerSeconds
                        extraparams += "&installBeginTimestampSeconds=" + response.installBeginTimestampSeconds
                        extraparams += "&installBeginTimestampServerSeconds=" + response.installBeginTimestampServerSeconds
                        extraparams += "&installVersion=" + response.installVersion
                        Log.logGeneralMsg("GCLID OK -> $extraparams")
                        gclid = extraparams
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Log.logGeneralMsg("GCLID FEATURE_NOT_SUPPORTED")
                        // Status codes 1 to 3, and 4 on disconnect, are single characters: they
                        // end the wait loop and the length check below turns each into an empty
                        // result.
                        gclid = "1"
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Log.logGeneralMsg("GCLID SERVICE_UNAVAILABLE")
                        gclid = "2"
                    }
                    else -> {
                        Log.logGeneralMsg("GCLID -- SOMETHING WHEN WRONG")
                        gclid = "3"
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                // Set unconditionally, unlike the disconnect handler in fetchReferrerUrl.
                gclid = "4"
            }
        })

        // Spins on the calling thread until a callback has set gclid, then releases the connection.
        while(gclid.isEmpty()) {}
        referrerClient.endConnection()

        // Single-character values are status codes, not a referrer
        if(gclid.length == 1)
            gclid = ""

        return gclid
    }

}
