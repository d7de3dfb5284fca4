package com.solvilio.dataman.sdk.cognamer.records;

import com.solvilio.dataman.sdk.cognamer.NetworkUtils;

import java.net.InetAddress;

/**
 * The IPAddressRecord stores the IP address currently set on the device.
 *
 * The address bytes are stored in the record data in reversed byte order; NetworkUtils.swapByteArray() is used to
 * convert between the record data and the InetAddress byte order.
 */
public class IpAddressRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the IpAddressRecord class.
     */
    public IpAddressRecord() {
        mType = RecordType.IP_ADDRESS;
    }

    /**
     * Creates a new IPAddressRecord instance with an IP address.
     * @param address The IP address to be stored.
     */
    public IpAddressRecord(InetAddress address) {
        this();
        setAddress(address);
    }

    /**
     * Retrieves the stored IP address.
     * @return An InetAddress object identifying the IP address.
     * In case the address could not be restored, null is returned to indicate the address is not set.
     */
    public InetAddress getAddress() {
        try {
            // Swaps a copy, so the stored data keep their reversed order. Data whose length is not
            // 4 or 16 bytes makes getByAddress throw, which returns null.
            byte[] bytes = mData.clone();
            NetworkUtils.swapByteArray(bytes);
            return InetAddress.getByAddress(bytes);
        } catch (Exception e) {
            // Can only happen if address data was not set or is invalid
            return null;
        }
    }

    /**
     * Sets the value to be stored into the record.
     * @param address An Inet4Address instance containing the address to be stored.
     */
    public void setAddress(InetAddress address) {
        byte[] addr = address.getAddress();
        NetworkUtils.swapByteArray(addr);
        mData = addr;
    }
}
