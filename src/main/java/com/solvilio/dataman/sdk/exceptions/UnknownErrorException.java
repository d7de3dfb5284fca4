package com.solvilio.dataman.sdk.exceptions;

/**
 * Indicates that an unknown error occurred during command execution.
 */
public class UnknownErrorException extends DataManOperationException {

    /**
     * For serialization
     */
    private static final long serialVersionUID = -4018919073159439760L;

    /**
     * Constructor.
     * @param command The command that failed.
     * @param status The status associated with the failure.
     */
    public UnknownErrorException(String command, int status) {
        // Only the type differs from the base class; command and status are stored unchanged.
        super(command, status);
    }
}
