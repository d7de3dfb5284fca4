package com.solvilio.dataman.sdk.exceptions;

/**
 * The base exception class for DataMan SDK exceptions related to command processing.
 */
public class DataManOperationException extends DataManException {

        /**
         * For serialization
         */
        private static final long serialVersionUID = 6475467537145191640L;

        /**
         * Kept separately because the message below carries only the status, not the command.
         */
        protected String mCommand;
        protected int mStatus;

        /**
         * Constructor.
         * @param command The command that failed.
         * @param status The status associated with the failure.
         */
        public DataManOperationException(String command, int status) {
                // Status 5 gives the message "Response status: 5"; the command never appears in
                // the message.
                super("Response status: " + status);
                mCommand = command;
                mStatus = status;
        }

        public String getCommand() {
                return mCommand;
        }

        public int getStatus() {
                return mStatus;
        }
}
