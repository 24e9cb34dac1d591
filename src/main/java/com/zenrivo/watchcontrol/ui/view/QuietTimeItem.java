/*
 * Mutable data holder for one row that QuietTimeAdapter binds.
 */
package com.zenrivo.watchcontrol.ui.view;

public class QuietTimeItem {

    public int startTime;

    public int endTime;

    public int repeat;

    public boolean isEnabled;
}
