package com.solvilio.dataman.sdk.cognamer;

import android.os.Build;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.FlashPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IdentifyPacket;
import com.solvilio.dataman.sdk.cognamer.packets.IpAssignPacket;
import com.solvilio.dataman.sdk.cognamer.packets.RestartPacket;
import com.solvilio.dataman.sdk.cognamer.records.DeviceTypeRecord;
import com.solvilio.dataman.sdk.cognamer.records.NetworkSettingsRecord;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends CogNamer packets and receives replies over one UDP socket bound to COGNAMER_PORT. The same
 * port is also the destination of every send.
 */
public class CogNamer {
    public static final int COGNAMER_PORT = 1069;
    private MulticastSocket mCognamerSocket;
    /**
     * One thread runs all sends in submission order. Only one task at a time changes the socket's
     * broadcast flag before sending.
     */
    private ExecutorService mSendPacketExecutor = Executors.newSingleThreadExecutor();
    private CogNamerListener mListener;
    private Logger mLogger;
    private String mBroadcastAddress = "255.255.255.255";

    private class SendPacketTask implements Runnable {
        private CogNamerPacket mPacket;
        private InetAddress mAddress;

        public SendPacketTask(CogNamerPacket packet, InetAddress address) {
            mPacket = packet;
            mAddress = address;
        }

        /**
         * Checks if an address is a broadcast address.
         *
         * @param ip Address to check.
         *
         * @return {@code true} if address is a broadcast address;
         * otherwise {@code false}.
         */
        private boolean isBroadcastAddress(InetAddress ip) {
            for (byte b : mAddress.getAddress()) {
                if (b == (byte) 0xFF) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            try {
                // Every failure in building or sending is caught and only logged. Callers never
                // learn of a lost packet, and nothing is logged without a logger.
                byte[] packetBuffer = mPacket.createPacketBuffer();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // The broadcast flag is only set below API level 24.
                    mCognamerSocket.setBroadcast(isBroadcastAddress(mAddress));
                }
                mCognamerSocket.send(new DatagramPacket(packetBuffer, packetBuffer.length, new InetSocketAddress(mAddress, COGNAMER_PORT)));
            } catch (Exception e) {
                if (mLogger != null) {
                    mLogger.log("SendPacketTask.run()", "Error sending datagram packet", e);
                }
            }
        }

    }

    /**
     * Creates instance of the CogNamer class and starts listening for CogNamer packets.
     *
     * @param listener Event listener to receive all arriving CogNamer packets.
     *
     * @throws Exception Thrown when cannot open a socket.
     */
    public CogNamer(CogNamerListener.OnCogNamerPacketArrivedListener listener) throws Exception {
        // The socket must exist before the listener, which reads its local address and receives on
        // it.
        mCognamerSocket = openCognamerSocket();
        mListener = new CogNamerListener(mCognamerSocket);
        mListener.start(listener);
    }

    /**
     * Opens a multicast socket for the CogNamer transmission.
     *
     * @return Multicast socket to send and receive CogNamer packets.
     *
     * @throws Exception Thrown when unable to open the socket.
     */
    private MulticastSocket openCognamerSocket() throws Exception {
        return new MulticastSocket(COGNAMER_PORT);
    }

    /**
     * Sends a CogNamer packet to a network address.
     *
     * @param packet CogNamer packet to send.
     * @param ip     IP address.
     */
    public void sendPacket(CogNamerPacket packet, InetAddress ip) {
        // After close() the executor is shut down, and execute throws RejectedExecutionException.
        mSendPacketExecutor.execute(new SendPacketTask(packet, ip));
    }

    /**
     * Sends an IDENTIFY packet on the network to discover available devices.
     * This method sends a packet to the specified IP address.
     *
     * @param ip IP address.
     */
    public void sendIdentifier(InetAddress ip) {
        sendIdentifier(ip, CogNamerDeviceType.DATAMAN_ANY);
    }

    /**
     * Sends an IDENTIFY packet on the network using the specified device type filter.
     *
     * @param deviceType Device type to query.
     * @param ip         IP address.
     */
    public void sendIdentifier(InetAddress ip, int deviceType) {
        // A null address is silently ignored. DeviceTypeRecord is added only for a real filter.
        // sendIdentifier(ip) passes DATAMAN_ANY (0x500), so its packet still carries the record;
        // ANY (0) sends none.
        if (ip != null) {
            IdentifyPacket packet = new IdentifyPacket();
            if (deviceType != CogNamerDeviceType.ANY) {
                packet.getRecords().add(new DeviceTypeRecord(deviceType));
            }
            sendPacket(packet, ip);
        }
    }

    /**
     * Sends a CogNamer FLASH packet to flash a device.
     *
     * @param deviceId Device SN.
     */
    public void sendFlash(byte[] deviceId) {
        // The broadcast address is resolved on each call rather than cached, so
        // setBroadcastAddress affects the next send. A name that cannot be resolved is logged, not
        // thrown.
        try {
            // The IpAddress for sending a CogNamer FLASH packet.
            InetAddress ip = InetAddress.getByName(mBroadcastAddress);
            sendPacket(new FlashPacket(deviceId), ip);
        } catch (Exception e) {
            if (mLogger != null) {
                mLogger.log("sendFlash()", "Error sending the FLASH packet", e);
            }
        }
    }

    /**
     * Sends a CogNamer IPASSIGN packet to change network settings.
     *
     * @param deviceId        Device SN.
     * @param deviceIpAddress Device IP address.
     * @param networkSettings Parameters for Device IP address.
     * @param username        Device username.
     * @param password        Device password.
     * @param hostName        Host name.
     */
    public void sendIpAssign(byte[] deviceId, InetAddress deviceIpAddress, NetworkSettingsRecord.NetworkSettings networkSettings, String username, String password, String hostName) {
        try {
            // The IpAddress for sending a CogNamer IPASSIGN packet.
            InetAddress ip = InetAddress.getByName(mBroadcastAddress);
            // IpAssignPacket takes hostName before username and password, unlike this method's
            // parameter order.
            sendPacket(new IpAssignPacket(deviceId, deviceIpAddress, networkSettings, hostName, username, password), ip);
        } catch (Exception e) {
            if (mLogger != null) {
                mLogger.log("sendIpAssign()", "Error sending the IPASSIGN packet", e);
            }
        }
    }

    /**
     * Sends a CogNamer RESTART packet to reboot a device.
     *
     * @param deviceId Device SN.
     * @param username Device username.
     * @param password Device password.
     */
    public void sendReboot(byte[] deviceId, String username, String password) {
        try {
            // The IpAddress for sending a CogNamer REBOOT packet.
            InetAddress ip = InetAddress.getByName(mBroadcastAddress);
            sendPacket(new RestartPacket(deviceId, username, password), ip);
        } catch (Exception e) {
            if (mLogger != null) {
                mLogger.log("sendReboot()", "Error sending the RESTART packet", e);
            }
        }
    }

    /**
     * Sets the address the FLASH, IPASSIGN and RESTART packets are sent to.
     *
     * @param address IP address, 255.255.255.255 by default.
     */
    public void setBroadcastAddress(String address) {
        // No check is made here. A bad address only shows up as a logged error when FLASH,
        // IPASSIGN or RESTART is next sent.
        mBroadcastAddress = address;
    }

    /**
     * Closes the CogNamer socket and stops the CogNamer listener.
     */
    public void close() {
        // The listener is stopped first so no callback fires during teardown. Closing the socket
        // last makes its blocked receive() throw SocketException, which ends the listener loop.
        // Sends still queued after shutdown() fail and are only logged.
        if (mListener != null) {
            mListener.stop();
            mListener = null;
        }
        mSendPacketExecutor.shutdown();
        if (mCognamerSocket != null) {
            mCognamerSocket.close();
            mCognamerSocket = null;
        }
    }

    /**
     * Returns the assigned logger interface object.
     *
     * @return Logger interface.
     */
    public Logger getLogger() {
        return mLogger;
    }

    /**
     * Assigns the Logger interface object.
     *
     * @param logger Logger implementation.
     */
    public void setLogger(Logger logger) {
        mLogger = logger;
        // The listener also logs, so it gets the same logger. Before close() it is always
        // non-null.
        if (mListener != null) {
            mListener.setLogger(logger);
        }
    }

}
