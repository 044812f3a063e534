/*
 * Checked exception for serial port failures, optionally wrapping an underlying cause.
 */
package com.rentenix.hcom;

public class SerialPortException extends Exception {

    public SerialPortException(String s) {
        super(s);
    }

    public SerialPortException(String s, Throwable throwable) {
        super(s,throwable);
    }
}
