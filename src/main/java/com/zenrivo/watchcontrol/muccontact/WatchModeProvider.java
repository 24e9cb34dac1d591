/*
 * Reads a watch-mode query into a WatchMode. parseIQ loops until the closing query tag and creates
 * one item per watchmode element. For each known child tag, it hands the parser to parseItem with
 * a numeric code that picks which field to set.
 */
package com.zenrivo.watchcontrol.muccontact;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 查询手表模式
 */
public class WatchModeProvider implements IQProvider {
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		WatchMode watchMode = new WatchMode();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();

			// Inside a watchmode element, unknown child tags are passed over and only the
			// watchmode end tag closes the item, so end tags of nested elements do not cut it
			// short.
			if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals("watchmode"))) {
				boolean flag = false;
				WatchMode.Item item = new WatchMode.Item();
				while (!flag) {
					int parserType = parser.next();
					if (parserType == XmlPullParser.START_TAG) {
						if ((parser.getName() != null) && (parser.getName().equals("modetype"))) {
							parseItem(parser, item, 0);
						} else if ((parser.getName() != null) && (parser.getName().equals("connectjid"))) {
							parseItem(parser, item, 1);
						} else if ((parser.getName() != null) && (parser.getName().equals("starttime"))) {
							parseItem(parser, item, 2);
						} else if ((parser.getName() != null) && (parser.getName().equals("endtime"))) {
							parseItem(parser, item, 3);
						} else if ((parser.getName() != null) && (parser.getName().equals("curtime"))) {
							parseItem(parser, item, 4);
						}
					} else if (parserType == XmlPullParser.END_TAG) {
						if ((parser.getName() != null) && (parser.getName().equals("watchmode"))) {
							flag = true;
						}
					}
				}
				// Added even when no known child appeared, leaving all string fields null.
				watchMode.addItem(item);
			} else if ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals("query"))) {
				done = true;
			}
		}
		return watchMode;
	}

	/**
	 * Consumes events up to the first end tag, normally the child's own, and stores text through
	 * the setter chosen by type: 0 mode type, 1 connect jid, 2 start time, 3 end time, 4 current
	 * time. Any other code reads the element but sets nothing, and an empty element stores
	 * nothing.
	 */
	private void parseItem(XmlPullParser parser, WatchMode.Item item, int type)
			throws XmlPullParserException, IOException {
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				continue;
			} else if (eventType == XmlPullParser.END_TAG) {
				done = true;
			} else if (eventType == XmlPullParser.TEXT) {
				switch (type) {
				case 0:
					item.setModetype(parser.getText());
					break;
				case 1:
					item.setConnectjid(parser.getText());
					break;
				case 2:
					item.setStarttime(parser.getText());
					break;
				case 3:
					item.setEndtime(parser.getText());
					break;
				case 4:
					item.setCurrenttime(parser.getText());
					break;
				}
			}
		}
	}
}
