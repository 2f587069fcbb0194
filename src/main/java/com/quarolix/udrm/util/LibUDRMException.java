/*
 * Checked exception for a failed start of the UDRM player library, carrying only a message.
 */
package com.quarolix.udrm.util;

/**
 * Raised when the UDRM player library cannot be initialised.
 */
public class LibUDRMException extends Exception {

    public LibUDRMException(String message) {
        super(message);
    }
}
