package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;

public class FlashPacket extends CogNamerPacket {

    FlashPacket() {
        this(new byte[0]);
    }

    public FlashPacket(byte[] mac) {
        mCommand = CommandType.FLASH;
        mRecordsInternal.add(new MacAddressRecord( mac ) );
    }
}
