package com.zenrivo.watchcontrol.bluetooth;

import java.util.UUID;

/**
 * The action and extra keys must match on the sending and the receiving side of the picker
 * broadcast.
 */
public class ConstantValue {

	/** Broadcast of the device picker's answer to MyBluetoothManager. */
	public static final String MY_BLUETOOTH_CONNECT_ACTION = "com.zenrivo.watchcontrol.bluetooth.MY_BLUETOOTH_CONNECT_ACTION";
	/** int extra: ordinal of BluetoothConnectStatus. */
	public static final String MY_BLUETOOTH_CONNECT_RESULT_KEY = "connect_result";
	/** String extra: MAC address of the picked device. */
	public static final String MY_BLUETOOTH_REMOTE_ADDRESS_KEY = "remote_address";

	/** RFCOMM service record, the Serial Port Profile UUID, both listened on and dialed. */
	public static final UUID gUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
