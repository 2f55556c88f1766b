package com.alvator.ers2.client;

/*
 * The error to be thrown when SSL initialization has failed
 */
public class AuthSSLInitializationError extends Error {

    /**
     * Creates a new AuthSSLInitializationError.
     */
    public AuthSSLInitializationError() {
        // Being an Error, not an Exception, this passes through catch (Exception) handlers.
        super();
    }

    /**
     * Creates a new AuthSSLInitializationError with the specified message
     * String.
     *
     * @param message the error message
     */
    public AuthSSLInitializationError(String message) {
        super(message);
    }
}
