package com.solvilio.dataman.sdk.exceptions;

/**
 * Indicates that the requested operation has been canceled.
 */
public class OperationCanceledException extends DataManOperationException {
    /**
     * For serialization
     */
    private static final long serialVersionUID = 6227734607196498639L;

    /**
     * Constructor.
     * @param command The command that failed.
     * @param status The status associated with the failure.
     */
    public OperationCanceledException(String command, int status) {
        // Only the type differs from the base class; command and status are stored unchanged.
        super(command, status);
    }
}
