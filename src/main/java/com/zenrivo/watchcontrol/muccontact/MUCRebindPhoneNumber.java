package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Binds a new phone number to the account
 */
public class MUCRebindPhoneNumber extends IQ {

	/**
	 * Guarded by its own monitor; every read and write below locks it.
	 */
	private List<Item> items = new ArrayList<Item>();

	/**
	 * Returns an iterator over a copy of the items in the iq.
	 * 
	 * @return an iterator over a copy of the items in the iq.
	 */
	public Iterator getItems() {
		synchronized (items) {
			// Copied under the lock, so later adds do not show up in an iterator already returned.
			return Collections.unmodifiableList(new ArrayList<Item>(items))
					.iterator();
		}
	}

	/**
	 * Adds an item to the iq.
	 * 
	 * @param item
	 *            a item to be added.
	 */
	public void addItem(Item item) {
		synchronized (items) {
			items.add(item);
		}
	}

	/**
	 * The request carries the new phone number; in a reply each text becomes an item.
	 */
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();

		buf.append("<query xmlns='http://jabber.org/protocol/rebind_phone'>");
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.get(i);
				// Each item becomes one phone element, in the order added.
				buf.append(item.toXML());
			}
		}

		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {
		private String text;

		public Item(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();

			// An item with null text adds no element at all; empty text still writes an empty
			// phone element. The text is escaped before it is written.
			if (this.getText() != null) {
				buf.append("<phone>").append(StringUtils.escapeForXML(this.getText()))
						.append("</phone>");
			}
			return buf.toString();
		}
	}
}
