package com.solvilio.dataman.sdk.exceptions;

/**
 * Indicates that a command was issued when the system was not in a reading state.
 */
public class SystemOfflineException extends DataManOperationException {
    /**
     * For serialization
     */
    private static final long serialVersionUID = 4304601590540158881L;

    /**
     * Constructor.
     * @param command The command that failed.
     * @param status The status associated with the failure.
     */
    public SystemOfflineException(String command, int status) {
        // Only the type differs from the base class; command and status are stored unchanged.
        super(command, status);
    }
}
