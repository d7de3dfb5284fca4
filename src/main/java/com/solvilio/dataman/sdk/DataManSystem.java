package com.solvilio.dataman.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.view.ViewGroup;

import java.util.EnumSet;

// SKELETON: the API as its callers need it; the bodies are completed by the DataManSystem work.
public class DataManSystem {

    public interface OnConnectedListener { void onConnected(DataManSystem dataManSystem); }
    public interface OnConnectionErrorListener { void onConnectionError(DataManSystem dataManSystem, Exception exception); }
    public interface OnDisconnectedListener { void onDisconnected(DataManSystem dataManSystem); }
    public interface OnBinaryDataTransferProgressListener { void onBinaryDataTransferProgress(DataManSystem dataManSystem, TransferDirection direction, int totalDataSize, int bytesTransferred); }
    public interface OnOffProtocolByteReceivedListener { void onOffProtocolByteReceived(DataManSystem dataManSystem, byte receivedByte); }
    public interface OnReadStringArrivedListener { void onReadStringArrived(DataManSystem dataManSystem, int resultId, String readString); }
    public interface OnXmlResultArrivedListener { void onXmlResultArrived(DataManSystem dataManSystem, int resultId, String xmlResult); }
    public interface OnXmlStatisticsArrivedListener { void onXmlStatisticsArrived(DataManSystem dataManSystem, String xmlStatistics); }
    public interface OnImageArrivedListener { void onImageArrived(DataManSystem dataManSystem, int resultId, Bitmap image); }
    public interface OnImageGraphicsArrivedListener { void onImageGraphicsArrived(DataManSystem dataManSystem, int resultId, String imageGraphics); }
    public interface OnTrainingResultArrivedListener { void onTrainingResultArrived(DataManSystem dataManSystem, String xmlTrainingResult); }
    public interface OnCodeQualityDataArrivedListener { void onCodeQualityDataArrived(DataManSystem dataManSystem, String xmlCodeQualityData); }
    public interface OnStatusEventArrivedListener { void onStatusEventArrived(DataManSystem dataManSystem, String xmlStatusEvent); }
    public interface OnSystemWentOnlineListener { void onSystemWentOnline(DataManSystem dataManSystem); }
    public interface OnSystemWentOfflineListener { void onSystemWentOffline(DataManSystem dataManSystem); }
    public interface OnHeartbeatResponseMissedListener { void onHeartbeatResponseMissed(DataManSystem dataManSystem); }
    public interface OnResponseReceivedListener { void onResponseReceived(DataManSystem dataManSystem, DmccResponse response); }

    // One way in for each connector
    public static DataManSystem createDataManSystemForPhoneCamera(Context context, int cameraMode, int previewOptions, ViewGroup previewContainer, String registrationKey, String customData) { return null; }
    public static DataManSystem createDataManSystemForMXDevice(Context context) { return null; }
    public static DataManSystem createDataManSystemForUsbDevice(Context context, UsbDevice device) { return null; }
    public static DataManSystem createDataManSystemForUsbAccessory(Context context, UsbAccessory accessory) { return null; }

    public static String getVersion() { return null; }

    public void connect() {}
    public void disconnect() {}
    public ConnectionState getConnectionState() { return null; }
    public DataManDeviceClass getDeviceClass() { return null; }
    public EnumSet<ResultType> getResultTypes() { return null; }
    public void setResultTypes(EnumSet<ResultType> resultTypes) {}
    public void setCameraPreviewContainer(ViewGroup container) {}
    public void setLogger(Logger logger) {}

    public void sendCommand(String command) {}
    public void sendCommand(String command, OnResponseReceivedListener listener) {}
    public void sendCommand(String command, byte[] data, OnResponseReceivedListener listener) {}

    public void setOnConnectedListener(OnConnectedListener listener) {}
    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {}
    public void setOnDisconnectedListener(OnDisconnectedListener listener) {}
    public void setOnBinaryDataTransferProgressListener(OnBinaryDataTransferProgressListener listener) {}
    public void setOnOffProtocolByteReceivedListener(OnOffProtocolByteReceivedListener listener) {}
    public void setOnReadStringArrivedListener(OnReadStringArrivedListener listener) {}
    public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener) {}
    public void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener listener) {}
    public void setOnImageArrivedListener(OnImageArrivedListener listener) {}
    public void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener listener) {}
    public void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener listener) {}
    public void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener listener) {}
}
