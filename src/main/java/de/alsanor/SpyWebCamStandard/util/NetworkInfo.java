/*
 * Walks every network interface and its addresses in enumeration order and returns the first IPv4
 * address that isn't loopback. A failure while listing the interfaces is logged and yields the
 * empty string, the same result as having no such address.
 */
package de.alsanor.SpyWebCamStandard.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkInfo {

    /**
     * Returns this device's first non-loopback IPv4 address, or "" when it has none.
     */
    public static String getIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are passed over, so a device with only IPv6 gets the empty
                    // string.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            EventLog.logException("SpyWebCam", "Error reading network interfaces", e);
        }
        return "";
    }
}
