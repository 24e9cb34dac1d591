/*
 * Builds the user-info query IQ that reports device details. Each Item carries a model, OS
 * version, app version and service provider, and getChildElementXML writes every item's fields in
 * order inside a query element in the users_info namespace, then any extensions. The item list is
 * locked on itself for each add, snapshot read and serialization.
 */
package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 获取用户信息 IQ
 * 
 *         获取系统信息
 * 
 */
public class UserInfo extends IQ {
	private List<Item> items = new ArrayList();

	/**
	 * Iterates a copy taken under the lock, so it does not change when items are added later and
	 * cannot remove items.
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
		buf.append("<query xmlns='http://jabber.org/protocol/users_info'>");
		synchronized (this.items) {
			for (int i = 0; i < this.items.size(); i++) {
				Item phone = (Item) this.items.get(i);
				buf.append(phone.toXML());
			}
		}
		buf.append(getExtensionsXML());

		buf.append("</query>");
		return buf.toString();
	}

	public static class Item {

		private String modle; // 型号

		private String os_version; // 操作系统版本号

		private String app_version; // 客户端版本号

		private String service_provider; // 电信运营商

		public String getModle() {
			return this.modle;
		}

		public void setModle(String modle) {
			this.modle = modle;
		}

		public String getOs_version() {
			return this.os_version;
		}

		public void setOs_version(String oversion) {
			this.os_version = oversion;
		}

		public String getApp_version() {
			return this.app_version;
		}

		public void setApp_version(String appversion) {
			this.app_version = appversion;
		}

		public String getService_provider() {
			return this.service_provider;
		}

		public void setService_provider(String serviceprovider) {
			this.service_provider = serviceprovider;
		}

		/**
		 * Writes the five elements in a fixed order, model, os, os_version, app_version and
		 * service_provider, with each field value XML-escaped through StringUtils.
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<model>").append(StringUtils.escapeForXML(getModle())).append("</model>");
			// The os element always carries the fixed text Android, whatever the item holds.
			buf.append("<os>").append("Android").append("</os>");
			buf.append("<os_version>").append(StringUtils.escapeForXML(getOs_version())).append("</os_version>");
			buf.append("<app_version>").append(StringUtils.escapeForXML(getApp_version())).append("</app_version>");
			buf.append("<service_provider>").append(StringUtils.escapeForXML(getService_provider())).append("</service_provider>");
			return buf.toString();
		}
	}

}
