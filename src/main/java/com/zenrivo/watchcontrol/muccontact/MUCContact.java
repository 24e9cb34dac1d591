package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Emergency contacts of a watch
 */
public class MUCContact extends IQ {

	/**
	 * Items are only read back through getItems; getChildElementXML never writes them, so adding
	 * one does not change the request.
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
	 * The request is an empty query; the watch is named by the address of the iq.
	 */
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();

		buf.append("<query xmlns='http://jabber.org/protocol/emergency_contacts'>");
		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {
		private String jid;
		private String phone;
		private String nick;

		/**
		 * The jid is the only value the constructor sets; phone and nick stay null until their
		 * setters are called.
		 */
		public Item(String jid) {
			this.jid = jid;
		}

		public String getJid() {
			return jid;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getNick() {
			return nick;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}
	}
}
