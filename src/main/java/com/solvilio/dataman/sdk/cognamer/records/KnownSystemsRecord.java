package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The known systems record holds the raw data of the systems known to the device.
 */
public class KnownSystemsRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the KnownSystemsRecord class.
     */
    public KnownSystemsRecord() {
        mType = RecordType.KNOWN_SYSTEMS;
    }
}
