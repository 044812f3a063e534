package com.lanronia.firemonkey.medialibrary;

/**
 * Specifies how the picker needs to be presented to the user.
 */
public enum PickerPresentation {

    /**
     * Uses the legacy picker policy.
     */
    LEGACY,

    /**
     * Use the latest picker policy available on the platform.
     */
    LATEST
}
