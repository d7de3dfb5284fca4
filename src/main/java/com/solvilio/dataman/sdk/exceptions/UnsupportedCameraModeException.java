package com.solvilio.dataman.sdk.exceptions;

/**
 * Indicates that the connected scanner does not support the requested DataMan SDK camera mode.
 */
public class UnsupportedCameraModeException extends Exception {
        /**
         * For serialization
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a UnsupportedCameraModeException with a message
         * @param msg the message
         */
        public UnsupportedCameraModeException(String msg) {
                // Extends Exception directly, so catching DataManException does not catch this
                // one.
                super(msg);
        }
}
