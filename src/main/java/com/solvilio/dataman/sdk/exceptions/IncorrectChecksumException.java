package com.solvilio.dataman.sdk.exceptions;

/**
 * Indicates that an incorrect checksum was detected for a response.
 */
public class IncorrectChecksumException extends DataManOperationException {

    /**
     * For serialization
     */
    private static final long serialVersionUID = 5396889254844593735L;

    /**
     * Constructor.
     * @param command The command that failed.
     * @param status The status associated with the failure.
     */
    public IncorrectChecksumException(String command, int status) {
        // Only the type differs from the base class; command and status are stored unchanged.
        super(command, status);
    }
}
