/*
 * Holds one emergency contact for a watch: phone, jid and nick strings plus an int order, each set
 * and read as given without checks.
 */
package com.zenrivo.watchcontrol.item;

public class EmergencyContactItem {
    private String contactPhone, contactJid, nick;
    /**
     * Order starts at 0 when never set; this class does not sort or renumber contacts by it.
     */
    private int order;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getContactJid() {
        return contactJid;
    }

    public void setContactJid(String contactJid) {
        this.contactJid = contactJid;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }
}
