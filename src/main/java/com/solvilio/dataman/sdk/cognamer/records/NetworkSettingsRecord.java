package com.solvilio.dataman.sdk.cognamer.records;

import com.solvilio.dataman.sdk.cognamer.NetworkUtils;

import java.net.InetAddress;
import java.util.LinkedList;

/**
 * The NetworkSettingsRecord class holds the complete network configuration data set.
 *
 * The address bytes are stored in the record data in reversed byte order; NetworkUtils.swapByteArray() is used to
 * convert between the record data and the InetAddress byte order.
 */
public class NetworkSettingsRecord extends CogNamerRecord {

    /**
     * Leaves the data unset. getNetworkSettings requires data to have been set first.
     */
    public NetworkSettingsRecord() {
        mType = RecordType.NETWORK_SETTINGS;
    }

    public NetworkSettingsRecord(NetworkSettings settings) {
        this();
        setNetworkSettings(settings);
    }

    /**
     * Holds all elements of an IP v4 network settings data set.
     */
    public static class NetworkSettings {

        /**
         * If true, the IP address will be acquired by the DHCP client, otherwise the address is set
         * by the various fields.
         */
        private boolean mIsDhcpBased = true;

        /**
         * IF set to true, the device will acquire an IP address from the link-local address pool
         * if DHCP failed.
         */
        private boolean mIsLinkLocalIp = false;

        /**
         * The subnet mask for the IP address.
         */
        private InetAddress mSubnetMask;

        /**
         * The IP address of the default gateway.
         */
        private InetAddress mGateway;

        /**
         * The IP address of the device's DNS server.
         */
        private InetAddress mDnsServer;

        /**
         * A domain name to be used for the network.
         */
        private String mDomain = "";

        public NetworkSettings() {
            // Default values used when network settings cannot be initialized
            try {
                mSubnetMask = InetAddress.getByName("255.255.0.0");
                mGateway = InetAddress.getByName("0.0.0.0");
                mDnsServer = InetAddress.getByName("0.0.0.0");
            } catch (Exception e) {
                // Should not happen IP addresses are numeric and well formed
            }
        }

        /**
         * Layout: flags byte, then subnet mask, gateway and DNS server as four reversed bytes
         * each, then a length byte and the ASCII domain. A record with domain "ab" is 1 + 12 + 1 +
         * 2 = 16 bytes.
         */
        static NetworkSettings fromBytes(byte[] data) {
            NetworkSettings settings = new NetworkSettings();
            LinkedList<Byte> buffer = new LinkedList<Byte>();
            for (int i = 0; i < data.length; i++) {
                buffer.add(data[i]);
            }
            // The data must hold at least the flags byte. Bit 0 is DHCP and bit 1 is link-local.
            byte flags = buffer.pollFirst();
            settings.mIsDhcpBased = (flags & 1) == 1;
            settings.mIsLinkLocalIp = (flags & 2) == 2;

            // The record may contain only the flags byte, so check whether more data follow
            if (buffer.size() > 0) {
                // If the data end early, fields parsed so far keep their new values and the rest
                // keep their defaults.
                try {
                    // The address bytes are stored in reverse order
                    byte[] subnetBytes = getBytes(buffer, 4);
                    NetworkUtils.swapByteArray(subnetBytes);
                    settings.mSubnetMask = InetAddress
                            .getByAddress(subnetBytes);

                    byte[] gatewayBytes = getBytes(buffer, 4);
                    NetworkUtils.swapByteArray(gatewayBytes);
                    settings.mGateway = InetAddress.getByAddress(gatewayBytes);

                    byte[] dnsBytes = getBytes(buffer, 4);
                    NetworkUtils.swapByteArray(dnsBytes);
                    settings.mDnsServer = InetAddress.getByAddress(dnsBytes);

                    settings.mDomain = getString(buffer);
                } catch (Exception e) {
                    // Should not happen unless data are garbled
                }
            }
            return settings;
        }

        byte[] getAsBytes() {
            LinkedList<Byte> buffer = new LinkedList<Byte>();
            byte flags = 0;
            if (mIsDhcpBased) {
                flags |= 1;
            }
            if (mIsLinkLocalIp) {
                flags |= 2;
            }
            // Always writes the full layout, even with DHCP on, so the output is at least 14
            // bytes.
            addByte(buffer, flags);
            addBytes(buffer, getAddressBytes(mSubnetMask));
            addBytes(buffer, getAddressBytes(mGateway));
            addBytes(buffer, getAddressBytes(mDnsServer));
            // The length takes one byte, so the domain must be at most 255 characters for
            // getString to read it back as unsigned.
            addByte(buffer, (byte) mDomain.length());
            try {
                addBytes(buffer, mDomain.getBytes("US-ASCII"));
            } catch (Exception e) {
                // Should not happen because US-ASCII is part of any SDK
            }
            return getBytes(buffer);
        }

        private byte[] getAddressBytes(InetAddress addr) {
            if (addr == null) {
                // Replace unset fields by a 0.0.0.0 address
                return new byte[] { 0, 0, 0, 0 };
            }
            // The address bytes are stored in reverse order
            byte[] addrBytes = addr.getAddress();
            return new byte[]{addrBytes[3], addrBytes[2], addrBytes[1], addrBytes[0]};
        }

        /**
         * Determines whether DHCP is enabled.
         * 
         * @return If true, the IP address will be acquired by the DHCP client, otherwise the address is set
         * by the various fields.
         */
        public boolean isDhcpBased() {
            return mIsDhcpBased;
        }

        /**
         * Determines whether link-local addressing is enabled
         * @return IF set to true, the device will acquire an IP address from the link-local address pool
         * if DHCP failed.
         */
        public boolean isLinkLocalIp() {
            return mIsLinkLocalIp;
        }

        /**
         * Gets the subnet mask
         * @return The subnet mask for the IP address.
         */
        public InetAddress getSubnetMask() {
            return mSubnetMask;
        }

        /**
         * Gets the IP address of the default gateway.
         * @return The IP address of the default gateway.
         */
        public InetAddress getGateway() {
            return mGateway;
        }

        /**
         * Gets the IP address of the device's DNS server.
         * @return The IP address of the device's DNS server.
         */
        public InetAddress getDnsServer() {
            return mDnsServer;
        }

        /**
         * Gets the domain name.
         * @return A domain name to be used for the network.
         */
        public String getDomain() {
            return mDomain;
        }

        /**
         * Sets whether DHCP is enabled.
         * @param dhcp If true, the IP address will be acquired by the DHCP client, otherwise the address is set
         * by the various fields.
         */
        public void setDhcpBased(boolean dhcp) {
            mIsDhcpBased = dhcp;
        }

        /**
         * Sets the link-local IP support.
         * @param linkLocal If set to true, the device will acquire an IP address from the link-local address pool
         * if DHCP failed.
         */
        public void setLinkLocalIp(boolean linkLocal) {
            mIsLinkLocalIp = linkLocal;
        }

        /**
         * Sets the subnet mask.
         * @param addr The subnet mask for the IP address.
         */
        public void setSubnetMask(InetAddress addr) {
            mSubnetMask = addr;
        }

        /**
         * Sets the Gateway.
         * @param addr The IP address of the default gateway.
         */
        public void setGateway(InetAddress addr) {
            mGateway = addr;
        }

        /**
         * Sets the DNS server.
         * @param addr The IP address of the device's DNS server.
         */
        public void setDnsServer(InetAddress addr) {
            mDnsServer = addr;
        }

        /**
         * Sets the domain name.
         * @param domain A domain name to be used for the network.
         */
        public void setDomain(String domain) {
            mDomain = domain;
        }
    }

    /**
     * Gets the network settings from the record.
     * @return A NetworkSettings instance containing the network settings.
     */
    public NetworkSettings getNetworkSettings() {
        // Parses a new instance on each call. Changes to it reach the record only through
        // setNetworkSettings.
        return NetworkSettings.fromBytes(mData);
    }

    /**
     * Sets the network settings in the record.
     * @param settings A NetworkSettings instance containing the network settings to be written to the CogNamer record.
     */
    public void setNetworkSettings(NetworkSettings settings) {
        // Replaces the whole payload with the serialized settings.
        mData = settings.getAsBytes();
    }
}
