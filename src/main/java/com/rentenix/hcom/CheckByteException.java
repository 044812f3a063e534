package com.rentenix.hcom;

/**
 * Thrown when the checksum is wrong.
 */
public class CheckByteException extends SerialPortException {

    /**
     * Signals a bad checksum; catching SerialPortException also catches this.
     */
    public CheckByteException(String message) {
        super(message);
    }

    public CheckByteException(String message, Throwable cause) {
        super(message, cause);
    }
}
