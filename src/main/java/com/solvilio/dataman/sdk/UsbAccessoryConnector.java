/*
 * Carries the connector's byte stream over a USB accessory. connectImpl opens the accessory's file
 * descriptor and wraps it in one input and one output stream, which the read and write hooks use
 * while SystemConnectorBase handles state, authentication and logging. disconnectImpl closes both
 * streams and the descriptor.
 */
package com.solvilio.dataman.sdk;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class UsbAccessoryConnector extends SystemConnectorBase {
    private ParcelFileDescriptor mFileDescriptor;
    private FileInputStream mInputStream;
    private FileOutputStream mOutputStream;

    private UsbManager mUsbManager;
    private UsbAccessory mAccessory;

    UsbAccessoryConnector(Context context, UsbAccessory accessory) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mAccessory = accessory;
    }

    @Override
    protected int connectImpl(int timeout) throws Exception {
        long startTime = System.currentTimeMillis();
        mFileDescriptor = mUsbManager.openAccessory(mAccessory);
        // openAccessory returns null when the accessory cannot be opened; the thrown exception
        // makes the base connect mark the state Disconnected and call disconnectImpl.
        if (mFileDescriptor == null) {
            log("UsbAccessoryConnector.connect", "Failed to open accessory");
            throw new IOException("Failed to open Accessory");
        }
        FileDescriptor fd = mFileDescriptor.getFileDescriptor();
        mInputStream = new FileInputStream(fd);
        mOutputStream = new FileOutputStream(fd);

        // The one-second pause counts toward the returned duration, so the base class leaves that
        // much less for authentication: a 5000 ms timeout leaves about 4000 ms.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return (int) (System.currentTimeMillis() - startTime);
    }

    @Override
    protected void disconnectImpl() throws Exception {

        // A failing flush is ignored so the streams and descriptor still get closed.
        try {
            if (mOutputStream != null)
                mOutputStream.flush();
        } catch (IOException e) {
        }
        if (mOutputStream != null)
            mOutputStream.close();
        if (mInputStream != null)
            mInputStream.close();

        if (mFileDescriptor != null)
            mFileDescriptor.close();
    }

    @Override
    protected void writeImpl(byte[] data, int offset, int length) throws Exception {
        mOutputStream.write(data, offset, length);
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int length) {
        return read(buffer, offset, length, 0);
    }

    @Override
    protected int readImpl(byte[] buffer, int offset, int length, int timeout) {
        try {
            // Blocking stream read; an IOException is reported as -1, which authenticate treats as
            // end of data and stops waiting.
            return mInputStream.read(buffer, offset, length);
        } catch (IOException e) {
            return -1; // Indicate that nothing was read
        }
    }
}
