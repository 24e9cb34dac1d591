package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The name the user gives a watch
 */
public class BabyNick extends IQ {

	/**
	 * Guarded by its own monitor: getItems, addItem and getChildElementXML all lock this list
	 * before touching it.
	 */
	private List<Item> items = new ArrayList<Item>();

	/**
	 * Returns an iterator over a copy of the items in the iq.
	 * 
	 * @return an iterator over a copy of the items in the iq.
	 */
	public Iterator getItems() {
		synchronized (items) {
			// The copy is taken under the lock, so a caller iterating later never sees items added
			// afterwards and cannot change the list through the iterator.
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
	 * A get carries no item and so is an empty query; a set carries the new nick.
	 */
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();

		buf.append("<query xmlns='http://jabber.org/protocol/baby_nick'>");
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.get(i);
				// Items are written in the order they were added, before any extensions.
				buf.append(item.toXML());
			}
		}

		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {
		private String nick;

		public String getNick() {
			return nick;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		/**
		 * An empty nick is written as an empty element; a null nick writes nothing.
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();

			if (this.getNick() != null) {
				// The nick is escaped, so markup characters in it cannot break the query element.
				buf.append("<baby_nick>").append(StringUtils.escapeForXML(this.getNick()))
						.append("</baby_nick>");
			}
			return buf.toString();
		}
	}
}
