/*
 * Reads a watch-version query into a WatchVersion: parseIQ runs until the closing query tag and
 * makes one item per watch_version element from its text.
 */
package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 获取手表版本号
 */
public class WatchVersionProvider implements IQProvider {

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        WatchVersion watchversion = new WatchVersion();
        boolean done = false;
        while(!done) {
            int eventType = parser.next();
            if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equals("watch_version"))) {
                boolean flag = false;
                WatchVersion.Item item = new WatchVersion.Item();
                // Stops at the first end tag of any name; nested start tags are skipped.
                while (!flag) {
                    int parserType = parser.next();
                    if (parserType == XmlPullParser.START_TAG) {
                        continue;
                    } else if (parserType == XmlPullParser.END_TAG) {
                        flag = true;
                    } else if (parserType == XmlPullParser.TEXT) {
                        item.setVersion(parser.getText());
                        // The item is added only once text arrives, so an empty watch_version
                        // element adds no item; further text events overwrite the version and add
                        // the same item again.
                        watchversion.addItem(item);
                    }
                }
            } else if ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals("query"))) {
                done = true;
            }
        }
        return watchversion;
    }

}
