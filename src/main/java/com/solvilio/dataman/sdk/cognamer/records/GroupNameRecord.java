package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The group name record holds the name of the group the device belongs to.
 */
public class GroupNameRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the GroupNameRecord class.
     */
    public GroupNameRecord() {
        mType = RecordType.GROUP_NAME;
    }
}
