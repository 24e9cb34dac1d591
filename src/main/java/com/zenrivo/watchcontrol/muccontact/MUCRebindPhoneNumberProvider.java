/*
 * Parses a reply into a MUCRebindPhoneNumber: each text event inside the query, up to the closing
 * query tag, becomes one item built from that text.
 */
package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MUCRebindPhoneNumberProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MUCRebindPhoneNumber mucPhone = new MUCRebindPhoneNumber();
		boolean done = false;

		while (!done) {
			int eventType = parser.next();
			// Start tags are not checked, so text from any child element becomes an item.
			if (eventType == XmlPullParser.TEXT) {
				MUCRebindPhoneNumber.Item item = new MUCRebindPhoneNumber.Item(
						parser.getText());
				mucPhone.addItem(item);
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}

		return mucPhone;
	}

}
