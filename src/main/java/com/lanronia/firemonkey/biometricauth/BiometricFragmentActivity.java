/*
 * Shows a biometric prompt in its own activity and hands each outcome to a listener held in a
 * static field. start stores the listener and launches the activity. The first onResume passes the
 * activity to the listener's onStarted, after which the caller can call authenticate or cancel on
 * it. The prompt's callbacks all lead into notifyAuthenticationResult, which reports the result
 * and finishes the activity on success or error. onDestroy then reports onFinished.
 */
package com.lanronia.firemonkey.biometricauth;

import android.content.Context;
import android.content.Intent;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

// Hosts a BiometricPrompt and reports its result to a static listener.
public class BiometricFragmentActivity extends FragmentActivity {
    private static final String TAG = "BiometricFragmentActivity";
    /**
     * Static so that start can set it before the activity instance exists; every instance shares
     * it, and nothing in this class clears it.
     */
    private static BiometricFragmentActivityListener mListener;
    /**
     * Set by cancel so that the next result reaching notifyAuthenticationResult is not passed to
     * the listener; it is reset after that result.
     */
    private boolean mIsCancelling = false;
    /**
     * Makes onStarted fire only on the first onResume of this instance, not on later resumes.
     */
    private boolean mIsStarted = false;
    private BiometricPrompt mPrompt = null;

    // Authentication result:
    // Success - Success
    // Error - A non-recoverable error has been encountered. The authentication attempt was cancelled.
    // Failed - Authenticating against a valid fingerprint failed. Can try again.
    public static final int AUTHENTICATION_RESULT_SUCCESS = 0;
    public static final int AUTHENTICATION_RESULT_ERROR = 1;
    public static final int AUTHENTICATION_RESULT_FAILED = 2;

    public static void start(Context context,
                             BiometricFragmentActivityListener listener) {
        // Must be assigned before startActivity, because the new instance's onResume reads it.
        mListener = listener;
        Intent intent = new Intent(context, BiometricFragmentActivity.class);
        context.startActivity(intent);
    }

    private void notifyAuthenticationResult(int result, int errorCode, CharSequence errString) {
        // If we're cancelling, we don't notify the listener; only a failed attempt keeps the activity open.
        if (!mIsCancelling) {
            final BiometricFragmentActivityListener listener = mListener;
            if (listener != null) {
                listener.onAuthenticationResult(result, errorCode, errString);
            }
        }
        mIsCancelling = false;
        if (result != AUTHENTICATION_RESULT_FAILED) {
            finish();
        }
    }

    public void cancel() {
        if (mPrompt != null) {
            // Set before cancelAuthentication so that any callback that call triggers is already
            // suppressed.
            mIsCancelling = true;
            mPrompt.cancelAuthentication();
        }
    }

    public void authenticate(BiometricPrompt.PromptInfo promptInfo) {
        // The callbacks run on the main thread executor, so notifyAuthenticationResult and finish
        // are reached on the UI thread.
        mPrompt = new BiometricPrompt(this,
                ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      CharSequence errString) {
                        notifyAuthenticationResult(AUTHENTICATION_RESULT_ERROR, errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // Only errors carry a code and message; failed and successful attempts
                        // send 0 and an empty string.
                        notifyAuthenticationResult(AUTHENTICATION_RESULT_FAILED, 0, "");
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult result) {
                        notifyAuthenticationResult(AUTHENTICATION_RESULT_SUCCESS, 0, "");
                    }
                });
        mPrompt.authenticate(promptInfo);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mIsStarted) {
            mIsStarted = true;
            final BiometricFragmentActivityListener listener = mListener;
            if (listener != null) {
                listener.onStarted(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final BiometricFragmentActivityListener listener = mListener;
        if (listener != null) {
            listener.onFinished();
        }
    }
}
