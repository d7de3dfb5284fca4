package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The none record is an empty record without data.
 */
public class NoneRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the NoneRecord class.
     */
    public NoneRecord() {
        mType = RecordType.NONE;
    }
}
