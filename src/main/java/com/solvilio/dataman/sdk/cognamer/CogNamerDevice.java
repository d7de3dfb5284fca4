package com.solvilio.dataman.sdk.cognamer;

import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.DescriptionRecord;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.FirmwareVersionRecord;
import com.solvilio.dataman.sdk.cognamer.records.HostNameRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.ModelNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.dataman.sdk.cognamer.records.RecordType;
import com.solvilio.dataman.sdk.cognamer.records.SerialNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.ServicesRecord;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Snapshot of one device built from the records of a HELLO or BOOTUP packet. Any record type the
 * packet lacks leaves its field at the Java default: 0, false or null.
 */
public class CogNamerDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mDeviceType;
    private String mName;
    private String mMacAddressFormatted;
    private byte[] mMacAddress;

    private int mPort;
    private InetAddress mIpAddress;
    private InetAddress mSubnetMask;
    private InetAddress mDefaultGateway;

    private InetAddress mDnsServer;
    private String mDomain;
    private boolean mLinkLocalIP;

    private String mSerialNumber;
    private boolean mDhcpEnabled;
    private String mModelNumber;
    private String mFirmwareVersion;
    private String mSystemDescription;

    /**
     * Only these two packet types are accepted; the general constructor stays private.
     */
    public CogNamerDevice(HelloPacket packet) {
        this((CogNamerPacket) packet);
    }

    public CogNamerDevice(BootupPacket packet) {
        this((CogNamerPacket) packet);
    }

    private CogNamerDevice(CogNamerPacket packet) {
        // Records are read in order, so a type that appears twice keeps the value of the last one.
        for (CogNamerRecord record : packet.getRecords()) {
            switch (record.getType()) {
                case RecordType.DEVICE_TYPE:
                    // Each cast relies on getType() matching the record's class. A mismatch throws
                    // ClassCastException out of the constructor.
                    DeviceTypeRecord deviceRecord = (DeviceTypeRecord) record;
                    mDeviceType = deviceRecord.getDeviceType();
                    break;

                case RecordType.HOST_NAME:
                    HostNameRecord hostNameRecord = (HostNameRecord) record;
                    mName = hostNameRecord.getHostName();
                    break;

                case RecordType.MAC_ADDRESS:
                    MacAddressRecord macAddressRecord = (MacAddressRecord) record;
                    mMacAddress = macAddressRecord.getMacAddress();
                    mMacAddressFormatted = macAddressRecord.getFormattedMacAddress();
                    break;

                case RecordType.IP_ADDRESS:
                    IpAddressRecord ipAddressRecord = (IpAddressRecord) record;
                    mIpAddress = ipAddressRecord.getAddress();
                    break;

                case RecordType.SERVICES:
                    try {
                        ServicesRecord servicesRecord = (ServicesRecord) record;
                        // The port comes only from the "telnet" entry. If that entry is absent,
                        // the null unboxing throws, the exception is swallowed, and the port stays
                        // 0.
                        mPort = servicesRecord.getServices().get("telnet").intValue();
                    } catch (Exception e) {
                    }
                    break;

                case RecordType.NETWORK_SETTINGS:
                    // All six network fields come from one record, so they are set together or not
                    // at all.
                    NetworkSettingsRecord networkSettingsRecord = (NetworkSettingsRecord) record;
                    mDomain = networkSettingsRecord.getNetworkSettings().getDomain();
                    mDefaultGateway = networkSettingsRecord.getNetworkSettings().getGateway();
                    mSubnetMask = networkSettingsRecord.getNetworkSettings().getSubnetMask();
                    mDhcpEnabled = networkSettingsRecord.getNetworkSettings().isDhcpBased();
                    mDnsServer = networkSettingsRecord.getNetworkSettings().getDnsServer();
                    mLinkLocalIP = networkSettingsRecord.getNetworkSettings().isLinkLocalIp();
                    break;

                case RecordType.MODEL_NUMBER:
                    ModelNumberRecord modelNumberRecord = (ModelNumberRecord) record;
                    mModelNumber = modelNumberRecord.getModelNumber();
                    break;

                case RecordType.SERIAL_NUMBER:
                    SerialNumberRecord serialNumberRecord = (SerialNumberRecord) record;
                    mSerialNumber = serialNumberRecord.getSerialNumber();
                    break;

                case RecordType.FIRMWARE_VERSION:
                    FirmwareVersionRecord firmwareVersionRecord = (FirmwareVersionRecord) record;
                    mFirmwareVersion = firmwareVersionRecord.getFirmwareVersion();
                    break;

                case RecordType.DESCRIPTION:
                    DescriptionRecord descriptionRecord = (DescriptionRecord) record;
                    mSystemDescription = descriptionRecord.getDescription();
                    break;

                // Unknown record types are skipped rather than failing the whole packet.
                default:
                    break;
            }
        }
    }

    /**
     * Gets device type.
     *
     * @return Device hardware type.
     */
    public int getDeviceType() {
        return mDeviceType;
    }

    /**
     * Gets device type.
     *
     * @return Device type in textual format.
     */
    public String getType() {
        // The Ethernet, Bluetooth and Wi-Fi variants share one name, and unlisted types give
        // "Unknown".
        return CogNamerDeviceType.toString(mDeviceType);
    }

    /**
     * Gets device name.
     *
     * @return Device Name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the IpAddress associated with this device.
     *
     * @return InetAddress that contains the device IP.
     */
    public InetAddress getIpAddress() {
        return mIpAddress;
    }

    /**
     * Gets the Port associated with this device.
     *
     * @return Device port used for a TCP connection.
     */
    public int getPort() {
        // 0 when the packet had no usable telnet service.
        return mPort;
    }

    /**
     * Gets subnet mask associated with this device.
     *
     * @return InetAddress that contains the subnet mask in use.
     */
    public InetAddress getSubnetMask() {
        return mSubnetMask;
    }

    /**
     * Gets default gateway associated with this device.
     *
     * @return InetAddress that contains the default gateway in use.
     */
    public InetAddress getDefaultGateway() {
        return mDefaultGateway;
    }

    /**
     * Gets MAC address associated with this device.
     *
     * @return MAC address in a user-readable format.
     */
    public String getMacAddressFormatted() {
        return mMacAddressFormatted;
    }

    /**
     * Gets MAC address associated with this device.
     *
     * @return MAC address in a byte array format.
     */
    public byte[] getMacAddress() {
        // Returns the array held by this object, so changes to it change this device.
        return mMacAddress;
    }

    /**
     * Gets device serial number.
     *
     * @return Serial number of the device.
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * Gets a value indicating whether DHCP is enabled for the device.
     *
     * @return {@code true} if DHCP is enabled; otherwise, {@code false}.
     */
    public boolean isDhcpEnabled() {
        return mDhcpEnabled;
    }

    /**
     * Gets device model number.
     *
     * @return Model number of the device.
     */
    public String getModelNumber() {
        return mModelNumber;
    }

    /**
     * Gets device firmware version.
     *
     * @return Firmware version currently loaded on the device.
     */
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    /**
     * Gets system description.
     *
     * @return System description.
     */
    public String getSystemDescription() {
        return mSystemDescription;
    }

    /**
     * Gets a value indicating whether link local IP is assigned.
     *
     * @return {@code true} if link local IP is assigned; otherwise, {@code false}.
     */
    public boolean isLinkLocalIP() {
        return mLinkLocalIP;
    }

    /**
     * Gets DNS domain name.
     *
     * @return DNS domain name.
     */
    public String getDomain() {
        return mDomain;
    }

    /**
     * Gets IP address of DNS server.
     *
     * @return InetAddress that contains the IP address of DNS server.
     */
    public InetAddress getDnsServer() {
        return mDnsServer;
    }

    @Override
    public String toString() {
        return "CogNamerDevice [mName=" + mName + ", mIpAddress=" + mIpAddress + "]";
    }

}
