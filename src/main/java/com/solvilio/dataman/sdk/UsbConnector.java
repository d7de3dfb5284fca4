/*
 * Carries the connector's byte stream over a USB CDC device. connectImpl locates the communication
 * interface and the data interface's input and output endpoints, opens the device, claims the data
 * interface, clears a halted endpoint in either direction and raises DTR. SystemConnectorBase then
 * authenticates over writeImpl and readImpl, which use bulk transfers. disconnectImpl drops DTR,
 * releases the interface and closes the connection.
 */
package com.solvilio.dataman.sdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

class UsbConnector extends SystemConnectorBase {
    /**
     * These match the values UsbEndpoint.getDirection returns for IN and OUT, and are ORed with an
     * endpoint number to address that endpoint in standard requests.
     */
    private static final int INPUT_ENDPOINT_DIRECTION_MASK = 0x80;
    private static final int OUTPUT_ENDPOINT_DIRECTION_MASK = 0x00;

    /**
     * Recipient bits of the request type: interface or endpoint.
     */
    private static final int REQUEST_TYPE_INTERFACE = 1;
    private static final int REQUEST_TYPE_ENDPOINT = 2;

    /**
     * GET_STATUS and CLEAR_FEATURE are standard USB requests; 0x22 is the CDC request that sets
     * the DTR and RTS lines.
     */
    private static final int REQUEST_GET_STATUS = 0x00;
    private static final int REQUEST_SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_CLEAR_FEATURE = 1;

    private UsbManager mUsbManager;
    private UsbDeviceConnection mConnection;
    private UsbDevice mDevice;
    private UsbInterface mInterface;
    private UsbEndpoint mInputEndpoint;
    private UsbEndpoint mOutputEndpoint;
    /**
     * Position of the communication-class interface in the device's interface list, set by
     * findEndpoints and sent as the index of the control-line request.
     */
    private int mCommClassInterfaceIndex;

    UsbConnector(Context context, UsbDevice device) {
        mDevice = device;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    protected int connectImpl(int timeout) throws Exception {
        if (!findEndpoints()) {
            // State is set to Disconnected here and again by the base connect's catch block, whose
            // disconnectImpl call does nothing while mConnection is still null.
            mConnectionState = ConnectionState.Disconnected;
            log("UsbConnector.connect", "Endpoints not found.");
            throw new IOException("Endpoints not found.");
        }
        mConnection = mUsbManager.openDevice(mDevice);
        if (mConnection == null) {
            mConnectionState = ConnectionState.Disconnected;
            throw new SecurityException("Permission denied for the device.");
        }
        // Passing true lets the kernel driver be detached if it holds the interface.
        if (!mConnection.claimInterface(mInterface, true)) {
            mConnectionState = ConnectionState.Disconnected;
            log("UsbConnector.connect", "Interface could not be claimed.");
            throw new IOException("Interface could not be claimed.");
        }
        // Timing starts after the claim, so each calculatedTimeout is the caller's timeout minus
        // time spent in control transfers: 3000 ms with 40 ms used gives 2960 ms. A timeout of 0
        // stays 0, which controlTransfer treats as no limit.
        Date startTime = new Date();
        int transferResult = 0;
        byte[] data = new byte[2]; // Result data

        // Adjust the timeout for the remaining amount
        int calculatedTimeout = timeout == 0 ? 0 : (int) (timeout - (new Date().getTime() - startTime.getTime()));
        // If our endpoint is in a busy status - release it.
        if (mConnection.controlTransfer(REQUEST_TYPE_ENDPOINT | UsbConstants.USB_DIR_IN, REQUEST_GET_STATUS, 0, mOutputEndpoint.getEndpointNumber() | OUTPUT_ENDPOINT_DIRECTION_MASK, data, data.length, calculatedTimeout) >= 0)
            if ((data[0] & 0x01) == 0x01) {
                // Adjust the timeout for the remaining amount
                calculatedTimeout = timeout == 0 ? 0 : (int) (timeout - (new Date().getTime() - startTime.getTime()));
                // Clear feature = release the endpoint.
                transferResult = mConnection.controlTransfer(REQUEST_TYPE_ENDPOINT, REQUEST_CLEAR_FEATURE, 0, mOutputEndpoint.getEndpointNumber() | OUTPUT_ENDPOINT_DIRECTION_MASK, null, 0, calculatedTimeout);
                // Reached only when GET_STATUS succeeded and bit 0 (halt) of the output endpoint's
                // first status byte was set; the CLEAR_FEATURE above uses feature 0 to clear the
                // halt, and its failure aborts the connect.
                if (transferResult < 0) {
                    mConnectionState = ConnectionState.Disconnected;
                    log("UsbConnector.connect", "Output endpoint settings could not be executed.");
                    throw new IOException("Output endpoint settings could not be executed.");
                }
            }

        // Adjust the timeout for the remaining amount
        calculatedTimeout = timeout == 0 ? 0 : (int) (timeout - (new Date().getTime() - startTime.getTime()));
        // If our endpoint is in a busy status - release it.
        if (mConnection.controlTransfer(REQUEST_TYPE_ENDPOINT | UsbConstants.USB_DIR_IN, REQUEST_GET_STATUS, 0, mInputEndpoint.getEndpointNumber() | INPUT_ENDPOINT_DIRECTION_MASK, data, data.length, calculatedTimeout) >= 0)
            if ((data[0] & 0x01) == 0x01) {
                // Adjust the timeout for the remaining amount
                calculatedTimeout = timeout == 0 ? 0 : (int) (timeout - (new Date().getTime() - startTime.getTime()));
                // Clear feature = release the endpoint.
                transferResult = mConnection.controlTransfer(REQUEST_TYPE_ENDPOINT, REQUEST_CLEAR_FEATURE, 0, mInputEndpoint.getEndpointNumber() | INPUT_ENDPOINT_DIRECTION_MASK, null, 0, calculatedTimeout);
                // Same halt check and clear for the input endpoint, addressed with the 0x80
                // direction bit; a failed GET_STATUS simply skips the clear.
                if (transferResult < 0) {
                    mConnectionState = ConnectionState.Disconnected;
                    log("UsbConnector.connect", "Input endpoint settings could not be executed.");
                    throw new IOException("Input endpoint settings could not be executed.");
                }
            }

        // Adjust the timeout for the remaining amount
        calculatedTimeout = timeout == 0 ? 0 : (int) (timeout - (new Date().getTime() - startTime.getTime()));

        // Set DTR on the communication interface
        transferResult = mConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | REQUEST_TYPE_INTERFACE, REQUEST_SET_CONTROL_LINE_STATE, 0x01, mCommClassInterfaceIndex, null, 0, calculatedTimeout);
        // Value 0x01 sets DTR and leaves RTS off on the communication interface; a negative result
        // aborts the connect.
        if (transferResult < 0) {
            mConnectionState = ConnectionState.Disconnected;
            log("UsbConnector.connect", "Interface settings could not be executed. result=" + String.valueOf(transferResult));
            throw new IOException("Interface settings could not be executed. result=" + String.valueOf(transferResult));
        }
        // Elapsed time of the control transfers; the base class subtracts it from the timeout it
        // gives authenticate.
        return (int) (new Date().getTime() - startTime.getTime());
    }

    @Override
    protected void disconnectImpl() throws Exception {
        synchronized (this) {
            if (mConnection != null) {
                // Value 0 drops DTR, with a fixed 5000 ms limit and the result ignored.
                mConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | REQUEST_TYPE_INTERFACE, REQUEST_SET_CONTROL_LINE_STATE, 0x00, mCommClassInterfaceIndex, null, 0, 5000);
                mConnection.releaseInterface(mInterface);
                mConnection.close();
                // Cleared so a second disconnectImpl, or one after a failed connect, does nothing.
                mConnection = null;
            }
        }
    }

    @Override
    protected void writeImpl(byte[] data, int offset, int length) throws Exception {
        // The slice lets bulkTransfer offsets count from 0. The loop sends the remainder until all
        // length bytes have gone: 100 bytes with 64 sent first leaves 36 sent from offset 64. A
        // transfer of 0 or less throws, which the base write turns into false.
        byte[] dataToWrite = Arrays.copyOfRange(data, offset, offset + length);
        for (int sent = 0; sent < length; ) {
            int transferredBytes = mConnection.bulkTransfer(mOutputEndpoint, dataToWrite, sent, length - sent, 5000);
            if (transferredBytes <= 0)
                throw new IOException("USB transfer has failed");
            sent += transferredBytes;
        }
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int length) {
        // Timeout 0 makes bulkTransfer wait without limit.
        return readImpl(buffer, offset, length, 0);
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int length, int timeout) {
        byte[] receivedData = new byte[length];
        // Data lands in a temporary array and is copied to buffer at offset; a negative result
        // copies nothing and is returned unchanged, and the base read counts only positive results
        // as data.
        int receivedDataLength = mConnection.bulkTransfer(mInputEndpoint, receivedData, length, timeout);
        for (int i = 0; i < receivedDataLength; i++)
            buffer[offset + i] = receivedData[i];
        return receivedDataLength;
    }

    private boolean findEndpoints() {
        // Scans every interface; when several match, the last communication-class index and the
        // last CDC data interface win, and endpoints are taken from that data interface by
        // direction.
        for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
            if (mDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                mCommClassInterfaceIndex = i;

            if (mDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                mInterface = mDevice.getInterface(i);
                for (int j = 0; j < mInterface.getEndpointCount(); j++)
                    switch (mInterface.getEndpoint(j).getDirection()) {
                        case OUTPUT_ENDPOINT_DIRECTION_MASK:
                            mOutputEndpoint = mInterface.getEndpoint(j);
                            break;
                        case INPUT_ENDPOINT_DIRECTION_MASK:
                            mInputEndpoint = mInterface.getEndpoint(j);
                            break;
                    }
            }
        }
        // True only when both an input and an output endpoint were found.
        return !(mInputEndpoint == null || mOutputEndpoint == null);
    }
}
