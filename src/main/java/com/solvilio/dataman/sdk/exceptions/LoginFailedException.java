package com.solvilio.dataman.sdk.exceptions;

/**
 * Indicates that the reader refused the user name and password.
 */
public class LoginFailedException extends DataManException {

        /**
         * For serialization
         */
        private static final long serialVersionUID = -3081614284937510922L;

        public LoginFailedException() {
                super("Login failed");
        }
}
