/*
 * Parses a watch_settings IQ into a MUCSetting that always holds exactly one item. The item's four
 * fields are filled from the matching child elements, and a field stays null when its element is
 * absent.
 */
package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MUCSettingProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MUCSetting mucSetting = new MUCSetting();
		MUCSetting.Item item = new MUCSetting.Item();
		boolean done = false;

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// Each inner loop reads the element's text and stops at the first end tag, which
				// is the element's own when it has no children. An empty element ends at once with
				// the field still null.
				if (parser.getName().equals("auto_sleep_mode_data")) {
					boolean done1 = false;
					while (!done1) {
						int eventType1 = parser.next();
						if (eventType1 == XmlPullParser.START_TAG) {
						} else if (eventType1 == XmlPullParser.END_TAG) {
							done1 = true;
						} else if (eventType1 == XmlPullParser.TEXT) {
							item.setTime(parser.getText());
						}
					}
				}
				// These checks are separate ifs, but after an inner loop the parser sits on an end
				// tag, which none of the later checks can match. So one start tag fills at most
				// one field.
				if (parser.getName().equals("location_frequency")) {
					boolean done2 = false;
					while (!done2) {
						int eventType2 = parser.next();
						if (eventType2 == XmlPullParser.START_TAG) {
						} else if (eventType2 == XmlPullParser.END_TAG) {
							done2 = true;
						} else if (eventType2 == XmlPullParser.TEXT) {
							item.setFrequency(parser.getText());
						}
					}
				}

				if (parser.getName().equals("auto_answer")) {
					boolean done3 = false;
					while (!done3) {
						int eventType3 = parser.next();
						if (eventType3 == XmlPullParser.START_TAG) {
						} else if (eventType3 == XmlPullParser.END_TAG) {
							done3 = true;
						} else if (eventType3 == XmlPullParser.TEXT) {
							item.setAutoanswer(parser.getText());
						}
					}
				}

				if (parser.getName().equals("mute_time")) {
					boolean done4 = false;
					while (!done4) {
						int eventType4 = parser.next();
						if (eventType4 == XmlPullParser.START_TAG) {
						} else if (eventType4 == XmlPullParser.END_TAG) {
							done4 = true;
						} else if (eventType4 == XmlPullParser.TEXT) {
							item.setQuiettime(parser.getText());
						}
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}
		// The item is added even when no field was found, so the result never has zero items.
		mucSetting.addItem(item);
		return mucSetting;
	}

}
