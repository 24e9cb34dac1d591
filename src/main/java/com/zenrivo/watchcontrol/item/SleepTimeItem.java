/*
 * Public mutable fields for one sleep window: start and end times plus an enabled flag.
 */
package com.zenrivo.watchcontrol.item;

public class SleepTimeItem {
    public int startTime;
    public int endTime;
    public boolean isEnabled;
}
