/*
 * Builds the short-number query IQ. Callers add Item objects, each holding one short number, and
 * getChildElementXML writes them in insertion order inside a query element in the short_number
 * namespace, followed by any packet extensions. The item list is locked on itself for each add,
 * read and serialization, so these calls can come from different threads.
 */
package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * 短号设置/获取 IQ
 */
public class ShortNumber extends IQ {
    private List<Item> items = new ArrayList();

    /**
     * Returns an iterator over a copy taken under the lock, so items added later are not seen and
     * the iterator cannot remove anything.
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
        buf.append("<query xmlns='http://jabber.org/protocol/short_number'>");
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

        private String shortnumber; // 短号

        public String getShortNumber() {
            return this.shortnumber;
        }

        public void setShortNumber(String shortnumber) {
            this.shortnumber = shortnumber;
        }


        public String toXML() {
            StringBuilder buf = new StringBuilder();

            // A null number writes nothing, so such an item adds no element to the query.
            if (getShortNumber() != null) {
                buf.append("<short_number>");
                buf.append(getShortNumber()).append("</short_number>");
            }
            return buf.toString();
        }
    }

}
