/*
 * Answers every ping IQ with a new empty Ping and reads nothing from the parser, leaving its
 * position unchanged.
 */
package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		Ping ping = new Ping();
		return ping;
	}

}
