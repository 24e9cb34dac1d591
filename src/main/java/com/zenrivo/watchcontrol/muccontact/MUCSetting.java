/*
 * Builds an IQ in the watch_settings namespace. Each item adds up to four child elements,
 * auto_sleep_mode_data, location_frequency, auto_answer and mute_time, one for each field that is
 * set. MUCSettingProvider parses the same elements back into a single item.
 */
package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 设置
 */
public class MUCSetting extends IQ {
	/**
	 * Synchronized on itself in getItems, addItem and getChildElementXML.
	 */
	private List<Item> items = new ArrayList<Item>();

	/**
	 * Returns an iterator over an unmodifiable snapshot, so items added afterwards are not seen.
	 */
	public Iterator getItems() {
		synchronized (items) {
			return Collections.unmodifiableList(new ArrayList<Item>(items))
					.iterator();
		}
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='http://jabber.org/protocol/watch_settings'>");
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Item item = (Item) items.get(i);
				buf.append(item.toXML());
			}
		}

		// Extensions follow the items inside the query element.
		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}

	public void addItem(MUCSetting.Item item) {
		synchronized (items) {
			items.add(item);
		}
	}

	public static class Item {

		private String time;
		private String frequency;
		private String autoanswer;
		private String quiettime;

		public String getQuiettime() {
			return quiettime;
		}

		public void setQuiettime(String quiettime) {
			this.quiettime = quiettime;
		}

		public String getAutoanswer() {
			return autoanswer;
		}

		public void setAutoanswer(String autoanswer) {
			this.autoanswer = autoanswer;
		}

		public String getFrequency() {
			return frequency;
		}

		public void setFrequency(String frequency) {
			this.frequency = frequency;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		/**
		 * A null field is skipped, so an item holding only a frequency of, say, 60 produces just
		 * <location_frequency>60</location_frequency>.
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();

			// Element order is fixed here, not set by the order the setters ran in.
			if (this.getTime() != null) {
				buf.append("<auto_sleep_mode_data>").append(StringUtils.escapeForXML(this.getTime()))
						.append("</auto_sleep_mode_data>");
			}

			if (this.getFrequency() != null) {
				buf.append("<location_frequency>")
						.append(StringUtils.escapeForXML(this.getFrequency()))
						.append("</location_frequency>");
			}

			if (this.getAutoanswer() != null) {
				buf.append("<auto_answer>").append(StringUtils.escapeForXML(this.getAutoanswer()))
						.append("</auto_answer>");
			}

			if (this.getQuiettime() != null) {
				buf.append("<mute_time>").append(StringUtils.escapeForXML(this.getQuiettime()))
						.append("</mute_time>");
			}

			return buf.toString();
		}

	}

}
