package com.zenrivo.watchcontrol.bluetooth;

/**
 * Result of sending one payload frame.
 */
public enum TransferState {
	/**
	 * The only value, so a caller learns no more than that the frame's send has ended.
	 */
	TRANSFER_END
}
