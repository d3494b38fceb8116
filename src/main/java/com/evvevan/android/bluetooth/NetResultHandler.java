/*
 * Callback pair through which an upload reports success or failure.
 */
package com.evvevan.android.bluetooth;

public interface NetResultHandler {
    void onSuccess();
    void onFailed();
}
