/*
 * NOOP command packet that is either empty or holds just a target MAC address record; both
 * constructors are public.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;

public class NoopPacket extends CogNamerPacket {
    public NoopPacket() {
        mCommand = CommandType.NOOP;
    }

    public NoopPacket(byte[] mac) {
        this();
        mRecordsInternal.add(new MacAddressRecord( mac ));
    }
}
