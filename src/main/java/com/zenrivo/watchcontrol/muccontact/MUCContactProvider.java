/*
 * Parses a contact-list IQ into a MUCContact, one item per item element, copying each item's jid,
 * phone and nick attributes. Parsing also writes to storage: when the connection service instance
 * exists and an item's phone equals CommonUtil.getCurrentClientPhone(), that item's sho_num
 * attribute is saved under SHORTNUMBER in the shared preferences file. The save happens for each
 * matching item, so a later match overwrites an earlier one.
 */
package com.zenrivo.watchcontrol.muccontact;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MUCContactProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MUCContact mucContact = new MUCContact();
		boolean done = false;

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("item")) {
					mucContact.addItem(parseItem(parser));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("query")) {
					done = true;
				}
			}
		}

		return mucContact;
	}

	/**
	 * Attributes are read before next is called, while the parser still sits on the item start
	 * tag, because they can only be read there.
	 */
	private MUCContact.Item parseItem(XmlPullParser parser) throws Exception {
		boolean done = false;
		MUCContact.Item item = new MUCContact.Item(parser.getAttributeValue("",
				"jid"));
		item.setJid(parser.getAttributeValue("", "jid"));
		item.setPhone(parser.getAttributeValue("", "phone"));
		item.setNick(parser.getAttributeValue("", "nick"));
		// Store the short number when the item is the current client's own entry
		if ((ConntectService.getInstance() != null)
				&& (CommonUtil.getCurrentClientPhone() != null)) {
			if (CommonUtil.getCurrentClientPhone()
					.equals(item.getPhone())) {
				SharedPreferences mLoginData = ConntectService.getInstance()
						.getApplicationContext()
						.getSharedPreferences("com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = mLoginData.edit();
			    editor.putString("SHORTNUMBER", parser.getAttributeValue("",
					    "sho_num"));
				// commit writes synchronously, so the value is stored before the parse moves on.
				editor.commit();
			}
		}
		
		// Any child elements are skipped until the item's own end tag.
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
