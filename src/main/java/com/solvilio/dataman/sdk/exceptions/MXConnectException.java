package com.solvilio.dataman.sdk.exceptions;

/**
 * Thrown when the connection could not be established between the SDK and the device.
 */
public class MXConnectException extends DataManException {

        /**
         * For serialization
         */
        private static final long serialVersionUID = -7382848131058024931L;

        /**
         * Constructs a MXConnectException with a message
         * @param msg the message
         */
        public MXConnectException(String msg) {
                // Extends DataManException without command or status, unlike the operation
                // exceptions.
                super(msg);
        }

}
