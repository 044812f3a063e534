/*
 * Owns one background thread that runs an HComDaemon over a serial port. start tears down any
 * earlier thread, builds a new daemon with the shared-directory settings and callbacks, and opens
 * the port. It reports connect success or failure through the callbacks, then starts the daemon on
 * a daemon thread. stop asks the daemon to shut down and interrupts the thread.
 */
package com.rentenix.hcom;

import android.content.Context;

public class HComThread {
    private Thread receiver;
    private HComDaemon hComDaemon = null;
    private final HComCallback callbackEvents;

    /**
     * The field order differs from the native config call; SerialPortSupport.open maps each field
     * by name.
     */
    public static class SerialPortSettings{
        int port;
        int baud;
        int stop_bits;
        int parity;
        int control_flow;
        int bits;

        public SerialPortSettings(int port, int baud, int stop_bits, int parity, int control_flow, int bits) {
            this.port = port;
            this.baud = baud;
            this.stop_bits = stop_bits;
            this.parity = parity;
            this.control_flow = control_flow;
            this.bits = bits;
        }
    }

    public static class SharedDirectorySettings{
        final Context androidContext;
        boolean externalStorage;


        public SharedDirectorySettings(Context androidContext, boolean externalStorage) {
            this.androidContext = androidContext;
            this.externalStorage = externalStorage;
        }
    }

    public HComThread(final HComCallback callbackEvents){
        this.callbackEvents = callbackEvents;
    }

    public boolean start(final SerialPortSettings serialPortSettings, SharedDirectorySettings sharedDirectorySettings){

        if(receiver != null){
            stop();
            try {
                // Pauses 50 ms after stop before a new daemon and port are set up.
                Thread.sleep(50);
            } catch (Exception e) {
                callbackEvents.onConnectFailure("Exception closing previous thread: "+e.getMessage());
                return false;
            }
        }

        hComDaemon = new HComDaemon(sharedDirectorySettings, callbackEvents);


        // A port open failure is reported, no thread is started and false is returned.
        try {
            hComDaemon.openPort(serialPortSettings);
            // Success is reported before the thread starts, with the baud rate as its text.
            callbackEvents.onConnectSuccess(String.valueOf(serialPortSettings.baud));
        } catch (SerialPortException e) {
            callbackEvents.onConnectFailure(e.getMessage());
            return false;
        }

        this.startThread();

        try {
            Thread.sleep(50);
        } catch (Exception e) {
            callbackEvents.onConnectFailure("Exception starting thread: "+e.getMessage());
            return false;
        }
        return true;
    }


    public void stop(){
        hComDaemon.shutdownThread(true);

        try {
            receiver.interrupt();
            Thread.sleep(100);
        } catch (Exception e) {
            callbackEvents.onConnectFailure("Exception stopping thread: "+e.getMessage());
            return;
        }
        // Cleared only after the pause completes; an interrupted sleep leaves receiver set and
        // reports a failure instead.
        receiver=null;
    }

    private void startThread(){
        receiver = new Thread(hComDaemon);
        // As a daemon thread it does not keep the JVM running at exit.
        receiver.setDaemon(true);
        receiver.start();
    }

}
