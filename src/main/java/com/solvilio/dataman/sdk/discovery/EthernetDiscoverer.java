package com.solvilio.dataman.sdk.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solvilio.dataman.sdk.Logger;
import com.solvilio.dataman.sdk.cognamer.CogNamer;
import com.solvilio.dataman.sdk.cognamer.CogNamerDevice;
import com.solvilio.dataman.sdk.cognamer.CogNamerDeviceType;
import com.solvilio.dataman.sdk.cognamer.CogNamerListener;
import com.solvilio.dataman.sdk.cognamer.NetworkUtils;
import com.solvilio.dataman.sdk.cognamer.packets.BootupPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;
import com.solvilio.dataman.sdk.cognamer.packets.CommandType;
import com.solvilio.dataman.sdk.cognamer.packets.HelloPacket;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

/**
 * The {@link EthernetDiscoverer} scans the Ethernet interface for DataMan devices
 * and asynchronously reports the discovered devices via registered listeners.
 */

public class EthernetDiscoverer {

        /**
         * The interface for objects that will receive notifications about detected DataMan devices.
         */
        public interface OnDataManDeviceDetectedListener {
                void onDataManDeviceDetected(CogNamerDevice device);
        }

        /**
         * Used twice: as the filter in the outgoing identifier request, and as an all-bits mask on
         * every reply. Changing it affects packets handled afterwards.
         */
        private int deviceFilter = CogNamerDeviceType.DATAMAN_ANY;

        /**
         * The broadcast address of this entry is where identifier requests go. It is never null
         * once the constructor returns.
         */
        private InterfaceAddress mIa;

        private OnDataManDeviceDetectedListener mListener;
        /**
         * Never null after construction, because the packet callback posts to it without a check.
         */
        private Handler mHandler;
        /**
         * Non-null exactly while discovery is running. Start and stop use it as the running flag.
         */
        private CogNamer mCognamer;
        /**
         * Kept so that a CogNamer created later by startDeviceDiscovery receives the logger set
         * beforehand.
         */
        private Logger mLogger;

        /**
         * Constructor that allows supplying a specific {@code Handler} that will be used
         * for notifications about device discovery. The handler must belong to a thread
         * with a Looper; the main/UI thread can be specified using {@link android.os.Looper#getMainLooper()}.
         * If no {@code Handler} is provided, the device discovery notifications will be delivered on the
         * main/UI thread.
         *
         * @param ifc      The network interface to be used for transmission of discovery pings.
         * @param handler  The handler to be used for delivering discovery notifications to the listener.
         * @param listener The listener that will receive discovery notifications.
         * @throws IllegalArgumentException If the NI does not have a non-loopback IA with a broadcast address
         */
        public EthernetDiscoverer(NetworkInterface ifc, Handler handler, OnDataManDeviceDetectedListener listener)
                throws IllegalArgumentException {
                // A null handler falls back to the main looper, so notifications then arrive on
                // the UI thread.
                if (handler != null)
                        mHandler = handler;
                else
                        mHandler = new Handler(Looper.getMainLooper());
                // The last matching address wins, not the first. Addresses without a broadcast
                // (IPv6, point-to-point) and loopback addresses are skipped. A null ifc fails here
                // with NullPointerException.
                java.util.Iterator it = ifc.getInterfaceAddresses().iterator();
                while (it.hasNext()) {
                        InterfaceAddress currAddr = (InterfaceAddress) it.next();
                        if (currAddr.getBroadcast() != null && !currAddr.getAddress().isLoopbackAddress())
                                mIa = currAddr;
                }
                // Thrown only after every address has been checked and none qualified.
                if (mIa == null) {
                        throw new IllegalArgumentException("No InterfaceAddress is available on the specified NetworkInterface");
                }
                // May be null; detected devices are then dropped silently.
                mListener = listener;
        }

        /**
         * Looks up the network interface of the current Wifi connection and returns a new {@link EthernetDiscoverer}
         * instance that scans on the Wifi interface, if found, or null otherwise.
         *
         * @param ctx      The parent context to be used by the discovery mechanism; typically this will be the application context.
         * @param handler  The handler to be used for delivering discovery notifications to the listener.
         *                 If {@code null}, notifications are delivered on the main/UI thread.
         * @param listener The listener that will receive discovery notifications.
         * @return Either a new {@link EthernetDiscoverer} instance associated with the Wifi interface or {@code null} if
         * no connected Wifi interface can be found.
         */
        public static EthernetDiscoverer wifiInterfaceDiscoverer(Context ctx, Handler handler, OnDataManDeviceDetectedListener listener) {
                WifiManager wm;
                wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                // With Wi-Fi disabled no lookup is made and null is returned.
                if (wm.isWifiEnabled()) {
                        NetworkInterface ifc;
                        try {
                                // getByInetAddress yields null when no interface holds the
                                // address. The constructor then fails, and the catch below turns
                                // that, or any other failure, into a null return.
                                ifc = NetworkInterface.getByInetAddress(NetworkUtils.intToInetAddress(wm.getConnectionInfo().getIpAddress()));
                                return new EthernetDiscoverer(ifc, handler, listener);
                        } catch (Exception ex) {
                                // No usable interface for the Wifi address; fall through and return null
                        }
                }
                return null;
        }

        /**
         * Looks up the network interface of the current Wifi connection and returns a new {@link EthernetDiscoverer}
         * instance that scans on the Wifi interface, if found, or null otherwise.
         * <p>
         * <b>Caveat:</b> The discovery notifications will be delivered on the main/UI thread.
         *
         * @param ctx      The parent context to be used by the discovery mechanism; typically this will be the application context.
         * @param listener The listener that will receive discovery notifications.
         * @return Either a new {@link EthernetDiscoverer} instance associated with the Wifi interface or {@code null} if
         * no connected Wifi interface can be found.
         */
        public static EthernetDiscoverer wifiInterfaceDiscoverer(Context ctx, OnDataManDeviceDetectedListener listener) {
                // A null handler selects main-thread delivery.
                return wifiInterfaceDiscoverer(ctx, null, listener);
        }

        /**
         * Returns the current active device filter.
         *
         * @return The filter for device types this object will report.
         */
        public int getDeviceFilter() {
                return deviceFilter;
        }

        /**
         * Selection of which device types to discover.
         * Operates as a bitmask: a device is reported only if its device type contains all bits of the filter.
         * <p>
         * The default filter is {@code 1280}.
         */
        public void setDeviceFilter(int deviceFilter) {
                // A device matches when (type & filter) == filter. With filter 0b0110, type 0b1110
                // matches and 0b0100 does not. A filter of 0 matches every device.
                this.deviceFilter = deviceFilter;
        }

        /**
         * Start  UDP broadcasting to initiate the discovery process. As the devices are discovered, {@link
         * OnDataManDeviceDetectedListener#onDataManDeviceDetected(CogNamerDevice)} will be called with the details of the newly discovered
         * device. Boot up packets are treated as Hello packets. This method can be expensive, so it may be best to delegate its execution out of the UI thread to avoid blocking it.
         *
         * @throws IllegalArgumentException If we're unable to create a valid cognamer object.
         */
        public void startDeviceDiscovery() throws IllegalArgumentException {
                // Bootup packets count as Hello packets by default.
                startDeviceDiscovery(true);
        }

        /**
         * Start UDP broadcasting to initiate the discovery process. As the devices are discovered, {@link
         * OnDataManDeviceDetectedListener#onDataManDeviceDetected(CogNamerDevice)} will be called with the details of the newly discovered
         * device. This method can be expensive, so it may be best to delegate its execution out of the UI thread to avoid blocking it.
         *
         * @param treatBootupAsHello If boot up packets are to be treated as Hello packets; otherwise they are ignored.
         * @throws IllegalArgumentException If we're unable to create a valid cognamer object.
         */

        public void startDeviceDiscovery(boolean treatBootupAsHello) throws IllegalArgumentException {
                // A second start is ignored, including its treatBootupAsHello value. Call
                // stopDeviceDiscovery first to change it.
                if (mCognamer != null) {
                        Log.w(getClass().getSimpleName(), "Device discovery is already in progress");
                        return;
                }
                try {
                        // CogNamer decides which thread this callback runs on, so listener calls
                        // are moved onto mHandler.
                        mCognamer = new CogNamer(new CogNamerListener.OnCogNamerPacketArrivedListener() {
                                @Override
                                public void onCogNamerPacketArrived(CogNamerPacket packet, InetSocketAddress sender) {
                                        // command 1 is a Hello packet, command 3 a Bootup packet
                                        if ((packet.getCommand() == CommandType.HELLO) || (treatBootupAsHello && packet.getCommand() == CommandType.BOOTUP)) {
                                                final CogNamerDevice device;
                                                // The casts rely on the command type matching the
                                                // packet class. The condition above admits only
                                                // HELLO or BOOTUP.
                                                if (packet.getCommand() == CommandType.HELLO)
                                                        device = new CogNamerDevice((HelloPacket) packet);
                                                else
                                                        device = new CogNamerDevice((BootupPacket) packet);

                                                // deviceFilter is read when each packet arrives, so
                                                // a later setDeviceFilter applies to replies still
                                                // arriving.
                                                if ((device.getDeviceType() & deviceFilter) == deviceFilter) {
                                                        // check if we have a listener, if so, delegate to it
                                                        if (mListener != null) {
                                                                // device is final so the posted Runnable can capture
                                                                // it. Delivery happens later, on the handler's
                                                                // thread.
                                                                mHandler.post(new Runnable() {
                                                                        public void run() {
                                                                                mListener.onDataManDeviceDetected(device);
                                                                        }
                                                                });
                                                        }
                                                }
                                        }
                                }
                        });
                } catch (Exception t) {
                        // Only the message survives. mCognamer stays null on this path, so start
                        // can be retried.
                        throw new IllegalArgumentException(t.getMessage());
                }
                // Passes null if no logger was ever set.
                mCognamer.setLogger(mLogger);
                // Only one request is sent here. Call sendIdentifier again to ping again while
                // running.
                sendIdentifier();
        }

        /**
         * Broadcasts an identifier request on the interface, matching the devices selected by the current device filter.
         */
        public void sendIdentifier() {
                // Does nothing when discovery is not running.
                if (mIa != null && mCognamer != null) {
                        InetAddress ia = mIa.getBroadcast();
                        // Uses the filter current at call time.
                        mCognamer.sendIdentifier(ia, deviceFilter);
                }
        }

        /**
         * Stops further UDP broadcasts and device reports.
         */
        public void stopDeviceDiscovery() {
                if (mCognamer != null) {
                        // Closed before clearing, so a later start creates a fresh CogNamer.
                        mCognamer.close();
                        mCognamer = null;
                }
        }

        /**
         * May be called before or after start. A running CogNamer is updated at once.
         */
        public void setLogger(Logger logger) {
                mLogger = logger;
                if (mCognamer != null) {
                        mCognamer.setLogger(logger);
                }
        }
}
