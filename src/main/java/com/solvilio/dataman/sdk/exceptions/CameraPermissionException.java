package com.solvilio.dataman.sdk.exceptions;

/**
 * Exception thrown when the camera's settings couldn't be changed,
 * but the value was not rejected, for example because of permissions.
 */
public class CameraPermissionException extends Exception {

        /**
         * For serialization
         */
        private static final long serialVersionUID = 8661655465924294144L;

        /**
         * Constructs a CameraPermissionException with a message
         * @param msg the message
         */
        public CameraPermissionException(String msg) {
                // Extends Exception directly, so catching DataManException does not catch this
                // one.
                super(msg);
        }

}
