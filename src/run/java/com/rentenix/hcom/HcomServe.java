package com.rentenix.hcom;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the HCOM service: Robolectric plays Android and starts HCOMAndroidService with an
 * Intent whose string extras come from the command line (-Dport_key=0 -Dbaud_key=115200 ...). It
 * serves the UART until the DOS side sends QUIT, or for -Dhcom.seconds (default 3600). The log
 * and the toasts go to stdout. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class HcomServe {
    @Test
    public void serve() throws Exception {
        // Sends the service's Log output to stdout.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HCOMAndroidService.class);
        // Only keys given with -D become extras. An absent property leaves its extra out entirely.
        for (String key : new String[] {HCOMAndroidService.KEY_PREF_PORT,
                HCOMAndroidService.KEY_PREF_BAUD, HCOMAndroidService.KEY_PREF_STOP_BITS,
                HCOMAndroidService.KEY_PREF_PARITY, HCOMAndroidService.KEY_PREF_CONTROL,
                HCOMAndroidService.KEY_PREF_BITS}) {
            if (System.getProperty(key) != null) {
                intent.putExtra(key, System.getProperty(key));
            }
        }
        ServiceController<HCOMAndroidService> service =
                Robolectric.buildService(HCOMAndroidService.class, intent).create();
        service.startCommand(0, 1);

        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // The 3600 s default is 3,600,000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("hcom.seconds", 3600);
        int toasts = 0;
        // The loop ends once the service has shown the "Service onClose" toast, or at the
        // deadline.
        while (System.currentTimeMillis() < end && !ShadowToast.showedToast("Service onClose")) {
            for (;;) {
                // each task shows at most one toast
                for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
                }
                if (mainLooper.isIdle()) {
                    break;
                }
                // Runs one task at a time instead of idle(). That way each toast is printed before
                // a later task can show another and hide its text, since only the latest toast's
                // text can be read.
                mainLooper.runOneTask();
            }
            // The sleep gives the service's own threads time to post work to the main looper.
            Thread.sleep(100);
        }
        service.destroy();
    }
}
