/*
 * Builds an IQ that submits a data form inside a jabber:iq:register query. For each added item the
 * form holds a nick field and a name field, and the query ends with a command element whose value
 * is 0. addItem collects the items under a lock on the list, and they are written out in insertion
 * order.
 */
package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 用户名
 */
public class MUCNick extends IQ {

	/**
	 * Every accessor locks this list, so items added on one thread are seen whole when the IQ is
	 * written on another.
	 */
	private List<Item> items = new ArrayList<Item>();

	/**
	 * Returns an iterator over a copy of the items in the iq.
	 * 
	 * @return an iterator over a copy of the items in the iq.
	 */
	public Iterator getItems() {
		synchronized (items) {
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

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();

		buf.append("<query xmlns='jabber:iq:register'>").append(
				"<x xmlns='jabber:x:data' type='submit'>");
		// Each item yields two field elements, so two items produce four fields inside the same
		// form.
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.get(i);
				buf.append(item.toXML());
			}
		}

		buf.append(getExtensionsXML());
		buf.append("</x>");
		buf.append("<command>").append("0").append("</command>");
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {
		private String nick;
		private String room;

		public Item(String room, String nick) {
			this.nick = nick;
			this.room = room;
		}

		public String getNick() {
			return nick;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public String getRoom() {
			return room;
		}

		public void setRoom(String room) {
			this.room = room;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();

			buf.append("<field type='text-single' label='Familiar name of the user' var='nick' >");
			buf.append("<value>");
			// A null nick leaves the value element empty, while an empty nick writes two single
			// quotes as the value.
			if (this.getNick() != null) {
				if (this.getNick().isEmpty()) {
					buf.append("''");
				} else {
					buf.append(StringUtils.escapeForXML(this.getNick()));
				}

			}
			buf.append("</value>");
			buf.append("</field>");

			// The room value is sent in the field whose var is name.
			buf.append("<field type='text-single' label='Full name of the user' var='name' >");
			buf.append("<value>");
			if (this.getRoom() != null) {
				buf.append(StringUtils.escapeForXML(this.getRoom()));
			}
			buf.append("</value>");
			buf.append("</field>");
			return buf.toString();
		}
	}
}
