/*
 * Reader device for an MX device. The constructor builds the DataMan system, availability comes
 * from attach and detach broadcasts, and connecting hands on to that system. Availability starts
 * as UNKNOWN and changes only after listening has started and a broadcast arrives. getAvailability
 * reports UNAVAILABLE whenever MXHelper says the MX Connect app is not installed, whatever the
 * last broadcast said.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.MXHelper;

public class MXReaderDevice extends ReaderDevice {

    private Context context;
    private Availability availability = Availability.UNKNOWN;
    private BroadcastReceiver availabilityReceiver;

    MXReaderDevice(Context context) {
        this.context = context;
        // created here, so that the settings made before connect (enableImage, ...) reach the system
        initDMS(DataManSystem.createDataManSystemForMXDevice(context));
    }

    @Override
    public Availability getAvailability() {
        // The install check overrides the cached broadcast state, so a missing app reads as
        // UNAVAILABLE even after an attach broadcast.
        return MXHelper.isMXConnectInstalled(context) ? availability : Availability.UNAVAILABLE;
    }

    @Override
    public boolean startAvailabilityListening() {
        // A second start keeps the existing receiver, so it is never registered twice.
        if (availabilityReceiver != null) {
            return true;
        }

        availabilityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than attach sets UNAVAILABLE, and the filter lets only detach
                // through besides attach.
                availability = MXHelper.ACTION_MX_ATTACHED.equals(intent.getAction()) ? Availability.AVAILABLE : Availability.UNAVAILABLE;
                if (readerDeviceListener != null) {
                    readerDeviceListener.onAvailabilityChanged(MXReaderDevice.this);
                }
            }
        };

        IntentFilter filter = new IntentFilter(MXHelper.ACTION_MX_ATTACHED);
        filter.addAction(MXHelper.ACTION_MX_DETACHED);
        // the broadcasts come from the MX Connect app
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The overload with flags exists from TIRAMISU on, and EXPORTED lets broadcasts sent
            // by another app reach this receiver.
            context.registerReceiver(availabilityReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(availabilityReceiver, filter);
        }
        return true;
    }

    @Override
    public void stopAvailabilityListening() {
        if (availabilityReceiver != null) {
            context.unregisterReceiver(availabilityReceiver);
            // Clearing the field lets a later start register a fresh receiver, while availability
            // keeps its last value.
            availabilityReceiver = null;
        }
    }

    @Override
    protected void connectImpl() {
        dms.connect();
    }
}
