/*
 * Builds an IQ in the geo_fence namespace; the query carries one item element per added fence, in
 * insertion order, then any packet extensions. Each item extends ElectronicFenceItem, using its
 * name, data type, setter, times, date and address. It adds an operation type, an old name and a
 * centre point with a radius, and toXML uses the type to decide which attributes go out.
 */
package com.zenrivo.watchcontrol.muccontact;

import com.zenrivo.watchcontrol.item.ElectronicFenceItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 安全区域（电子围栏）
 * 
 */
public class SafeArea extends IQ {

	/**
	 * Every read and write of this list is synchronized on it.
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

		buf.append("<query xmlns='http://jabber.org/protocol/geo_fence'>");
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

	public static class Item extends ElectronicFenceItem {

        /**
         * toXML calls equals on this value, so it must be set before serializing.
         */
        private String type;
        public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
    
        /**
         * Written only when type is change.
         */
        private String oldname;
        public String getOldName() {
			return oldname;
		}

		public void setOldName(String newname) {
			this.oldname = newname;
		}

        /**
         * The double is written in Java's default text form, so 113.9 appears as
         * longitude='113.9'.
         */
        private double longitude; // 经度
        public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

        private double latitude;  // 纬度
        public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

        /**
         * Written as a plain integer, for example radius='200'.
         */
        private int radius;
        public int getRadius() {
			return radius;
		}

		public void setRadius(int raduis) {
			this.radius = raduis;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder();

			buf.append("<item");
			buf.append(" type='").append(StringUtils.escapeForXML(this.getType())).append("'");  
			buf.append(" name='").append(StringUtils.escapeForXML(this.getEFName())).append("'");
			// A del item sends only type and name, and change adds oldname. Every other type sends
			// the full set of fence attributes. For example, type del with name home gives <item
			// type='del' name='home'/>.
			if (!this.getType().equals("del")) {
				if (this.getType().equals("change")) {
					buf.append(" oldname='").append(StringUtils.escapeForXML(this.getOldName())).append("'");
				}
				// Numeric values are appended as they are, while the string values are escaped.
				buf.append(" datatype='").append(this.getEFDataType()).append("'");  
				buf.append(" setter='").append(StringUtils.escapeForXML(this.getEFSetter())).append("'");
				buf.append(" effecttime='").append(this.getEfEnterTime()).append("'");
				buf.append(" ineffecttime='").append(this.getEFExitTime()).append("'");
				buf.append(" effectivedate='").append(this.getEFEffectiveData()).append("'");
				buf.append(" longitude='").append(this.getLongitude()).append("'");
				buf.append(" latitude='").append(this.getLatitude()).append("'");
				buf.append(" radius='").append(this.getRadius()).append("'");
				buf.append(" address='").append(StringUtils.escapeForXML(this.getEFAddress())).append("'");
			}
			buf.append("/>");

			return buf.toString();
		}
	}
}
