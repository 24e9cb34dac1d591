package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 用户状态 IQProvider
 */
public class UserStateProvider implements IQProvider {
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		UserState userState = new UserState();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			// Each state start tag adds one item; anything else is skipped until the closing query
			// tag.
			if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals("state")))
				userState.addItem(parseItem(parser));
			else if ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals("query")))
				done = true;
		}
		return userState;
	}

	/**
	 * Stops at the first text event, so the state item holds only the first text piece; a state
	 * element with no text ends at its own end tag.
	 */
	private UserState.Item parseItem(XmlPullParser parser) throws Exception {
		boolean done = false;
		UserState.Item item = new UserState.Item();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
				continue;
			if (eventType == XmlPullParser.END_TAG) {
				done = parser.getName().equals("state");
				continue;
			}
			if (eventType == XmlPullParser.TEXT) {
				item.setState(parser.getText());
				done = true;
			}
		}
		return item;
	}
}
