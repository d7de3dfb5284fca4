/*
 * FLASH command packet that names its target device by a single MAC address record; the
 * package-private no-argument form serves the parser.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;

public class FlashPacket extends CogNamerPacket {

    FlashPacket() {
        mCommand = CommandType.FLASH;
    }

    public FlashPacket(byte[] mac) {
        this();
        mRecordsInternal.add(new MacAddressRecord( mac ) );
    }
}
