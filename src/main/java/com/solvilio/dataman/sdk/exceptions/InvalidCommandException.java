package com.solvilio.dataman.sdk.exceptions;

/**
 * Indicates that an invalid command was executed.
 */
public class InvalidCommandException extends DataManOperationException {
    /**
     * For serialization
     */
    private static final long serialVersionUID = -2165075857554504379L;

    /**
     * Constructor.
     * @param command The command that failed.
     * @param status The status associated with the failure.
     */
    public InvalidCommandException(String command, int status) {
        // Only the type differs from the base class; command and status are stored unchanged.
        super(command, status);
    }
}
