/*
 * Parses a geo_fence IQ into a SafeArea, one item per item element; each fence's attributes are
 * read before skipping to the item's end tag.
 */
package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SafeAreaProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		SafeArea safeArea = new SafeArea();
		boolean done = false;

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					safeArea.addItem(parseItem(parser));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}

		return safeArea;
	}

	private SafeArea.Item parseItem(XmlPullParser parser) throws Exception {
		boolean done = false;
		SafeArea.Item item = new SafeArea.Item();
		
		item.setEFName(parser.getAttributeValue("", "name"));
		// Integer.valueOf throws NumberFormatException when any of these four attributes is
		// missing or not a number, which aborts the whole parse.
		item.setEFDataType(Integer.valueOf(parser.getAttributeValue("", "datatype")));
		item.setEFSetter(parser.getAttributeValue("", "setter"));
		item.setEFEnterTime(Integer.valueOf(parser.getAttributeValue("", "effecttime")));
		item.setEFExitTime(Integer.valueOf(parser.getAttributeValue("", "ineffecttime")));
		item.setEFEffectiveData(Integer.valueOf(parser.getAttributeValue("", "effectivedate")));
		
		// Latitude, longitude and radius are packed into one EFData string instead of the item's
		// own fields, for example 22.5|113.9|200. A missing attribute is appended as the text
		// null.
		StringBuffer data = new StringBuffer();
		data.append(parser.getAttributeValue("", "latitude")).append("|");
		data.append(parser.getAttributeValue("", "longitude")).append("|");
		data.append(parser.getAttributeValue("", "radius"));
		item.setEFData(data.toString());
		item.setEFAddress(parser.getAttributeValue("", "address"));
		
		// The type attribute is not read, so getType on a parsed item returns null.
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
