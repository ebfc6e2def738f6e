/*
 * Helpers that report whether the device's Wi-Fi hotspot is on and whether the active network uses
 * Wi-Fi, and that find the IPv4 address the device holds on Wi-Fi or on a hotspot interface. The
 * Wi-Fi address comes from WifiManager's connection info. The hotspot address comes from a scan of
 * every interface that is up: a name that looks like a hotspot wins at once, and otherwise the
 * first private address is used. No state is shared, and each call queries the system services
 * again.
 */
package org.dortanix.fileserver

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

fun Context.isHotspotEnabled(context: Context = this): Boolean {
    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val serverAddress = wifiManager.dhcpInfo.serverAddress
    // getWifiApState is looked up by reflection on the runtime class: where the method is absent
    // or refused, the hotspot counts as off.
    val res = try {
        val method = wifiManager::class.java.getMethod("getWifiApState")
        method.isAccessible = true
        method.invoke(wifiManager)
    } catch (e: Exception) { null }
    println(res)
    return res == 13 // 13 = "Wifi AP enabled"
}

/**
 * Returns false when there is no active network or its capabilities come back null, because the
 * elvis default applies.
 */
fun Context.isWifi(context: Context = this) : Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetwork
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

    return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
}

fun Context.getWifiIpAddress(context: Context = this): String? {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiInfo = wifiManager.connectionInfo
    val ip = wifiInfo.ipAddress

    // WifiManager packs the first octet into the lowest byte, so 0x0100A8C0 prints as 192.168.0.1.
    // Locale.ROOT keeps the digits ASCII, and a value of zero means no address, which gives null.
    return if (ip != 0){
        String.format(
            Locale.ROOT,
            "%d.%d.%d.%d",
            ip and 0xff,
            (ip shr 8) and 0xff,
            (ip shr 16) and 0xff,
            (ip shr 24) and 0xff
        )
    } else {
        null
    }
}


/**
 * Returns the first IPv4 address on an interface whose name looks like a hotspot. Otherwise it
 * returns the first private address seen elsewhere, or null when there is none or when listing the
 * interfaces throws.
 */
fun getHotspotIpAddress(): String? {
    try {
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        
        var fallbackIp: String? = null

        for (networkInterface in interfaces) {
            if (!networkInterface.isUp) continue
            
            val name = networkInterface.name.lowercase()
            
            val addresses = Collections.list(networkInterface.inetAddresses)
            for (address in addresses) {
                if (!address.isLoopbackAddress && address is Inet4Address) {
                    val ip = address.hostAddress ?: continue
                    if (ip.startsWith("0.")) continue
                    
                    // The match is by substring on the lowercased name, so any name containing
                    // "ap" qualifies, while wlan0 must match exactly.
                    if (name.contains("ap") || name.contains("swlan") || name.contains("softap") || name == "wlan0") {
                        return ip
                    }
                    

                    if (isPrivateIp(ip)) {
                        // Private addresses on these interfaces are never taken as the fallback.
                        if (name.contains("rmnet") || name.contains("dummy") || name.contains("ccmni")) {
                            continue
                        }

                        // Only the first qualifying address is kept, and later ones are ignored.
                        if (fallbackIp == null) fallbackIp = ip
                    }
                }
            }
        }
        return fallbackIp
    } catch (ignored: Exception) { }
    return null
}

private fun isPrivateIp(ip: String): Boolean {
    return ip.startsWith("192.168.") || ip.startsWith("10.") || ip.matches("172\\.(1[6-9]|2[0-9]|3[0-1])\\..*".toRegex())
}
