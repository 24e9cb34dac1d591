/*
 * Builds the watch-state query IQ. Callers add Item objects holding a watch jid and state, and
 * getChildElementXML writes one item element per entry inside a query in the watch_state
 * namespace, followed by extensions. The list is locked on itself for every add, copy and
 * serialization, so these calls may come from different threads.
 */
package com.zenrivo.watchcontrol.muccontact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * 用户状态 IQ
 */
public class UserState extends IQ {
    private List<Item> items = new ArrayList();

    /**
     * Returns an iterator over a copy, so it stays fixed if items are added afterwards and cannot
     * remove items.
     */
    public Iterator getItems() {
        synchronized (this.items) {
            return Collections.unmodifiableList(new ArrayList(this.items)).iterator();
        }
    }

    public void addItem(Item phone) {
        synchronized (this.items) {
            this.items.add(phone);
        }
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns='http://jabber.org/protocol/watch_state'>");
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
        private String jid; // 手表唯一标识符
        private String state; // 手表工作状态

        public String getJid() {
            return this.jid;
        }

        public void setJid(String watchjid) {
            this.jid = watchjid;
        }

        public String getState() {
            return this.state;
        }

        public void setState(String watchstate) {
            this.state = watchstate;
        }

        /**
         * Emits the jid only, as an attribute, and leaves it out when null or empty, giving a bare
         * item element; the state value is not part of the output. For example, jid w1 gives <item
         * jid='w1'/>.
         */
        public String toXML() {
            StringBuilder buf = new StringBuilder();
            buf.append("<item");
            if (this.jid != null && !this.jid.isEmpty()) {
                buf.append(" jid='").append(this.jid).append("'");
            }
            buf.append("/>");

            return buf.toString();
        }
    }

}
