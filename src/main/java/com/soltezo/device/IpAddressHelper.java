/*
 * Scans network interfaces in the order they are enumerated and returns the first IPv4 address
 * that is not loopback, so IPv6 addresses are skipped. An exception while listing is printed and
 * ends the scan, and the caller then gets the same empty string as when nothing matches.
 */
package com.soltezo.device;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 本机IP地址
 */
public class IpAddressHelper {

    /**
     * @return 第一个非回环的IPv4地址，没有时为空串
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
