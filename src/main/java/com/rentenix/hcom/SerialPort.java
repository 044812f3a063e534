/*
 * Byte-level serial port contract: open with settings, reads of an exact length, raw writes that
 * return a count, status polling, and dropping of buffered input.
 */
package com.rentenix.hcom;

public interface SerialPort {
    int getPortStatus();
    boolean open(HComThread.SerialPortSettings serialPortSettings)
            throws  SerialPortException;
    void close()
            throws  SerialPortException;
    byte[] read(int len)
            throws  SerialPortException, AbandonMessageException;
    byte[] read(int len, boolean waitOnZero)
            throws  SerialPortException, AbandonMessageException;
    int write(byte[] rawData)
            throws  SerialPortException;
    void resetBuffer();
}
