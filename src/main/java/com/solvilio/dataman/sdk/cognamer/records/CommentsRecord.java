package com.solvilio.dataman.sdk.cognamer.records;

/**
 * The comments record contains a text field that can be used for storing notes and comments for the user.
 */
public class CommentsRecord extends CogNamerRecord {

    /**
     * Creates a new instance of the CommentsRecord class.
     */
    public CommentsRecord() {
        // The payload is the UTF-8 text with no length prefix. The record length delimits it.
        mType = RecordType.COMMENTS;
    }

    /**
     * Creates a new instance of the CommentsRecord and initializes it with a comment to be stored.
     * @param comment A string with the comment to be stored into the CommentsRecord.
     */
    public CommentsRecord(String comment) {
        this();
        setComment(comment);
    }

    /**
     * Fetches the comment stored in this CommentsRecord.
     * @return A string containing the comments. The string may be empty if no comments (or an empty string value) is
     * stored in the CommentsRecord. null is returned if this method is called without having the record data set.
     */
    public String getComment() {
        try {
            return new String(mData, "UTF-8");
        } catch (Exception e) {
            // Can only happen if record data has not been set
            return null;
        }
    }

    /**
     * Sets the comments to be stored in the comments record.
     * When setting a new comment, the previously stored comment is deleted.
     * @param comment A string with the comments to be stored.
     */
    public void setComment(String comment) {
        try {
            // Replaces the whole payload. An empty string gives an empty payload, not null.
            mData = comment.getBytes("UTF-8");
        } catch (Exception e) {
            // The only checked exception is UnsupportedEncodingException, which is a subclass the SDK was built
            // with and should always be found.
        }
    }
}
