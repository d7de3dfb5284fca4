/*
 * RESTART command packet with the target MAC address followed by a credentials record.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.CredentialsRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;

public class RestartPacket extends CogNamerPacket {
    public RestartPacket() {
        mCommand = CommandType.RESTART;
    }

    public RestartPacket(byte[] mac, String username, String password) {
        this();
        mRecordsInternal.add(new MacAddressRecord( mac) );
        // A null or empty username becomes "admin" and a null password becomes empty, so the
        // credentials record always gets two non-null strings.
        if ((username == null) || (username.isEmpty())) {
            username = "admin";
        }
        if (password == null) {
            password = "";
        }

        mRecordsInternal.add(new CredentialsRecord(username, password));
    }
}
