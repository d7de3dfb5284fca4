package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The model number stores the hardware model number of the device as a human readable string.
 */
public class ModelNumberRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the ModelNumberRecord class.
     */
    public ModelNumberRecord() {
        // The payload is the UTF-8 model number with no length prefix. The record length delimits
        // it.
        mType = RecordType.MODEL_NUMBER;
    }

    /**
     * Creates a new instance of the ModelNumberRecord class and initializes it with a model number.
     * @param modelNumber A string containing the human readable hardware model number.
     */
    public ModelNumberRecord(String modelNumber) {
        this();
        setModelNumber(modelNumber);
    }

    /**
     * Fetches the hardware model number stored in this record.
     * @return A string containing the human readable hardware model number. The string may be empty if no model number
     * has been set. null is returned if this method is called without having the record data set.
     */
    public String getModelNumber() {
        try {
            return new String(mData, "UTF-8");
        } catch (Exception e) {
            // Can only happen if record data has not been set
            return null;
        }
    }

    /**
     * Stores the hardware model number in the model number record.
     * When setting a new model number via this method, the previously set model number is deleted from the record.
     * @param modelNumber A string containing the human readable hardware model number.
     */
    public void setModelNumber(String modelNumber) {
        try {
            // Replaces the whole payload. An empty string gives an empty payload, not null.
            mData = modelNumber.getBytes("UTF-8");
        } catch (Exception e) {
            // The only checked exception is UnsupportedEncodingException, which is a subclass the SDK was built
            // with and should always be found.
        }
    }
}
