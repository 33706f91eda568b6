/*
 * Checked exception that carries only a message string.
 */
package com.galrilor.jdbcdriver;

public class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }

}
