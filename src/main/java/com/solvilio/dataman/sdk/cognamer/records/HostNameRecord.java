package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The HostNameRecord can store a text string representing the device name to be reported to the host.
 */
public class HostNameRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the HostNameRecord class.
     */
    public HostNameRecord() {
        // The payload is the UTF-8 host name with no length prefix. The record length delimits it.
        mType = RecordType.HOST_NAME;
    }

    /**
     * Creates a new instance of the HostNameRecord class and initializes it with a host name.
     * @param hostName A string containing the host name to be stored in the record.
     */
    public HostNameRecord(String hostName) {
        this();
        setHostName(hostName);
    }

    /**
     * Fetches the host name stored in the record.
     * @return A string containing the host name. The string may be empty if no host name has been set.
     * null is returned if this method is called without having the record data set.
     */
    public String getHostName() {
        try {
            return new String(mData, "UTF-8");
        } catch (Exception e) {
            // Can only happen if record data has not been set
            return null;
        }
    }

    /**
     * Sets the host name to be stored in the record.
     * When setting a new host name, the previously stored host name is deleted.
     * @param hostName A string with the host name to be stored.
     */
    public void setHostName(String hostName) {
        try {
            // Replaces the whole payload. An empty string gives an empty payload.
            mData = hostName.getBytes("UTF-8");
        } catch (Exception e) {
            // The only checked exception is UnsupportedEncodingException, which is a subclass the SDK was built
            // with and should always be found.
        }
    }
}
