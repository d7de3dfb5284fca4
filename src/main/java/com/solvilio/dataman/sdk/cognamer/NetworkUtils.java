/*
 * IPv4 helpers: the directed broadcast address of a subnet, an int-to-address conversion that
 * reverses byte order, and the in-place array reversal it relies on.
 */
package com.solvilio.dataman.sdk.cognamer;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public final class NetworkUtils {

    public static InetAddress getSubnetBroadcastAddress(InetAddress ip, InetAddress subnet) {
        byte broadcast[] = new byte[4];
        byte ipByte[] = ip.getAddress();
        byte subnetByte[] = subnet.getAddress();

        for (int i = 0; i < 4; i++) {
            broadcast[i] = (byte) (ipByte[i] | (~subnetByte[i]));
        }
        try {
            return InetAddress.getByAddress(broadcast);
        } catch (Exception ex) {
            return null;
        }
    }

    public static InetAddress intToInetAddress(int intIp) {
        byte ipByte[] = ByteBuffer.allocate(4).putInt(intIp).array();
        // putInt writes big-endian, so the reversal makes the int's low byte the first octet:
        // 0x0A01A8C0 becomes 192.168.1.10.
        swapByteArray(ipByte);
        try {
            return InetAddress.getByAddress(ipByte);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void swapByteArray(byte []array) {
        if(null == array) {
            return;
        }
        int i = 0, j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }
}
