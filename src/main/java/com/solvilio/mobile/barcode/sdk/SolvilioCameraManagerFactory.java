/*
 * Chooses the camera manager. The camera2 version is used when the first camera2 camera facing the
 * wanted way reports FULL or LEVEL_3 hardware support, and the camera1 CameraManager is used
 * otherwise. An exception while querying camera2 also leads to camera1.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.view.WindowManager;

import com.lormebex.cameramanager.Camera2SolvilioCameraManager;
import com.lormebex.cameramanager.CameraManager;
import com.lormebex.cameramanager.SolvilioCameraManager;

public class SolvilioCameraManagerFactory {

    public static SolvilioCameraManager getCameraManager(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Resources resources = context.getResources();
        // The wanted facing comes from the static USE_FRONT_CAMERA flag of SolvilioCameraManager.
        int facing = SolvilioCameraManager.USE_FRONT_CAMERA ? CameraMetadata.LENS_FACING_FRONT : CameraMetadata.LENS_FACING_BACK;
        try {
            android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Cameras that face the other way, or report no facing, are skipped.
                if (lensFacing == null || lensFacing != facing)
                    continue;
                // Only cameras with full manual control run through camera2
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && (level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL || level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3))
                    return new Camera2SolvilioCameraManager(windowManager, resources);
                // Only the first matching camera is judged, so if it reports a lower level the
                // loop stops and camera1 is used even when a later camera would qualify.
                break;
            }
        } catch (Exception e) {
            // camera2 cannot be queried: fall back to camera1
        }
        // Reached when no camera faces the wanted way, when the first matching camera lacks full
        // support, or when querying failed.
        return new CameraManager(windowManager, resources);
    }
}
