package com.solvilio.dataman.sdk.exceptions;

/**
 * The base exception class for all DataMan SDK-specific exceptions.
 */
public class DataManException extends Exception {

        /**
         * For serialization
         */
        private static final long serialVersionUID = 8767538842665975840L;

        /**
         * Constructs a DataManException with a message
         * @param msg the message
         */
        public DataManException(String msg) {
                // Root of the SDK's checked exceptions; the message is passed through unchanged.
                super(msg);
        }

}
