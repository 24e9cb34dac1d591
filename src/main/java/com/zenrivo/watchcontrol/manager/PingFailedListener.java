/*
 * Single-method callback interface; implementers react when pingFailed is invoked.
 */
package com.zenrivo.watchcontrol.manager;

public interface PingFailedListener {
    public void pingFailed();
}
