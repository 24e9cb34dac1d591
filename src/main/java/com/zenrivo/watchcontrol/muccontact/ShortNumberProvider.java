/*
 * Turns an incoming short-number query into a ShortNumber: parseIQ reads events until the closing
 * query tag and builds one item from the text of each short_number element.
 */
package com.zenrivo.watchcontrol.muccontact;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 短号设置/获取 IQ Provider
 *
 */
public class ShortNumberProvider implements IQProvider {
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        ShortNumber shortnumber = new ShortNumber();
        boolean done = false;
        while(!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("short_number")) {
                    // The inner loop ends at the first end tag of any name, normally the
                    // short_number close; nested start tags are skipped.
                    boolean flag = false;
                    ShortNumber.Item item = new ShortNumber.Item();
                    while (!flag) {
                        int parserType = parser.next();
                        if (parserType == XmlPullParser.START_TAG) {
                            continue;
                        } else if (parserType == XmlPullParser.END_TAG) {
                            flag = true;
                        } else if (parserType == XmlPullParser.TEXT) {
                            item.setShortNumber(parser.getText());
                            // The item is added only when text arrives, so an empty short_number
                            // element yields no item; each further text event overwrites the
                            // number and adds the same item again.
                            shortnumber.addItem(item);
                        }
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("query")) {
                    done = true;
                }
            }
        }
        return shortnumber;
    }

}
