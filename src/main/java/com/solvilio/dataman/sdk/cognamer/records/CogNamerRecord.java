package com.solvilio.dataman.sdk.cognamer.records;

import com.solvilio.dataman.sdk.cognamer.CogNamerNode;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * Base class for all classes holding CogNamer record data. This class is also used for records which are undefined
 * in the current SDK version, but are received from a device. In those cases the record type in the base class is set
 * to the matching value as reported back from the device, and only the raw data are accessible.
 *
 * To parse a CogNamer record, use the fromStream() method and check the type member of the returned instance.
 * If the type is a defined record type, store the CogNamerRecord reference to an instance of the matching subclass
 * to get access to specific data from the CogNamer record.
 *
 * Undefined record types can not be created in the SDK other than by using fromStream().
 */
public class CogNamerRecord extends CogNamerNode {

    /**
     * The type of the CogNamer record.
     */
    protected int mType;

    /**
     * A byte array holding raw data of the CogNamer record.
     */
    protected byte[] mData;

    /**
     * Creates a new instance of the CogNamerRecord class.
     */
    protected CogNamerRecord() {
        // Making the constructor protected to prevent direct instantiations
    }

    /**
     * Parses a record from CogNamer data.
     * @param stream The input stream to read the CogNamer data from.
     * @return A CogNamerRecord instance, its type depending on the data read from the stream.
     */
    public static CogNamerRecord fromStream(InputStream stream) {

        // Read type and length
        int type;
        // The type is narrowed to int, while the length stays long so it can be compared with the
        // byte count actually available.
        long rawLength;
        try {
            type = (int)readVarInt(stream);
            rawLength = readVarInt(stream);
        } catch (Exception e) {
            // An I/O exception occurred when reading data
            return null;
        }

        // Read data
        byte[] data;
        try {
            // The buffer is capped at the bytes available, so a large declared length never
            // allocates more than the stream holds. The check below then rejects the record as
            // truncated.
            data = new byte[(int)Math.min(rawLength, stream.available())];
            stream.read(data, 0, data.length);
            // A record whose declared length exceeds the remaining data yields null, not a record
            // with partial data.
            if (data.length < rawLength) {
                // The record is longer than the data left
                return null;
            }
        } catch (Exception e) {
            // An I/O exception occurred when reading data
            return null;
        }

        // Create the matching CogNamerRecord instance
        CogNamerRecord ret;
        // Each defined type maps to its subclass, whose constructor sets mType. A new RecordType
        // value needs a case here, or it is parsed as a generic record.
        switch(type) {
            case RecordType.NONE:
                ret = new NoneRecord();
                break;
            case RecordType.KNOWN_SYSTEMS:
                ret = new KnownSystemsRecord();
                break;
            case RecordType.CREDENTIALS:
                ret = new CredentialsRecord();
                break;
            case RecordType.DEVICE_TYPE:
                ret = new DeviceTypeRecord();
                break;
            case RecordType.MAC_ADDRESS:
                ret = new MacAddressRecord();
                break;
            case RecordType.HOST_NAME:
                ret = new HostNameRecord();
                break;
            case RecordType.IP_ADDRESS:
                ret = new IpAddressRecord();
                break;
            case RecordType.NETWORK_SETTINGS:
                ret = new NetworkSettingsRecord();
                break;
            case RecordType.MODEL_NUMBER:
                ret = new ModelNumberRecord();
                break;
            case RecordType.SERIAL_NUMBER:
                ret = new SerialNumberRecord();
                break;
            case RecordType.FIRMWARE_VERSION:
                ret = new FirmwareVersionRecord();
                break;
            case RecordType.DESCRIPTION:
                ret = new DescriptionRecord();
                break;
            case RecordType.GROUP_NAME:
                ret = new GroupNameRecord();
                break;
            case RecordType.ORDERING_NUMBER:
                ret = new OrderingNumberRecord();
                break;
            case RecordType.SERVICES:
                ret = new ServicesRecord();
                break;
            case RecordType.LANGUAGE_ID:
                ret = new LanguageIDRecord();
                break;
            case RecordType.COMMENTS:
                ret = new CommentsRecord();
                break;
            default:
                // Unknown types keep the number read from the stream, so createPacketBuffer writes
                // them back with the same type.
                ret = new CogNamerRecord();
                ret.mType = type;
                break;
        }
        // setData runs after construction, so overrides such as CredentialsRecord decode the
        // payload here.
        ret.setData(data);
        return ret;
    }

    /**
     * Gets the type of the CogNamer record.
     * @return The type of the CogNamer record. One of the values from the RecordType class.
     */
    public int getType() {
        return mType;
    }

    /**
     * Gets the record data.
     * @return A byte array containing the data from the CogNamer record.
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * Sets the record data.
     * @param data A byte array containing the data to be stored into the CogNamer record.
     */
    public void setData(byte[] data) {
        mData = data;
    }

    /**
     * Gets the length of the packet data buffer, as returned by createPacketBuffer(). The length does not include the
     * bytes needed to store record type and record size, but only the length of the payload data.
     * @return An integer containing the number of bytes stored in the packet data buffer without the record type and
     * length.
     */
    public int getLength() {
        // A record without data reports a payload length of zero.
        return mData != null ? mData.length : 0;
    }

    /**
     * Creates a buffer containing the CogNamer record packet data.
     * @return A byte array containing the packet data, including type and length.
     */
    public byte[] createPacketBuffer() {
        // Layout: type as varint, payload length as varint, then the payload bytes.
        byte[] bType = makeVarInt(mType);
        byte[] bLength = makeVarInt(getLength());
        byte[] packetData = new byte[bType.length + bLength.length + mData.length];
        System.arraycopy(bType, 0, packetData, 0, bType.length);
        System.arraycopy(bLength, 0, packetData, bType.length, bLength.length);
        System.arraycopy(mData, 0, packetData, bType.length + bLength.length, mData.length);
        return packetData;
    }

    /**
     * Gets a bytes arrays with some bytes read from a list buffer.
     * @param data The list buffer to take the bytes from.
     * @param length number of bytes read
     * @return A byte array containing the bytes read from the data buffer.
     */
    protected static byte[] getBytes(LinkedList<Byte> data, int length){
        // Consumes length bytes from the front of the list, so the list must hold at least that
        // many.
        byte[] bytes = new byte[length];
        for(int i = 0; i < length; i++){
            bytes[i] = data.pollFirst();
        }
        return bytes;
    }

    /**
     * Read a length prefixed string from data
     * @param data The list buffer to take the length byte and the string bytes from.
     * @return A string read from the data buffer.
     */
    protected static String getString(LinkedList<Byte> data) {
        // The length is one byte read as unsigned, so strings of 0 to 255 bytes. The call consumes
        // 1 + length bytes: a length byte of 3 followed by three bytes yields a three character
        // string.
        int length = data.pollFirst() & 0xFF;
        byte[] bytes = getBytes(data,length);
        try{
            return new String(bytes, "US-ASCII");
        } catch(Exception e){
            return "";
        }
    }

    /**
     * Add data to buffer
     * @param data The list buffer to append to.
     * @param value The byte to append.
     */
    protected static void addByte(LinkedList<Byte> data, byte value){
        data.add(value);
    }

    /**
     * Add byte array to buffer
     * @param data The list buffer to append to.
     * @param value The bytes to append.
     */
    protected static void addBytes(LinkedList<Byte> data, byte[] value){
        for (byte b : value) {
            data.add(b);
        }
    }

    /**
     * Get byte array from a list buffer, leaving the list unchanged.
     * @param data The list buffer to copy the bytes from.
     * @return A byte array containing the bytes read from the list.
     */
    protected static byte[] getBytes(LinkedList<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for(int i=0;i<data.size();i++){
            bytes[i] = data.get(i);
        }
        return bytes;
    }
}
