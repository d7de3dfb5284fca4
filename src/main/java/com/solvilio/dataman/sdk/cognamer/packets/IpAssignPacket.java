/*
 * IP_ASSIGN command packet that addresses a device by MAC and carries the new IP address, network
 * settings, hostname and a credentials record.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.records.CredentialsRecord;
import com.solvilio.dataman.sdk.cognamer.records.HostNameRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;

import java.net.InetAddress;

public class IpAssignPacket extends CogNamerPacket {

    IpAssignPacket() {
        mCommand = CommandType.IP_ASSIGN;
    }

    public IpAssignPacket(byte[] mac,
                         InetAddress ip,
                         NetworkSettingsRecord.NetworkSettings settings,
                         String hostname,
                         String username,
                         String password) {
        this();

        // Records go on the wire in this order: MAC, IP, settings, hostname, credentials.
        mRecordsInternal.add(new MacAddressRecord(mac));
        mRecordsInternal.add(new IpAddressRecord(ip));
        mRecordsInternal.add(new NetworkSettingsRecord(settings));
        mRecordsInternal.add(new HostNameRecord(hostname));
        if ((username == null) || (username.isEmpty())) {
            username = "admin";  // Default back to the default admin username
        }
        // A null password becomes the empty string, so CredentialsRecord never receives null for
        // either field.
        if (password == null) {
            password = "";
        }
        mRecordsInternal.add(new CredentialsRecord(username, password));

    }
}
