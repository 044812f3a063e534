package com.rentenix.hcom;

/**
 * Interface for serial communication with a serial device attached to internal serial port
 */
public interface HComCallback {
    // To pass a message from HComThread to the user
    public void toast(String message);
    /**
     * Receives text already fit to show to the user.
     */
    void onConnectFailure(String error);
    void onConnectSuccess(String baudrate);
    void onClose();
}
