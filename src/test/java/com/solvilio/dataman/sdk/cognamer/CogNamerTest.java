package com.solvilio.dataman.sdk.cognamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CommandType;
import com.solvilio.dataman.sdk.cognamer.records.CogNamerRecord;
import com.solvilio.dataman.sdk.cognamer.records.CredentialsRecord;
import com.solvilio.dataman.sdk.cognamer.records.HostNameRecord;
import com.solvilio.dataman.sdk.cognamer.records.IpAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.MacAddressRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** FLASH, IPASSIGN and RESTART packets sent to 127.0.0.1 come back to the CogNamer's own socket. */
@RunWith(RobolectricTestRunner.class)
public class CogNamerTest {
    private static final byte[] MAC = {0x00, (byte) 0xd0, 0x24, 0x0a, 0x0b, 0x0c};

    /**
     * The listener adds to this queue as packets arrive, while the test thread polls it. A
     * LinkedBlockingQueue allows both to happen at once.
     */
    private final LinkedBlockingQueue<CogNamerPacket> received = new LinkedBlockingQueue<>();
    private CogNamer cogNamer;

    @Before
    public void setUp() throws Exception {
        cogNamer = new CogNamer((packet, source) -> received.add(packet));
        // Setting the broadcast address to loopback sends each packet back to this CogNamer
        // instead of out to the network.
        cogNamer.setBroadcastAddress("127.0.0.1");
    }

    @After
    public void tearDown() {
        cogNamer.close();
    }

    @Test
    public void flashArrives() throws Exception {
        cogNamer.sendFlash(MAC);

        CogNamerPacket packet = next(CommandType.FLASH);
        // A FLASH packet is expected to hold exactly one record, the MAC address.
        assertEquals(1, packet.getRecords().size());
        assertArrayEquals(MAC, record(packet, MacAddressRecord.class).getMacAddress());
    }

    @Test
    public void ipAssignArrivesWithAddressSettingsHostNameAndCredentials() throws Exception {
        NetworkSettingsRecord.NetworkSettings settings = new NetworkSettingsRecord.NetworkSettings();
        settings.setDhcpBased(false);
        settings.setSubnetMask(InetAddress.getByName("255.255.255.0"));
        settings.setGateway(InetAddress.getByName("192.168.5.1"));
        settings.setDomain("plant.local");

        // The host name is the last argument, after the user name and password, even though the
        // checks below read it before the credentials.
        cogNamer.sendIpAssign(MAC, InetAddress.getByName("192.168.5.20"), settings, "operator", "s3cret", "reader-7");

        CogNamerPacket packet = next(CommandType.IP_ASSIGN);
        assertArrayEquals(MAC, record(packet, MacAddressRecord.class).getMacAddress());
        assertEquals(InetAddress.getByName("192.168.5.20"), record(packet, IpAddressRecord.class).getAddress());
        NetworkSettingsRecord.NetworkSettings sent = record(packet, NetworkSettingsRecord.class).getNetworkSettings();
        assertFalse(sent.isDhcpBased());
        assertEquals(InetAddress.getByName("255.255.255.0"), sent.getSubnetMask());
        assertEquals(InetAddress.getByName("192.168.5.1"), sent.getGateway());
        assertEquals("plant.local", sent.getDomain());
        assertEquals("reader-7", record(packet, HostNameRecord.class).getHostName());
        assertEquals("operator", record(packet, CredentialsRecord.class).getUserName());
        assertEquals("s3cret", record(packet, CredentialsRecord.class).getPassword());
    }

    @Test
    public void restartArrivesWithCredentials() throws Exception {
        cogNamer.sendReboot(MAC, "operator", "s3cret");

        CogNamerPacket packet = next(CommandType.RESTART);
        assertArrayEquals(MAC, record(packet, MacAddressRecord.class).getMacAddress());
        assertEquals("operator", record(packet, CredentialsRecord.class).getUserName());
        assertEquals("s3cret", record(packet, CredentialsRecord.class).getPassword());
    }

    private CogNamerPacket next(int command) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        CogNamerPacket packet;
        do {
            // All polls share one 5-second deadline. Math.max keeps the timeout from going
            // negative, so once the time is up a poll returns null at once.
            packet = received.poll(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (packet != null && packet.getCommand() != command);
        assertNotNull("no packet " + command + " arrived", packet);
        return packet;
    }

    /** The last record of a type. */
    private static <T extends CogNamerRecord> T record(CogNamerPacket packet, Class<T> type) {
        T found = null;
        for (CogNamerRecord record : packet.getRecords()) {
            if (type.isInstance(record)) {
                // The search does not stop at the first match. Each later record of the type
                // replaces the earlier one, so a packet with duplicates yields the last.
                found = type.cast(record);
            }
        }
        assertNotNull("no " + type.getSimpleName() + " in the packet", found);
        return found;
    }
}
