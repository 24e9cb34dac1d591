/*
 * Builds a watch-location request as an IQ whose body is an empty query in the watch_location
 * namespace plus any extensions. Item records hold one location as strings; items collected with
 * addItem are kept apart and read back through getItems, not written into the XML.
 */
package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks for the last known location of a watch
 */
public class WatchLocation extends IQ {
	private List<Item> items = new ArrayList<Item>();

	public Iterator getItems() {
		synchronized (this.items) {
			// Copies under the lock, so a caller can iterate while addItem runs on another thread;
			// the copy is read-only.
			return Collections.unmodifiableList(new ArrayList<Item>(this.items)).iterator();
		}
	}

	public void addItem(Item item) {
		synchronized (this.items) {
			this.items.add(item);
		}
	}

	/**
	 * The request is always an empty query; the watch is named by the address of the iq.
	 */
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='http://jabber.org/protocol/watch_location'>");
		// Extensions go inside the query, before it closes.
		buf.append(getExtensionsXML());

		buf.append("</query>");
		return buf.toString();
	}

	/**
	 * One reported location; every field, coordinates and battery included, is an unparsed string
	 * and starts null.
	 */
	public static class Item {
		private String roomjid;
		private String mode;
		private String longitude;
		private String latitude;
		private String battery;
		private String time;

		public String getRoomJid() {
			return this.roomjid;
		}

		public void setRoomJid(String roomjid) {
			this.roomjid = roomjid;
		}

		public String getMode() {
			return this.mode;
		}

		public void setMode(String mode) {
			this.mode = mode;
		}

		public String getLongitude() {
			return this.longitude;
		}

		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}

		public String getLatitude() {
			return this.latitude;
		}

		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}

		public String getBattery() {
			return this.battery;
		}

		public void setBattery(String battery) {
			this.battery = battery;
		}

		public String getTime() {
			return this.time;
		}

		public void setTime(String time) {
			this.time = time;
		}
	}
}
