package com.zenrivo.watchcontrol.bluetooth;

/**
 * State of the RFCOMM link to the watch, as MyBluetoothManager reports it to its
 * ConnectionListener.
 */
public enum ConnectStatus {
	/**
	 * Listeners receive these by value, so a new state has to be handled in every
	 * ConnectionListener.
	 */
	IDLE, CONNECTING, CONNECTED, FAILED, LOST, REFUSE
}
