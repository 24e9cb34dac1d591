/*
 * Single callback through which each new link state is handed to its listener.
 */
package com.zenrivo.watchcontrol.bluetooth;

public interface ConnectionListener {

	void onConnectionChanged(ConnectStatus status);
}
