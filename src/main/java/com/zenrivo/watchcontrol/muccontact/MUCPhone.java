/*
 * Builds an IQ in the jid_number namespace; the query lists one empty item element per added item,
 * in insertion order, then any packet extensions. MUCPhoneProvider reads the same item shapes
 * back.
 */
package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MUCPhone extends IQ {

	/**
	 * String values meant for an item's type attribute.
	 */
	public static class Type {
		public static final String PHONE = "phone";
		public static final String IMEI = "imei";
	}

	/**
	 * Every access goes through a block synchronized on this list.
	 */
	private List<MUCPhone.Item> items = new ArrayList<MUCPhone.Item>();

	/**
	 * Returns an iterator over a copy of the items in the iq.
	 * 
	 * @return an iterator over a copy of the items in the iq.
	 */
	public Iterator getItems() {
		synchronized (items) {
			return Collections.unmodifiableList(
					new ArrayList<MUCPhone.Item>(items)).iterator();
		}
	}

	/**
	 * Adds an item to the iq.
	 * 
	 * @param item
	 *            a item to be added.
	 */
	public void addItem(MUCPhone.Item item) {
		synchronized (items) {
			items.add(item);
		}
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();

		buf.append("<query xmlns='http://jabber.org/protocol/jid_number'>");
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				MUCPhone.Item item = (MUCPhone.Item) items.get(i);
				buf.append(item.toXML());
			}
		}

		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {
		private String phone;
		private String type;
		private String jid;

		public String getPhone() {
			return phone;
		}

		public String getJid() {
			return jid;
		}

		public String getType() {
			return type;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		/**
		 * Each attribute is left out when its field is null. An item with only a jid becomes <item
		 * jid='...'/>, and one with no fields set becomes <item/>. Attribute values are escaped
		 * for XML.
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();

			buf.append("<item");
			if (this.getJid() != null) {
				buf.append(" jid='").append(StringUtils.escapeForXML(this.getJid())).append("'");
			}
			if (this.getType() != null) {
				buf.append(" type='").append(StringUtils.escapeForXML(this.getType())).append("'");
			}
			if (this.getPhone() != null) {
				// The phone field goes out under the attribute name number.
				buf.append(" number='").append(StringUtils.escapeForXML(this.getPhone())).append("'");
			}
			buf.append("/>");
			return buf.toString();
		}
	}
}
