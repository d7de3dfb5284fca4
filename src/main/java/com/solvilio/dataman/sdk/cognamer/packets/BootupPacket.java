/*
 * BOOTUP command packet. The no-argument constructor only sets the command, and
 * CogNamerPacket.fromBytes uses it before filling in records from received bytes. The full
 * constructor builds a device description for sending, with one record per field and then a
 * services record listing the ports the device offers.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

import com.solvilio.dataman.sdk.cognamer.CogNamer;
import com.solvilio.dataman.sdk.cognamer.records.CommentsRecord;
import com.solvilio.dataman.sdk.cognamer.records.DescriptionRecord;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.FirmwareVersionRecord;
import com.solvilio.dataman.sdk.cognamer.records.HostNameRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.ModelNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;
import com.solvilio.dataman.sdk.cognamer.records.SerialNumberRecord;
import com.solvilio.dataman.sdk.cognamer.records.ServicesRecord;

import java.net.InetAddress;
import java.util.HashMap;

public class BootupPacket extends CogNamerPacket {
    /**
     * Pass this as either port argument to leave that service out of the services record.
     */
    public static final long DISABLED_PORT =  -1L;

    public BootupPacket() { mCommand = CommandType.BOOTUP; }

    public BootupPacket(int deviceType,
                        String modelNumber,
                        String description,
                        String firmwareVersion,
                        String serialNumber,
                        String hostname,
                        InetAddress ip,
                        byte[] mac,
                        NetworkSettingsRecord.NetworkSettings netSettings,
                        long telnetPortNo,
                        long httpPortNo)
    {
        this();

        // Records are serialized in list order, so this order is the order on the wire.
        mRecordsInternal.add(new DeviceTypeRecord( deviceType ));
        mRecordsInternal.add(new ModelNumberRecord( modelNumber ));
        mRecordsInternal.add(new DescriptionRecord( description ));
        mRecordsInternal.add(new FirmwareVersionRecord( firmwareVersion ));
        mRecordsInternal.add(new SerialNumberRecord( serialNumber ));
        mRecordsInternal.add(new HostNameRecord( hostname ));
        mRecordsInternal.add(new IpAddressRecord( ip ));
        mRecordsInternal.add(new MacAddressRecord( mac ));
        mRecordsInternal.add(new NetworkSettingsRecord( netSettings ));
        // The CogNamer UDP entry is always present; telnet and http are added only when their
        // ports are not DISABLED_PORT.
        HashMap<String, Long> services = new HashMap<String, Long>();
        services.put("cognamer-udp", (long) CogNamer.COGNAMER_PORT);
        if (telnetPortNo != DISABLED_PORT) {
            services.put("telnet", telnetPortNo );
        }
        if (httpPortNo != DISABLED_PORT) {
            services.put("http", httpPortNo );
        }

        mRecordsInternal.add(new ServicesRecord(services));
    }


    /**
     * Add a comments record to the packet
     * @param comment The comment to set
     */
    public void setComment( String comment ) {
        // Each call appends a further record after the services record, so calling twice gives two
        // comments records rather than replacing the first.
        mRecordsInternal.add(new CommentsRecord( comment ));
    }
}
