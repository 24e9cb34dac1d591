/*
 * Reads a watch-location query into a WatchLocation holding a single item. parseIQ walks events
 * until the closing query tag and fills the item from the text of the room_jid, locationmode,
 * longitude, latitude, batterypercent and locationtimestamp elements. A repeated element
 * overwrites the earlier value.
 */
package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 获取手表位置等 IQProvider
 */
public class WatchLocationProvider implements IQProvider {

	public IQ parseIQ(XmlPullParser parser) throws Exception {
		WatchLocation watchLocation = new WatchLocation();
		// One item is shared by every branch, so values from all recognised elements end up on the
		// same object.
		WatchLocation.Item item = new WatchLocation.Item();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();

			if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals("room_jid"))) {
				// Each branch runs the same inner loop: nested start tags are skipped, text is
				// stored, and the first end tag of any name ends the loop.
				boolean flag = false;
				while (!flag) {
					int parserType = parser.next();
					if (parserType == XmlPullParser.START_TAG) {
						continue;
					} else if (parserType == XmlPullParser.END_TAG) {
						flag = true;
					} else if (parserType == XmlPullParser.TEXT) {
						item.setRoomJid(parser.getText());
					}
				}
			} else if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals("locationmode"))) {
				boolean flag = false;
				while (!flag) {
					int parserType = parser.next();
					if (parserType == XmlPullParser.START_TAG) {
						continue;
					} else if (parserType == XmlPullParser.END_TAG) {
						flag = true;
					} else if (parserType == XmlPullParser.TEXT) {
						item.setMode(parser.getText());
					}
				}
			} else if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals("longitude"))) {
				boolean flag = false;
				while (!flag) {
					int parserType = parser.next();
					if (parserType == XmlPullParser.START_TAG) {
						continue;
					} else if (parserType == XmlPullParser.END_TAG) {
						flag = true;
					} else if (parserType == XmlPullParser.TEXT) {
						// Longitude, latitude and battery are kept as the raw text; no number
						// parsing happens while reading.
						item.setLongitude(parser.getText());
					}
				}
			} else if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals("latitude"))) {
				boolean flag = false;
				while (!flag) {
					int parserType = parser.next();
					if (parserType == XmlPullParser.START_TAG) {
						continue;
					} else if (parserType == XmlPullParser.END_TAG) {
						flag = true;
					} else if (parserType == XmlPullParser.TEXT) {
						item.setLatitude(parser.getText());
					}
				}
			} else if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals("batterypercent"))) {
				boolean flag = false;
				while (!flag) {
					int parserType = parser.next();
					if (parserType == XmlPullParser.START_TAG) {
						continue;
					} else if (parserType == XmlPullParser.END_TAG) {
						flag = true;
					} else if (parserType == XmlPullParser.TEXT) {
						item.setBattery(parser.getText());
					}
				}
			} else if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals("locationtimestamp"))) {
				boolean flag = false;
				while (!flag) {
					int parserType = parser.next();
					if (parserType == XmlPullParser.START_TAG) {
						continue;
					} else if (parserType == XmlPullParser.END_TAG) {
						flag = true;
					} else if (parserType == XmlPullParser.TEXT) {
						item.setTime(parser.getText());
					}
				}
			} else if ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals("query")))
				done = true;
		}
		// Added once after the loop rather than per element, so the IQ holds exactly one item even
		// when none of the elements appeared.
		watchLocation.addItem(item);
		return watchLocation;
	}

}
