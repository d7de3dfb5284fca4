package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The language ID record holds the ID of the language set on the device.
 */
public class LanguageIDRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the LanguageIDRecord class.
     */
    public LanguageIDRecord() {
        mType = RecordType.LANGUAGE_ID;
    }
}
