/*
 * Checks UsbDiscoverer's filtering of what Robolectric's shadow UsbManager reports. Attached
 * devices come back keyed by device name, and only some vendor and product id pairs are kept. An
 * attached accessory is returned only when its manufacturer string matches.
 */
package com.solvilio.dataman.sdk.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class UsbDiscovererTest {

    @Test
    public void listsOnlyDataManDevices() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The four devices differ only in vendor and product id. The second and third each change
        // one value of the first device's pair, so only paths 002 and 005 are expected.
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x1447, 0x8060), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1447, 0x9999), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x046d, 0x8060), true);
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/005", 0x1447, 0x80A1), true);

        // Both sides become TreeSets so the comparison ignores the map's key order.
        assertEquals(new TreeSet<>(Arrays.asList("/dev/bus/usb/001/002", "/dev/bus/usb/001/005")),
                new TreeSet<>(UsbDiscoverer.getDataManDevices(context).keySet()));
    }

    @Test
    public void listsOnlySolvilioAccessories() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbAccessory dataMan = new UsbAccessory("Solvilio", "DM8600", "Reader", "1.0", "", "SN1");
        shadowOf(usbManager).setAttachedUsbAccessory(dataMan);
        assertArrayEquals(new UsbAccessory[] {dataMan}, UsbDiscoverer.getDataManAccessories(context));

        shadowOf(usbManager).setAttachedUsbAccessory(new UsbAccessory("Acme", "Dock", "Dock", "1.0", "", "SN2"));
        // When the accessory does not match, the result is an empty array rather than null.
        assertEquals(0, UsbDiscoverer.getDataManAccessories(context).length);
    }

    private static UsbDevice device(String name, int vendorId, int productId) {
        // Builds a UsbDevice with no configurations and fixed strings, so name, vendor id and
        // product id are the only things that vary.
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product", "1.0",
                new UsbConfiguration[0], "SN", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }
}
