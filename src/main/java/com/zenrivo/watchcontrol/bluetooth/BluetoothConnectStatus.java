package com.zenrivo.watchcontrol.bluetooth;

/**
 * Answer of the device picker. It travels as its ordinal in an int extra of
 * ConstantValue.MY_BLUETOOTH_CONNECT_ACTION.
 */
public enum BluetoothConnectStatus {
	/**
	 * The receiver reads the int extra by ordinal, so reordering these values changes what a
	 * broadcast means.
	 */
	SUCCESS, FAILED
}
