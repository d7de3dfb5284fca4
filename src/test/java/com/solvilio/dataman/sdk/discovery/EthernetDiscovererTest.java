package com.solvilio.dataman.sdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.os.Handler;
import android.os.HandlerThread;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.CogNamer;
import com.solvilio.dataman.sdk.cognamer.CogNamerDevice;
import com.solvilio.dataman.sdk.cognamer.CogNamerDeviceType;
import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CommandType;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The discoverer runs on an interface whose broadcast address is 127.0.0.1. A stand-in device bound to
 * 127.0.0.1:1069 takes the IDENTIFY, then answers from another port once it has let the port go.
 */
@RunWith(RobolectricTestRunner.class)
public class EthernetDiscovererTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private HandlerThread handlerThread;
    private NetworkInterface ifc;

    @Before
    public void setUp() throws Exception {
        handlerThread = new HandlerThread("discovery");
        handlerThread.start();
        // The interface has a single address whose broadcast is loopback, so the discoverer's
        // broadcast reaches sockets on this machine.
        InterfaceAddress address = mock(InterfaceAddress.class);
        when(address.getAddress()).thenReturn(InetAddress.getByName("10.0.0.5"));
        when(address.getBroadcast()).thenReturn(LOOPBACK);
        ifc = mock(NetworkInterface.class);
        when(ifc.getInterfaceAddresses()).thenReturn(Collections.singletonList(address));
    }

    @After
    public void tearDown() {
        handlerThread.quit();
    }

    @Test
    public void reportsHelloAndBootupTreatedAsHello() throws Exception {
        // The BOOTUP is sent before the HELLO, so with treatBootupAsHello set its device is
        // expected ahead of "reader".
        assertEquals(Arrays.asList("booted", "reader"),
                discover(true, bootup("booted", CogNamerDeviceType.DATAMAN_8000_SERIES)));
    }

    @Test
    public void ignoresBootupUnlessTreatedAsHello() throws Exception {
        // Without the flag the same BOOTUP yields no device, leaving only the HELLO's "reader".
        assertEquals(Arrays.asList("reader"), discover(false, bootup("booted", CogNamerDeviceType.DATAMAN_8000_SERIES)));
    }

    @Test
    public void leavesOutDevicesOfOtherTypes() throws Exception {
        // The I/O module's HELLO is sent like the other one, but only the DataMan of the expected
        // type should be reported.
        assertEquals(Arrays.asList("reader"), discover(true, hello("io-module", CogNamerDeviceType.IO_MODULE_CIO_MICRO)));
    }

    @Test
    public void takesALoggerBeforeDiscoveryStartsAndAfterItStops() {
        // This test has no assertions and is given no Handler. It passes as long as setting a
        // logger, and later null, around start and stop throws nothing.
        EthernetDiscoverer discoverer = new EthernetDiscoverer(ifc, null, device -> { });
        discoverer.setLogger(mock(Logger.class));
        discoverer.startDeviceDiscovery();
        discoverer.stopDeviceDiscovery();
        discoverer.setLogger(null);
    }

    /** Answers the discoverer's IDENTIFY with the given packet and then a HELLO of a DataMan named "reader". */
    private List<String> discover(boolean treatBootupAsHello, CogNamerPacket answer) throws Exception {
        // A blocking queue lets the test thread wait with a timeout for devices the listener adds.
        LinkedBlockingQueue<CogNamerDevice> found = new LinkedBlockingQueue<>();
        EthernetDiscoverer discoverer = new EthernetDiscoverer(ifc, new Handler(handlerThread.getLooper()), found::add);
        try {
            // setReuseAddress only has an effect if called before bind, which is why the socket is
            // created unbound.
            try (DatagramSocket device = new DatagramSocket(null)) {
                device.setReuseAddress(true);
                device.setSoTimeout(5000);
                device.bind(new InetSocketAddress(LOOPBACK, CogNamer.COGNAMER_PORT));
                // Discovery starts only after the socket is bound, so the IDENTIFY cannot go out
                // before something is listening.
                discoverer.startDeviceDiscovery(treatBootupAsHello);
                DatagramPacket identify = new DatagramPacket(new byte[512], 512);
                device.receive(identify);
                CogNamerPacket packet = CogNamerPacket.fromBytes(identify.getData(), identify.getLength());
                assertEquals(CommandType.IDENTIFY, packet.getCommand());
            }
            // The first socket is closed by this point. Answers go from an ephemeral loopback port
            // to the CogNamer port, the answer packet first and the "reader" HELLO second.
            try (DatagramSocket device = new DatagramSocket(0, LOOPBACK)) {
                for (CogNamerPacket p : new CogNamerPacket[] {answer, hello("reader", CogNamerDeviceType.DATAMAN_8100_ETHERNET)}) {
                    byte[] bytes = p.createPacketBuffer();
                    device.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, CogNamer.COGNAMER_PORT));
                }
            }
            List<String> names = new ArrayList<>();
            CogNamerDevice device;
            // Each poll waits up to 5 s. A timeout appends null and ends the loop, so a missing
            // "reader" shows up as a trailing null in the compared list. For example, an ignored
            // BOOTUP gives ["reader"].
            do {
                device = found.poll(5, TimeUnit.SECONDS);
                names.add(device == null ? null : device.getName());
            } while (device != null && !"reader".equals(device.getName()));
            return names;
        } finally {
            // Stopping in finally ends discovery even when a receive timed out or an assertion
            // failed.
            discoverer.stopDeviceDiscovery();
        }
    }

    private static HelloPacket hello(String name, int deviceType) throws Exception {
        // Serial number is "SN-" plus the name, and the second port is DISABLED_PORT; bootup
        // builds the same fields as a BootupPacket.
        return new HelloPacket(deviceType, "DM", "", "1.0", "SN-" + name, name, InetAddress.getByName("10.0.0.9"),
                new byte[6], new NetworkSettingsRecord.NetworkSettings(), 23, HelloPacket.DISABLED_PORT);
    }

    private static BootupPacket bootup(String name, int deviceType) throws Exception {
        return new BootupPacket(deviceType, "DM", "", "1.0", "SN-" + name, name, InetAddress.getByName("10.0.0.9"),
                new byte[6], new NetworkSettingsRecord.NetworkSettings(), 23, BootupPacket.DISABLED_PORT);
    }
}
