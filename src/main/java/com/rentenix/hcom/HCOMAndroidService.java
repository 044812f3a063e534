/*
 * Android service that reads serial port settings from its start intent, starts an HComThread with
 * them and a shared-directory setup, and stops that thread when it is destroyed. It also serves as
 * the thread's HComCallback, so messages and connection failures from the thread become toasts.
 * Toasts go through a main-looper Handler once onStartCommand has built one; before that they are
 * shown directly.
 */
package com.rentenix.hcom;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class HCOMAndroidService extends Service implements HComCallback {

    /**
     * Creates a new instance of HCOMAndroidService.
     */
    public HCOMAndroidService() {
    }

    public static final String KEY_PREF_PORT = "port_key";
    public static final String KEY_PREF_BAUD = "baud_key";
    public static final String KEY_PREF_STOP_BITS = "stopbits_key";
    public static final String KEY_PREF_PARITY = "parity_key";
    public static final String KEY_PREF_CONTROL = "control_key";
    public static final String KEY_PREF_BITS = "data_bits_key";
    public static final String CHANNEL_ID = "HComServiceChannel";
    HComThread.SerialPortSettings serialPortSettings;
    HComThread.SharedDirectorySettings sharedDirectorySettings = null;  // make it a field of main HCOM settings
    /**
     * Holds the port id only after start reported success; -1 means there is nothing to stop.
     */
    volatile int portHandle = -1;
    /**
     * Passing this service as the callback routes the thread's messages to toast and
     * onConnectFailure below.
     */
    final HComThread hcomThread = new HComThread(this);

    private volatile Handler messageHandler = null;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                try {
                    // Each preference arrives as a string and is parsed to an int; a missing key
                    // uses the default, so no baud extra gives 115200. A non-numeric value throws,
                    // is logged below, and leaves the thread unstarted.
                    int portId = Integer.parseInt(extras.getString(KEY_PREF_PORT, "0"));
                    int baud = Integer.parseInt(extras.getString(KEY_PREF_BAUD, "115200"));
                    int stopbits = Integer.parseInt(extras.getString(KEY_PREF_STOP_BITS, "1"));
                    int parity = Integer.parseInt(extras.getString(KEY_PREF_PARITY, "0"));
                    int hwcontrol = Integer.parseInt(extras.getString(KEY_PREF_CONTROL, "0"));
                    int bits = Integer.parseInt(extras.getString(KEY_PREF_BITS, "8"));
                    serialPortSettings = new HComThread.SerialPortSettings(
                            portId, baud, stopbits, parity, hwcontrol, bits);
                    // Requesting external storage makes FilesService use the public downloads
                    // folder as drive D when storage is mounted.
                    sharedDirectorySettings = new HComThread.SharedDirectorySettings(this.getApplicationContext(), true);
                    // Created before start, so toasts from the daemon thread are always posted to
                    // the main looper.
                    messageHandler = new Handler(this.getApplicationContext().getMainLooper());
                    portHandle = hcomThread.start(serialPortSettings, sharedDirectorySettings) ? portId : -1;
                }
                catch (Exception e) {
                    Log.e("HCOM", "Exception on Startup " + e.getLocalizedMessage());
                }
            }
        }

        PendingIntent.getActivity(this, 0, intent, 0);

        // The system will not recreate this service by itself after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // onCreate runs before onStartCommand, so messageHandler is still null here and the toast
        // is shown directly.
        toast("HCOM Service was Created (1.0)");
    }

    @Override
    public void toast(final String message) {
        if (messageHandler == null)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        else
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toast("Service Stopped");
        stopForeground(true);
        // portHandle is set only once the thread has started, so a failed start stops nothing.
        if(portHandle != -1) {
            hcomThread.stop();
            portHandle = -1;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }


    @Override
    public void onConnectFailure(String error) {
        // Connection errors reported by the thread are only shown to the user.
        toast(error);
    }

    @Override
    public void onConnectSuccess(String baudrate) {

    }

    @Override
    public void onClose() {
        // Closing of the thread's connection is shown to the user but does not reset portHandle.
        toast("Service onClose");
    }
}
