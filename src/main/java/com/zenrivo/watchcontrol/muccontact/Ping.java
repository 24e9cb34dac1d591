/*
 * Builds an XMPP ping request whose whole body is one empty ping element.
 */
package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;

/**
 * XMPP ping (urn:xmpp:ping)
 */
public class Ping extends IQ {

	public String getChildElementXML() {
		return "<ping xmlns='urn:xmpp:ping'/>";
	}
}
