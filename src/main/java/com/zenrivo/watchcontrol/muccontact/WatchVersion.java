package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks for the firmware version of a watch
 */
public class WatchVersion extends IQ {
	/**
	 * Guarded by its own monitor; getItems and addItem both lock it.
	 */
	private List<Item> items = new ArrayList<Item>();

	public Iterator getItems() {
		synchronized (this.items) {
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
		buf.append("<query xmlns='http://jabber.org/protocol/watch_version'>");
		// Items are never written into the request; they are only read back through getItems.
		buf.append(getExtensionsXML());

		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {
		/**
		 * Kept as the string it was given; nothing here parses or compares it.
		 */
		private String version;

		public String getVersion() {
			return this.version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
	}
}
