/*
 * Round-trips CogNamer packets and records through their byte form. Each test builds a packet or
 * record, serialises it with createPacketBuffer, and parses it back with CogNamerPacket.fromBytes
 * or CogNamerRecord.fromStream. It then compares what comes back. Other tests use hand-built bytes
 * for a record that is too long, and check the byte order NetworkUtils uses to turn an int into an
 * address.
 */
package com.solvilio.dataman.sdk.cognamer.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvilio.dataman.sdk.cognamer.CogNamerDevice;
import com.solvilio.dataman.sdk.cognamer.CogNamerDeviceType;
import com.solvilio.dataman.sdk.cognamer.NetworkUtils;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.CredentialsRecord;
import com.solvilio.dataman.sdk.cognamer.records.DescriptionRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.Arrays;

public class CogNamerPacketTest {

    @Test
    public void helloPacketReadsBackAsTheSameDevice() throws Exception {
        NetworkSettingsRecord.NetworkSettings settings = new NetworkSettingsRecord.NetworkSettings();
        settings.setDhcpBased(false);
        settings.setLinkLocalIp(true);
        settings.setSubnetMask(InetAddress.getByName("255.255.255.0"));
        settings.setGateway(InetAddress.getByName("10.1.2.254"));
        settings.setDnsServer(InetAddress.getByName("10.1.2.53"));
        settings.setDomain("plant.local");
        HelloPacket hello = new HelloPacket(CogNamerDeviceType.DATAMAN_8100_ETHERNET, "DM8100", "Handheld reader",
                "5.7.1", "1A2B3C", "reader-1", InetAddress.getByName("10.1.2.3"),
                new byte[] {0x00, (byte) 0xd0, 0x24, 0x01, 0x02, (byte) 0xfe}, settings, 23, 80);
        hello.setComment("line 4");

        byte[] bytes = hello.createPacketBuffer();
        // fromBytes takes the valid length apart from the array, so here the whole buffer is
        // passed.
        CogNamerPacket parsed = CogNamerPacket.fromBytes(bytes, bytes.length);

        assertTrue(parsed instanceof HelloPacket);
        assertEquals(hello.getRecords().size(), parsed.getRecords().size());
        // The expected text is describe's fields in order, separated by spaces. The MAC appears
        // twice, as hex and via Arrays.toString, where 0xd0 and 0xfe print as -48 and -2 because
        // Java bytes are signed. Addresses built from literals have no host name, so they print
        // with a leading slash, as in /10.1.2.3.
        assertEquals("1282 reader-1 /10.1.2.3 23 /255.255.255.0 /10.1.2.254 /10.1.2.53 plant.local false true "
                        + "00:d0:24:01:02:fe [0, -48, 36, 1, 2, -2] 1A2B3C DM8100 5.7.1 Handheld reader",
                describe(new CogNamerDevice((HelloPacket) parsed)));
    }

    @Test
    public void credentialsRecordReadsBackUserNameAndPassword() {
        // The é and € put characters outside ASCII into both fields, so the round trip covers more
        // than plain ASCII text.
        byte[] bytes = new CredentialsRecord("op\u00e9rateur", "s3cr-t_X!\u20ac").createPacketBuffer();

        CredentialsRecord parsed = (CredentialsRecord) CogNamerRecord.fromStream(new ByteArrayInputStream(bytes));

        assertEquals("op\u00e9rateur", parsed.getUserName());
        assertEquals("s3cr-t_X!\u20ac", parsed.getPassword());
    }

    /**
     * 0x0001007f splits lowest byte first into 0x7f, 0x00, 0x01, 0x00, giving 127.0.1.0. The
     * highest byte is zero, yet it must still come out as the fourth octet.
     */
    @Test
    public void intAddressWithZeroLastByteConverts() throws Exception {
        // The first byte of the address is the lowest byte of the int, as Android's WifiInfo gives it
        assertEquals(InetAddress.getByName("127.0.1.0"), NetworkUtils.intToInetAddress(0x0001007f));
    }

    @Test
    public void recordLongerThanThePacketIsDropped() {
        // The packet is laid out by hand and its one record does not fit the bytes given.
        // fromBytes is expected to return a packet with an empty record list rather than throw.
        byte[] bytes = {'C', 'G', 'N', 'M', 4, 0, CommandType.HELLO, 0, 8,
                40, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 7, 'a', 'b', 'c'};

        assertTrue(CogNamerPacket.fromBytes(bytes, bytes.length).getRecords().isEmpty());
    }

    @Test
    public void packetOfMoreThan512BytesReadsBack() {
        // 600 characters alone exceed 512 bytes, so the test fails if writing or parsing stops at
        // that size.
        String description = "d".repeat(600);
        NoopPacket packet = new NoopPacket();
        packet.getRecords().add(new DescriptionRecord(description));

        byte[] bytes = packet.createPacketBuffer();
        CogNamerPacket parsed = CogNamerPacket.fromBytes(bytes, bytes.length);

        assertEquals(description, ((DescriptionRecord) parsed.getRecords().get(0)).getDescription());
    }

    /**
     * Joins the device's getters with single spaces so one assertEquals compares every field at
     * once.
     */
    private static String describe(CogNamerDevice d) {
        return d.getDeviceType() + " " + d.getName() + " " + d.getIpAddress() + " " + d.getPort() + " "
                + d.getSubnetMask() + " " + d.getDefaultGateway() + " " + d.getDnsServer() + " " + d.getDomain() + " "
                + d.isDhcpEnabled() + " " + d.isLinkLocalIP() + " " + d.getMacAddressFormatted() + " "
                + Arrays.toString(d.getMacAddress()) + " " + d.getSerialNumber() + " " + d.getModelNumber() + " "
                + d.getFirmwareVersion() + " " + d.getSystemDescription();
    }
}
