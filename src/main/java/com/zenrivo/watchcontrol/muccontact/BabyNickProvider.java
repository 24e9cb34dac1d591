/*
 * Parses an IQ reply into a BabyNick: it reads events up to the closing query tag, and each
 * baby_nick element becomes one item whose nick is that element's text.
 */
package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class BabyNickProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		BabyNick babyNick = new BabyNick();
		boolean done = false;

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// The name is matched case-sensitively here but case-insensitively in parseItem.
				if (parser.getName().equals("baby_nick")) {
					babyNick.addItem(parseItem(parser));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}

		return babyNick;
	}

	private BabyNick.Item parseItem(XmlPullParser parser) throws Exception {
		boolean done = false;
		BabyNick.Item item = new BabyNick.Item();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				continue;
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equalsIgnoreCase("baby_nick")) {
					// An empty element such as <baby_nick/> reaches its end tag with no text, so
					// the nick becomes an empty string rather than null.
					if (item.getNick() == null || item.getNick().isEmpty()) {
						item.setNick("");
						done = true;
					}
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (parser.getText() == null || parser.getText().isEmpty()) {
					item.setNick("");
				} else {
					item.setNick(parser.getText());
				}
				// The first text event ends the item, so the element's end tag is left for the
				// caller's loop, which ignores it.
				done = true;
			}
		}
		return item;
	}

}
