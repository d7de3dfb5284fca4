package com.solvilio.dataman.sdk.discovery;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@link UsbDiscoverer} class lists USB accessories and/or devices attached to the
 * device running the DataMan SDK for Android, which can be then used to establish USB
 * connection to the scanner.
 */
public class UsbDiscoverer {

        /** The USB Vendor Id associated with products manufactured by Solvilio. */
        private static final int SolvilioVendorId = 0x1447;

        /**
         * Compared exactly and case-sensitively against the accessory's reported manufacturer.
         */
        private static String ACCESSORY_MANUFACTURER = "Solvilio";

        /** The set of USB Product Ids containing all DataMan-specific values. */
        private static final EnumSet<UsbProductId> DataManProductIds = EnumSet.allOf(UsbProductId.class);

        /**
         * Lists USB devices that represent DataMan scanners connected to this Android device.
         *
         * @param ctx The parent context to be used by the discovery mechanism; typically this will be the application context.
         * @return All DataMan-compatible USB devices connected at the time of method call.
         */
        public static HashMap<String, UsbDevice> getDataManDevices(Context ctx) {
                // The returned map keeps the UsbManager's device-name keys unchanged.
                HashMap<String, UsbDevice> allUsbDevices = ((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).getDeviceList();
                HashMap<String, UsbDevice> dataManDeviceList = new HashMap<String, UsbDevice>();
                for (Map.Entry<String, UsbDevice> entry : allUsbDevices.entrySet()) {
                        // Both vendor and product must match. An unknown product id maps to null
                        // in fromValue, and EnumSet.contains(null) is false.
                        if (entry.getValue().getVendorId() == SolvilioVendorId
                                && DataManProductIds.contains(UsbProductId.fromValue(entry.getValue().getProductId()))) {
                                dataManDeviceList.put(entry.getKey(), entry.getValue());
                        }
                }

                // Empty, not null, when no DataMan device is attached.
                return dataManDeviceList;
        }

        /**
         * Lists USB accessories that represent DataMan scanners connected to this Android device.
         *
         * @param ctx The parent context to be used by the discovery mechanism; typically this will be the application context.
         * @return All DataMan-compatible USB accessories connected at the time of method call.
         */
        public static UsbAccessory[] getDataManAccessories(Context ctx) {
                UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
                // Null when no accessory is attached, hence the check below.
                UsbAccessory[] allUsbAccessories = usbManager.getAccessoryList();
                ArrayList<UsbAccessory> dataManAccList = new ArrayList<UsbAccessory>();
                if (allUsbAccessories != null) {
                        for (UsbAccessory acc : allUsbAccessories) {
                                // Called on the constant, so an accessory with a null manufacturer
                                // simply does not match.
                                if (ACCESSORY_MANUFACTURER.equals(acc.getManufacturer())) {
                                        dataManAccList.add(acc);
                                }
                        }
                }
                // Returns an empty array, never null.
                return dataManAccList.toArray(new UsbAccessory[dataManAccList.size()]);
        }
}
