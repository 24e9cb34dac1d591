/*
 * Represents the watch-mode IQ. Items describe a mode with its type, connecting jid, start, end
 * and current times, plus integer sleep and total times, and they are collected in a list locked
 * on itself. getChildElementXML writes only a query in the watch_mode namespace with any
 * extensions, so added items stay on the object and do not appear in the XML.
 */
package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * 手表模式设置
 */
public class WatchMode extends IQ {
	private List<Item> items = new ArrayList();

	/**
	 * Gives an iterator over a copy taken under the lock, so later additions are not seen.
	 */
	public Iterator getItems() {
		synchronized (this.items) {
			return Collections.unmodifiableList(new ArrayList(this.items)).iterator();
		}
	}

	public void addItem(Item item) {
		synchronized (this.items) {
			this.items.add(item);
		}
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='http://jabber.org/protocol/watch_mode'>");
		buf.append(getExtensionsXML());

		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {

		private String modetype; // 模式
		private String connectjid; // 连接人jid
		private String starttime; //开始时间
		private String endtime; //结束时间
		private String currenttime; //当前时间
		/**
		 * sleeptime and totaltime are ints that default to 0; WatchModeProvider fills only the
		 * string fields, so these stay 0 on parsed items.
		 */
		private int sleeptime; //休眠时间
		private int totaltime; //总时间

		public int getSleeptime() {
			return sleeptime;
		}

		public void setSleeptime(int sleeptime) {
			this.sleeptime = sleeptime;
		}

		public int getTotaltime() {
			return totaltime;
		}

		public void setTotaltime(int totaltime) {
			this.totaltime = totaltime;
		}

		public String getModetype() {
			return this.modetype;
		}

		public void setModetype(String modetype) {
			this.modetype = modetype;
		}

		public String getConnectjid() {
			return this.connectjid;
		}

		public void setConnectjid(String connectjid) {
			this.connectjid = connectjid;
		}

		public String getStarttime() {
			return starttime;
		}

		public void setStarttime(String starttime) {
			this.starttime = starttime;
		}

		public String getEndtime() {
			return endtime;
		}

		public void setEndtime(String endtime) {
			this.endtime = endtime;
		}

		public String getCurrenttime() {
			return currenttime;
		}

		public void setCurrenttime(String currenttime) {
			this.currenttime = currenttime;
		}

	}
}
