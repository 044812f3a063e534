/*
 * Checks what BiometricFragmentActivity reports to its listener and in which order. setUp starts
 * it from a plain host Activity, resumes it from the recorded Intent and idles, so onStarted has
 * already called authenticate before each test acts. Each test then answers the session through
 * ShadowBiometricPrompt, or cancels it, and compares the ordered list of events. The expected
 * strings show a success as code 0, a failed attempt as 2 and an error as 1, the error carrying
 * the BiometricPrompt error code and message.
 */
package com.lanronia.firemonkey.biometricauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 17: a host app starts the prompt activity; ShadowBiometricPrompt plays the sensor. */
@RunWith(RobolectricTestRunner.class)
public class BiometricFragmentActivityTest {
    /**
     * Each listener call appends one string, so a single assertion checks both which callbacks ran
     * and their order. JUnit makes a new test instance for each test, so the list starts empty.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The activity passed to onStarted, kept so tests can check isFinishing or call cancel on it.
     */
    private BiometricFragmentActivity started;
    private ActivityController<BiometricFragmentActivity> controller;

    private final BiometricFragmentActivityListener listener =
            new BiometricFragmentActivityListener() {
                @Override
                public void onStarted(BiometricFragmentActivity activity) {
                    events.add("started");
                    started = activity;
                    // Authenticating from onStarted opens the session that ShadowBiometricPrompt
                    // later completes.
                    activity.authenticate(new BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Sign in").setNegativeButtonText("Cancel").build());
                }

                @Override
                public void onFinished() {
                    events.add("finished");
                }

                @Override
                public void onAuthenticationResult(int result, int errorCode,
                        CharSequence errString) {
                    // Joined with single spaces, so a success with code 0, error code 0 and empty
                    // text reads "result 0 0 " with a trailing space.
                    events.add("result " + result + " " + errorCode + " " + errString);
                }
            };

    @Before
    public void setUp() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start only records the launch on the host. The activity is therefore built from the
        // Intent that getNextStartedActivity returns.
        BiometricFragmentActivity.start(host, listener);
        controller = Robolectric.buildActivity(BiometricFragmentActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // Lets onStarted and authenticate run before any test acts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android destroys a finished activity; here the test moves it on. */
    private void destroy() {
        // onFinished is reported only once this has run, so tests that expect "finished" call it
        // after checking that the activity is finishing.
        controller.pause().stop().destroy();
    }

    @Test
    public void successIsDeliveredAndFinishesTheActivity() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // A success marks the activity finishing, but "finished" is added only by the destroy that
        // follows.
        assertTrue(started.isFinishing());
        destroy();
        assertEquals(Arrays.asList("started", "result 0 0 ", "finished"), events);
    }

    @Test
    public void failedAttemptKeepsThePromptOpenForALaterSuccess() {
        // A failed attempt is reported as code 2 and leaves the activity open, so the same session
        // can still succeed.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        idle();
        assertFalse(started.isFinishing());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(started.isFinishing());
        // No "finished" appears because this test never destroys the activity.
        assertEquals(Arrays.asList("started", "result 2 0 ", "result 0 0 "), events);
    }

    @Test
    public void errorIsDeliveredWithCodeAndMessageAndFinishes() {
        // ERROR_HW_UNAVAILABLE is 1, so the event reads result 1, error 1 and the message given
        // here.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.ERROR_HW_UNAVAILABLE, "Sensor busy");
        idle();
        assertTrue(started.isFinishing());
        assertEquals(Arrays.asList("started", "result 1 1 Sensor busy"), events);
    }

    @Test
    public void cancelReportsNothingButStillEndsInOnFinished() {
        // A cancel from code delivers no authentication result, and only the destroy adds
        // "finished".
        started.cancel();
        idle();
        destroy();
        assertEquals(Arrays.asList("started", "finished"), events);
    }

    @Test
    public void onStartedComesOnceWhenTheActivityResumesAgain() {
        // Pausing and resuming again must not call onStarted a second time, so the list still
        // holds only "started".
        controller.pause().resume();
        idle();
        assertEquals(Collections.singletonList("started"), events);
    }
}
