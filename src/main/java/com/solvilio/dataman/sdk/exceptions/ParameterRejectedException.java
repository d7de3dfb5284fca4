package com.solvilio.dataman.sdk.exceptions;

/**
 * Indicates that a rejected parameter was provided for an executed command.
 */
public class ParameterRejectedException extends DataManOperationException {
    /**
     * For serialization
     */
    private static final long serialVersionUID = 5490887150695440157L;

    /**
     * Constructor.
     * @param command The command that failed.
     * @param status The status associated with the failure.
     */
    public ParameterRejectedException(String command, int status) {
        // Only the type differs from the base class; command and status are stored unchanged.
        super(command, status);
    }
}
