package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The ordering number record holds the ordering number of the device.
 */
public class OrderingNumberRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the OrderingNumberRecord class.
     */
    public OrderingNumberRecord() {
        mType = RecordType.ORDERING_NUMBER;
    }
}
