package com.solvilio.dataman.sdk.cognamer;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CommandType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CogNamerListener {
    /**
     * Local address of the socket, read once at construction and used to recognize packets this
     * host sent.
     */
    private InetAddress mIpAddress;
    private MulticastSocket mListenerSocket;
    private ExecutorService mListenerExecutor;
    private OnCogNamerPacketArrivedListener mOnCogNamerPacketArrivedListener;
    private Logger mLogger;

    public CogNamerListener(MulticastSocket socket) {
        mListenerSocket = socket;
        mIpAddress = socket.getLocalAddress();
    }

    public void start(OnCogNamerPacketArrivedListener listener) {
        // A running listener is left as is, so calling start again before stop keeps the first
        // callback.
        if (mListenerExecutor == null || mListenerExecutor.isShutdown()) {
            mOnCogNamerPacketArrivedListener = listener;
            try {
                mListenerExecutor = Executors.newSingleThreadExecutor();
                mListenerExecutor.execute(new ListenerTask());
            } catch (Exception e) {
                mOnCogNamerPacketArrivedListener = null;
            }
        }
    }

    public void stop() {
        // shutdown does not interrupt the blocking receive, so the thread keeps running until the
        // socket is closed.
        mListenerExecutor.shutdown();
        mOnCogNamerPacketArrivedListener = null;
    }

    private class ListenerTask implements Runnable {

        @Override
        public void run() {
            // One 1024-byte buffer is reused for every receive, and longer datagrams are truncated
            // to fit it.
            byte[] data = new byte[1024];
            DatagramPacket dp = new DatagramPacket(data, data.length);
            while (true) {
                try {
                    mListenerSocket.receive(dp);
                } catch (SocketException e) {
                    // This catch comes before IOException because SocketException is a subclass.
                    // Closing the socket lands here and ends the loop without logging.
                    break;
                } catch (IOException e) {
                    // Receive has failed.
                    if (mLogger != null) {
                        mLogger.log("ListenerTask.run()", "Packet receive has failed", e);
                    }
                    break;
                }

                // Ignore packets from 0.0.0.0 address
                if (dp.getAddress().isAnyLocalAddress()) {
                    continue;
                }

                try {
                    // Parse or dispatch errors are logged and the loop continues, so one bad
                    // packet does not stop listening.
                    processIncomingData(dp);
                } catch (Exception e) {
                    if (mLogger != null) {
                        mLogger.log("ListenerTask.run()", "Invalid packet received", e);
                    }
                }
            }
        }

        private void processIncomingData(DatagramPacket dp) {

            // getLength limits parsing to the bytes of this datagram rather than the whole buffer.
            final CogNamerPacket packet = CogNamerPacket.fromBytes(dp.getData(), dp.getLength());
            if (packet == null) return;

            // Ignore packets sent from this host itself, unless the command is 2, 7, 9 or 4.
            if (packet.getCommand() != CommandType.IDENTIFY &&
                    packet.getCommand() != CommandType.FLASH &&
                    packet.getCommand() != CommandType.RESTART &&
                    packet.getCommand() != CommandType.IP_ASSIGN &&
                    mIpAddress.equals(dp.getAddress())) {
                return;
            }

            // A callback that throws is logged instead of escaping into the receive loop.
            try {
                if (mOnCogNamerPacketArrivedListener != null) {
                    mOnCogNamerPacketArrivedListener.onCogNamerPacketArrived(packet, new InetSocketAddress(dp.getAddress(), dp.getPort()));
                }
            } catch (Exception e) {
                if (mLogger != null) {
                    mLogger.log("processIncomingData", "Exception occurred in CogNamerPacketArrived event.", e);
                }
            }
        }

    }

    public void setLogger(Logger logger) {
        mLogger = logger;
    }

    /**
     * Interface used to notify when a CogNamer packet has arrived.
     */
    public interface OnCogNamerPacketArrivedListener {
        /**
         * Listener used for a new CogNamer packet.
         *
         * @param packet A CogNamerPacket instance.
         * @param source An UDP endpoint that sent the packet.
         */
        public void onCogNamerPacketArrived(CogNamerPacket packet, InetSocketAddress source);
    }
}
