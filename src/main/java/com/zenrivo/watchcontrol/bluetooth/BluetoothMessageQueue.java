package com.zenrivo.watchcontrol.bluetooth;

import java.util.LinkedList;

/**
 * Messages waiting for the RFCOMM link, first in first out. Each entry is one payload as
 * PackManager.packToBT builds it; MyBluetoothManager frames it when it sends it.
 */
public class BluetoothMessageQueue {

	/**
	 * Static and shared by every caller; all access goes through the synchronized methods, which
	 * lock on the class.
	 */
	private static final LinkedList<byte[]> sMsgQueue = new LinkedList<byte[]>();

	public static synchronized boolean isEmpty() {
		return sMsgQueue.isEmpty();
	}

	/**
	 * Takes the oldest message out of the queue, or returns null when it is empty.
	 */
	public static synchronized byte[] pollMsg() {
		return sMsgQueue.poll();
	}
}
