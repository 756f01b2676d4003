package com.library.gcmandroid;

/**
 * Hears the GCM registration id and debug messages.
 */
public interface NotifyAction {

    void OnRegisterIdReceived(String regId);

    void OnDebug(String message);
}
