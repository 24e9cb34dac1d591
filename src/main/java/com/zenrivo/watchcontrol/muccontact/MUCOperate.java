/*
 * Builds an admin IQ in the zzdc_muc#admin namespace; the query holds the items in insertion
 * order, followed by any packet extensions. One item can carry several changes at once: owner,
 * member and none affiliations, a family message, a command and a list of emergency contacts. Each
 * part is written only when its field is set.
 */
package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MUCOperate extends IQ {

	/**
	 * Locked on itself in addItem, getItems and getChildElementXML, so the list may be filled from
	 * another thread.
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

		buf.append("<query xmlns='http://jabber.org/protocol/zzdc_muc#admin'>");
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.get(i);
				buf.append(item.toXML());
			}
		}

		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}

	/**
	 * Every field starts null, and an item with nothing set contributes an empty string to the
	 * query.
	 */
	public static class Item {

		private List<String> jids;
		private String adminjid;
		private String memberjid;
		private String deljid;
		private String msg;
		private String commond;
		private String nick;
		private String phone;

		public String getCommond() {
			return commond;
		}

		public void setCommond(String commond) {
			this.commond = commond;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		public String getDeljid() {
			return deljid;
		}

		public void setDeljid(String deljid) {
			this.deljid = deljid;
		}

		public String getAdminjid() {
			return adminjid;
		}

		public void setAdminjid(String adminjid) {
			this.adminjid = adminjid;
		}

		public String getMemberjid() {
			return memberjid;
		}

		public void setMemberjid(String memberjid) {
			this.memberjid = memberjid;
		}

		public String getNick() {
			return nick;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public List<String> getJids() {
			return jids;
		}

		public void setJids(List<String> jids) {
			this.jids = jids;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		/**
		 * Parts come out in a fixed order (owner, member, none, message, command, contacts),
		 * whatever order the setters ran in.
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();

			if (this.getAdminjid() != null) {
				buf.append("<item affiliation='owner' jid='")
						.append(StringUtils.escapeForXML(this.getAdminjid())).append("'/>");
			}
			if (this.getMemberjid() != null) {
				buf.append("<item affiliation='member' jid='")
						.append(StringUtils.escapeForXML(this.getMemberjid())).append("'/>");
			}
			// A set deljid is sent as an item with affiliation none.
			if (this.getDeljid() != null) {
				buf.append("<item affiliation='none' jid='")
						.append(StringUtils.escapeForXML(this.getDeljid())).append("'/>");
			}
			if (this.getMsg() != null) {
				buf.append("<family_msg>").append(StringUtils.escapeForXML(this.getMsg()))
						.append("</family_msg>");
			}
			if (this.getCommond() != null) {
				buf.append("<command>").append(StringUtils.escapeForXML(this.getCommond()))
						.append("</command>");
			}
			// An empty list is treated like null, so no empty emergency_contacts element is
			// written; a list of two jids yields two item elements inside it.
			if (this.getJids() != null && this.getJids().size() != 0) {
				buf.append("<emergency_contacts>");
				for (String jid : this.getJids()) {
					buf.append("<item jid='").append(StringUtils.escapeForXML(jid)).append("'/>");
				}
				buf.append("</emergency_contacts>");
			}

			return buf.toString();
		}

	}

}
