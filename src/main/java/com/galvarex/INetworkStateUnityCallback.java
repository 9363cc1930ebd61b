/*
 * Callback through which network connectivity changes reach Unity's side.
 */
package com.galvarex;

/**
 * Implemented on Unity's side (an AndroidJavaProxy) to hear network status changes.
 */
public interface INetworkStateUnityCallback {
    void StatusChanged(boolean isConnected);
}
