package com.solvilio.dataman.sdk.exceptions;

/**
 * Indicates that an invalid parameter was provided for a command executed on the scanner.
 */
public class InvalidParameterException extends DataManOperationException {

    /**
     * For serialization
     */
    private static final long serialVersionUID = -6481123246867139229L;

    /**
     * Constructor.
     * @param command The command that failed.
     * @param status The status associated with the failure.
     */
    public InvalidParameterException(String command, int status) {
        // Only the type differs from the base class; command and status are stored unchanged.
        super(command, status);
    }
}
