/*
 * Parses a jid_number IQ reply into a MUCPhone, one item per item element, skipping each item's
 * content up to its end tag.
 */
package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MUCPhoneProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MUCPhone mucPhone = new MUCPhone();
		boolean done = false;

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					MUCPhone.Item item = parseItem(parser);
					mucPhone.addItem(item);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}

		return mucPhone;
	}

	private MUCPhone.Item parseItem(XmlPullParser parser) throws Exception {
		boolean done = false;
		MUCPhone.Item item = new MUCPhone.Item();
		// The attribute count decides the shape. Exactly one attribute is read as jid; any other
		// count is read as type and number. So an item carrying jid plus another attribute leaves
		// jid unset.
		if (parser.getAttributeCount() == 1) {
			item.setJid(parser.getAttributeValue("", "jid"));
		} else {
			item.setType(parser.getAttributeValue("", "type"));
			item.setPhone(parser.getAttributeValue("", "number"));
		}

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {

			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					done = true;
				}
			}
		}
		return item;
	}

}
