/*
 * A plain holder of four public mode fields with no behaviour.
 */
package com.zenrivo.watchcontrol.utils;

public class WatchMode {
	public int totaltime;
	public int modetype;
	public int sleeptime;
	public String followid;
}
