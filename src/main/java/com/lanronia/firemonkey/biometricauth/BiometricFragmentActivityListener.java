/*
 * Callbacks for the biometric activity's start, each authentication result, and its destruction.
 */
package com.lanronia.firemonkey.biometricauth;

public interface BiometricFragmentActivityListener {
    void onStarted(BiometricFragmentActivity activity);
    void onFinished();
    void onAuthenticationResult(int result, int errorCode, CharSequence errString);
}
