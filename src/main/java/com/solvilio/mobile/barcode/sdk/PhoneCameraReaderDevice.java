/*
 * Reader device backed by the phone's camera. The constructor builds the DataMan system for the
 * camera at once, availability depends on whether the device reports any camera, and connecting
 * hands on to that system. The shorter constructors chain into the longest one and fill the
 * container, registration key and custom data they lack with null.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.solvilio.dataman.sdk.DataManSystem;

public class PhoneCameraReaderDevice extends ReaderDevice {

    private Context context;

    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions) {
        // Each shorter overload passes null for the next argument it does not take.
        this(context, cameraMode, previewOptions, null);
    }

    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup container) {
        this(context, cameraMode, previewOptions, container, null);
    }

    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup container, String registrationKey) {
        this(context, cameraMode, previewOptions, container, registrationKey, null);
    }

    PhoneCameraReaderDevice(Context context, int cameraMode, int previewOptions, ViewGroup container, String registrationKey, String customData) {
        this.context = context;
        // created here, so that the settings made before connect (enableImage, ...) reach the system
        initDMS(DataManSystem.createDataManSystemForPhoneCamera(context, cameraMode, previewOptions, container, registrationKey, customData));
    }

    @Override
    public Availability getAvailability() {
        // The package manager is asked on every call, since no listener caches this value.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ? Availability.AVAILABLE : Availability.UNAVAILABLE;
    }

    // the camera of the phone does not come and go: there is nothing to listen for
    @Override
    public boolean startAvailabilityListening() {
        // Returns success without registering anything, so stopping has nothing to undo.
        return true;
    }

    @Override
    public void stopAvailabilityListening() {
    }

    @Override
    protected void connectImpl() {
        dms.connect();
    }
}
