package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The description record is used for storing human readable information about the application running on the device.
 * The data may be arbitrary, but the content is suggested to explain briefly what is running on the device.
 */
public class DescriptionRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the DescriptionRecord class.
     */
    public DescriptionRecord() {
        // The payload is the UTF-8 text with no length prefix. The record length delimits it.
        mType = RecordType.DESCRIPTION;
    }

    /**
     * Creates a new instance of the DescriptionRecord class and initializes it with a description.
     * @param description A string containing the description.
     */
    public DescriptionRecord(String description) {
        this();
        setDescription(description);
    }

    /**
     * Fetches the description stored in this DescriptionRecord.
     * @return A string containing the description. The string may be empty if no description (or an empty string value)
     * is stored in the DescriptionRecord. null is returned if this method is called without having the record data set.
     */
    public String getDescription() {
        try {
            return new String(mData, "UTF-8");
        } catch (Exception e) {
            // Can only happen if record data has not been set
            return null;
        }
    }

    /**
     * Sets the description to be stored in the record.
     * When setting a new description, the previously stored description is deleted.
     * @param description A string with the description to be stored.
     */
    public void setDescription(String description) {
        try {
            // Replaces the whole payload. An empty string gives an empty payload, not null.
            mData = description.getBytes("UTF-8");
        } catch (Exception e) {
            // The only checked exception is UnsupportedEncodingException, which is a subclass the SDK was built
            // with and should always be found.
        }
    }
}
