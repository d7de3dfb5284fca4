/*
 * Base packet for every command type: header fields plus an ordered list of records.
 * createPacketBuffer writes the magic "CGNM" and version 4, then flags, command and error at one
 * byte each, then a varint byte length of the records, then the records in list order. fromBytes
 * reads that layout back, picks a subclass by command and reads records until the input runs out.
 * It returns null on a wrong magic, a wrong version or any exception.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.CogNamerNode;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class CogNamerPacket extends CogNamerNode {

    protected int mFlags;
    protected int mCommand;
    protected int mError;
    /**
     * Set only by fromBytes from the declared records length, and it is not compared with the
     * records actually parsed.
     */
    protected int mLength;
    /**
     * Package-private so subclass constructors in this package can append records. getRecords
     * hands out this same list, so changes made through it change what createPacketBuffer writes.
     */
    ArrayList<CogNamerRecord> mRecordsInternal;

    CogNamerPacket() {
        mRecordsInternal = new ArrayList<CogNamerRecord>();
        mFlags = 0;
        mError = ErrorCode.SUCCESS;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public int getCommand() {
        return mCommand;
    }

    public int getError() {
        return mError;
    }

    public void setError( int error ) {
        mError = error;
    }

    public int getLength() {
        return mLength;
    }

    public ArrayList<CogNamerRecord> getRecords(){
        return mRecordsInternal;
    }

    /**
     * Create a byte array buffer representation of the packet
     * @return The serialized packet
     */
    public byte[] createPacketBuffer() {
        int offset = 0;
        byte[] res = new byte[512];
        byte recordsBuffer[];
        // Command and error are cut to one byte each. fromBytes reads them as varints, which match
        // a single byte for values 0 to 127.
        final byte[] header = new byte[] {'C', 'G', 'N', 'M', 0x04, (byte)mFlags, (byte)mCommand, (byte)mError };

        for( CogNamerRecord record : mRecordsInternal) {
            byte[] recordBuffer = record.createPacketBuffer();
            // Grows the 512-byte scratch buffer only when the next record would not fit; Math.max
            // keeps it from shrinking.
            res = Arrays.copyOf(res, Math.max(res.length, offset + recordBuffer.length));
            System.arraycopy(recordBuffer, 0, res, offset, recordBuffer.length);
            offset += recordBuffer.length;
        }
        recordsBuffer = new byte[offset];
        System.arraycopy(res, 0, recordsBuffer, 0, offset);

        // For 300 bytes of records the length is 0xAC 0x02, so the result is 8 + 2 + 300 = 310
        // bytes.
        byte[] recordsLength = makeVarInt(recordsBuffer.length);
        res = new byte[header.length + recordsLength.length + recordsBuffer.length ];
        System.arraycopy( header, 0, res, 0, header.length);
        System.arraycopy( recordsLength, 0, res, header.length, recordsLength.length);
        System.arraycopy( recordsBuffer, 0, res, header.length + recordsLength.length, recordsBuffer.length);

        return  res;
    }

    /**
     * Create a CogNamerPacket from a byte array
     * @param arr the byte array representing a CogNamerPacket.
     * @param size size the size of the byte array
     * @return the created @CogNamerPacket . null if the packet was malformed
     */
    public static CogNamerPacket fromBytes(byte[] arr, int size) {
        InputStream in = new ByteArrayInputStream(arr, 0, size);
        int flags;
        int command;
        CogNamerPacket ret;
        try {
            // The magic bytes are checked as one 32-bit value. Input shorter than four bytes reads
            // as 0 and is rejected too.
            if (readU32(in) != 0x4d4e4743L) return null;
            if (readU8(in) != 4) return null;

            flags = (int)readU8(in);
            command = (int)readVarInt(in);
            // Each known command gets its subclass through the no-argument constructor, which sets
            // mCommand. Unknown commands fall back to a generic packet that keeps the raw value.
            switch (command) {
                case CommandType.NOOP:
                    ret = new NoopPacket();
                    break;

                case CommandType.BOOTUP:
                    ret = new BootupPacket();
                    break;

                case CommandType.HELLO:
                    ret = new HelloPacket();
                    break;

                case CommandType.IDENTIFY:
                    ret = new IdentifyPacket();
                    break;

                case CommandType.IP_ASSIGN:
                    ret = new IpAssignPacket();
                    break;

                case CommandType.FACTORY_RESET:
                    ret = new FactoryResetPacket();
                    break;

                case CommandType.SET_ATTRIBUTE:
                    ret = new SetAttributePacket();
                    break;

                case CommandType.GET_ATTRIBUTE:
                    ret = new GetAttributePacket();
                    break;

                case CommandType.FLASH:
                    ret = new FlashPacket();
                    break;

                case CommandType.QUERY_CACHE:
                    ret = new QueryCachePacket();
                    break;

                case CommandType.RESET_PASSWORD:
                    ret = new ResetPasswordPacket();
                    break;

                case CommandType.RESTART:
                    ret = new RestartPacket();
                    break;

                default:  // By default create a generic packet
                    ret = new CogNamerPacket();
                    ret.mCommand = command;
                    break;
            }

            ret.mFlags = flags;
            ret.mError = (int)readVarInt(in);
            ret.mLength = (int)readVarInt(in);

            // Records are parsed until the stream is empty, and a null from fromStream is skipped
            // rather than ending the packet.
            while (in.available() > 0) {
                CogNamerRecord rec = CogNamerRecord.fromStream(in);
                if (rec != null) {
                    ret.mRecordsInternal.add(rec);
                }
            }

        } catch (Exception e) {
            // Any exception while parsing, including one from a record, makes the whole result
            // null.
            return  null;
        }
        return ret;
    }

}
