/*
 * Stand-in for the watch service's own IQs on its XMPP server (the requests of the app's
 * muccontact package and DataManager): phone/IMEI to JID, the user's watches, a watch's online
 * state, settings, safe areas, family and emergency contacts, short number, name, version,
 * location, mode and card, the attention history, password reset, phone rebind, the relation nick
 * in a watch's room, the room affiliation lists, and account registration. Every answer is made
 * from what the server stores (StandInServer.Family, the accounts) or from the simulated watch.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler;
import org.apache.vysper.xmpp.modules.extension.xep0077_inbandreg.InBandRegistrationHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

/**
 * Answers the watch-service IQs inside a Vysper server: addHandlerDictionaries registers one
 * Handler per namespace, plus Register for jabber:iq:register and ResetPassword, and each Handler
 * passes gets and sets alike to answer while holding the StandInServer's lock. For the MUC owner
 * and admin namespaces only gets and room destruction are taken here, so other room IQs go on to
 * the room itself. answer first handles the namespaces addressed to the server, then looks up the
 * watch named by the IQ's to address and its Family, giving 404 when either is missing, and reads
 * or changes that Family or asks the simulated watch. Changes to safe areas and to the family
 * queue command packs for the members through sendLater. Replies are built with the query and text
 * helpers, and failures with error, which leaves out the request.
 */
public class WatchIQs extends DefaultModule {

	private static final String NS = "http://jabber.org/protocol/";
	// to the server
	static final String JID_NUMBER = NS + "jid_number";
	static final String JOINED_ROOMS = NS + "joined_rooms";
	static final String WATCH_STATE = NS + "watch_state";
	static final String USERS_INFO = NS + "users_info";
	static final String REBIND_PHONE = NS + "rebind_phone";
	static final String RESET_PASSWORD = NS + "reset_password";
	static final String ATTENTION_INFO = NS + "attention_info";
	// to a watch
	static final String WATCH_SETTINGS = NS + "watch_settings";
	static final String GEO_FENCE = NS + "geo_fence";
	static final String FAMILY_ADMIN = NS + "zzdc_muc#admin";
	static final String EMERGENCY_CONTACTS = NS + "emergency_contacts";
	static final String SHORT_NUMBER = NS + "short_number";
	static final String BABY_NICK = NS + "baby_nick";
	static final String WATCH_VERSION = NS + "watch_version";
	static final String WATCH_LOCATION = NS + "watch_location";
	static final String WATCH_MODE = NS + "watch_mode";
	// to a watch's room
	static final String MUC_OWNER = NamespaceURIs.XEP0045_MUC_OWNER;
	static final String MUC_ADMIN = NamespaceURIs.XEP0045_MUC_ADMIN;

	private static final String[] SETTINGS = {"auto_sleep_mode_data", "location_frequency", "auto_answer", "mute_time"};
	private static final String[] FENCE = {"name", "datatype", "setter", "effecttime", "ineffecttime", "effectivedate",
			"latitude", "longitude", "radius", "address"};
	private static final String[] MODE = {"modetype", "connectjid", "starttime", "endtime", "curtime"};

	private final StandInServer mServer;

	WatchIQs(StandInServer server) {
		mServer = server;
	}

	@Override
	public String getName() {
		return "watch service IQs";
	}

	@Override
	public String getVersion() {
		return "1";
	}

	@Override
	protected void addHandlerDictionaries(List<HandlerDictionary> dictionaries) {
		for (String namespace : new String[] {JID_NUMBER, JOINED_ROOMS, WATCH_STATE, USERS_INFO, REBIND_PHONE,
				ATTENTION_INFO, WATCH_SETTINGS, GEO_FENCE, FAMILY_ADMIN, EMERGENCY_CONTACTS, SHORT_NUMBER, BABY_NICK,
				WATCH_VERSION, WATCH_LOCATION, WATCH_MODE, NamespaceURIs.VCARD_TEMP, MUC_OWNER, MUC_ADMIN}) {
			dictionaries.add(new NamespaceHandlerDictionary(namespace, new Handler(namespace)));
		}
		dictionaries.add(new NamespaceHandlerDictionary(NamespaceURIs.JABBER_IQ_REGISTER, new Register()));
		dictionaries.add(new NamespaceHandlerDictionary(RESET_PASSWORD, new ResetPassword()));
	}

	private class Handler extends DefaultIQHandler {
		private final String mNamespace;

		Handler(String namespace) {
			mNamespace = namespace;
		}

		@Override
		protected boolean verifyNamespace(Stanza stanza) {
			return verifyInnerNamespace(stanza, mNamespace);
		}

		/** Of the room IQs the server answers the affiliation lists and room destruction; the rest go on to the room. */
		@Override
		public boolean verify(Stanza stanza) {
			if (!super.verify(stanza)) {
				return false;
			}
			if (!mNamespace.equals(MUC_OWNER) && !mNamespace.equals(MUC_ADMIN)) {
				return true;
			}
			return "get".equals(stanza.getAttributeValue("type"))
					|| !stanza.getFirstInnerElement().getInnerElementsNamed("destroy").isEmpty();
		}

		@Override
		protected Stanza handleGet(IQStanza iq, ServerRuntimeContext context, SessionContext session) {
			synchronized (mServer) {
				return answer(mNamespace, iq, session);
			}
		}

		@Override
		protected Stanza handleSet(IQStanza iq, ServerRuntimeContext context, SessionContext session) {
			synchronized (mServer) {
				return answer(mNamespace, iq, session);
			}
		}
	}

	private Stanza answer(String ns, IQStanza iq, SessionContext session) {
		XMLElement request = iq.getFirstInnerElement();
		boolean set = iq.getIQType() == IQStanzaType.SET;
		String user = mServer.user(session);
		switch (ns) {
		case JID_NUMBER: {
			StanzaBuilder reply = query(iq, ns);
			for (XMLElement item : request.getInnerElementsNamed("item")) {
				String number = item.getAttributeValue("number");
				if (number == null || number.isEmpty()) {
					continue;
				}
				String jid = number + "@" + StandInServer.DOMAIN;
				boolean found = "imei".equals(item.getAttributeValue("type")) ? mServer.mWatches.containsKey(number)
						: mServer.mAccounts.verifyAccountExists(EntityImpl.parseUnchecked(jid));
				if (found) {
					reply.startInnerElement("item", ns).addAttribute("jid", jid).endInnerElement();
				}
			}
			return reply.endInnerElement().build();
		}
		case JOINED_ROOMS: {
			StanzaBuilder reply = query(iq, ns);
			for (Map.Entry<String, StandInServer.Family> family : mServer.families().entrySet()) {
				if (family.getValue().affiliations.containsKey(user)) {
					reply.startInnerElement("item", ns).addAttribute("roomname", family.getKey()).endInnerElement();
				}
			}
			return reply.endInnerElement().build();
		}
		case WATCH_STATE: {
			List<XMLElement> items = request.getInnerElementsNamed("item");
			String jid = items.isEmpty() ? null : items.get(0).getAttributeValue("jid");
			SimulatedWatch stateOf = jid == null || jid.isEmpty() ? null : mServer.watchOf(EntityImpl.parseUnchecked(jid));
			boolean online = stateOf != null && stateOf.isOnNetwork();
			return text(query(iq, ns), "state", ns, online ? "online" : "offline").endInnerElement().build();
		}
		case USERS_INFO: {
			Map<String, String> info = new LinkedHashMap<String, String>();
			for (String key : new String[] {"model", "os", "os_version", "app_version", "service_provider"}) {
				info.put(key, text(request, key));
			}
			mServer.mUserInfos.computeIfAbsent(user, k -> new ArrayList<Map<String, String>>()).add(info);
			return result(iq).build();
		}
		case REBIND_PHONE: {
			String phone = text(request, "phone");
			String reason = null;
			if (phone == null || !phone.matches("1[0-9]{10}")) {
				reason = "this number is not phone number";
			} else if (mServer.mAccounts.verifyAccountExists(EntityImpl.parseUnchecked(phone + "@" + StandInServer.DOMAIN))) {
				reason = "phone is registered!";
			} else {
				mServer.rename(user, phone + "@" + StandInServer.DOMAIN);
			}
			StanzaBuilder reply = query(iq, ns);
			if (reason != null) {
				reply.addText(reason);
			}
			return reply.endInnerElement().build();
		}
		case ATTENTION_INFO:
			return attentions(iq, request, ns);
		}

		// the rest is addressed to a watch or its room
		SimulatedWatch watch = mServer.watchOf(iq.getTo());
		StandInServer.Family family = watch == null ? null : mServer.family(watch.getImei());
		if (family == null) {
			return error(iq, StanzaErrorCondition.ITEM_NOT_FOUND, 404);
		}
		String imei = watch.getImei();
		switch (ns) {
		case WATCH_SETTINGS:
			if (set) {
				Map<String, String> settings = new LinkedHashMap<String, String>();
				for (XMLElement setting : request.getInnerElements()) {
					settings.put(setting.getName(), text(request, setting.getName()));
				}
				// the watch takes them and confirms each with its pack
				watch.onSettings(XMPPCoreStanzaHandler.extractSenderJID(iq, session).getFullQualifiedName(), settings);
				return result(iq).build();
			} else {
				Map<String, String> settings = watch.getSettings();
				StanzaBuilder reply = query(iq, ns);
				for (String key : SETTINGS) {
					String value = settings.get(key);
					if (value != null) {
						// the app reads the frequency as "level,x" and uses only the level
						text(reply, key, ns, key.equals("location_frequency") ? value + ",0" : value);
					}
				}
				return reply.endInnerElement().build();
			}
		case GEO_FENCE:
			if (set) {
				Stanza reply = changeFence(iq, request, user, imei, family);
				watch.onSafeAreas(family.fences);
				return reply;
			} else {
				StanzaBuilder reply = query(iq, ns);
				for (Map<String, String> fence : family.fences.values()) {
					reply.startInnerElement("item", ns);
					for (Map.Entry<String, String> attribute : fence.entrySet()) {
						reply.addAttribute(attribute.getKey(), attribute.getValue());
					}
					reply.endInnerElement();
				}
				return reply.endInnerElement().build();
			}
		case FAMILY_ADMIN:
			return changeFamily(iq, request, imei, family);
		case EMERGENCY_CONTACTS: {
			List<String> members = StandInServer.members(imei, family);
			List<String> order = new ArrayList<String>();
			for (String contact : family.contacts) {
				if (members.contains(contact)) {
					order.add(contact);
				}
			}
			for (String member : members) {
				if (!order.contains(member)) {
					order.add(member);
				}
			}
			StanzaBuilder reply = query(iq, ns);
			for (String member : order) {
				reply.startInnerElement("item", ns).addAttribute("jid", member)
						.addAttribute("phone", EntityImpl.parseUnchecked(member).getNode())
						.addAttribute("nick", valueOf(family.nicks.get(member)))
						.addAttribute("sho_num", valueOf(family.shortNumbers.get(member))).endInnerElement();
			}
			return reply.endInnerElement().build();
		}
		case SHORT_NUMBER:
			if (set) {
				family.shortNumbers.put(user, valueOf(text(request, "short_number")));
			}
			return result(iq).build();
		case BABY_NICK:
			if (set) {
				family.babyNicks.put(user, valueOf(text(request, "baby_nick")));
				return result(iq).build();
			}
			return text(query(iq, ns), "baby_nick", ns, family.babyNicks.get(user)).endInnerElement().build();
		case WATCH_VERSION:
			return text(query(iq, ns), "watch_version", ns, watch.getVersion()).endInnerElement().build();
		case WATCH_LOCATION: {
			StanzaBuilder reply = query(iq, ns);
			text(reply, "room_jid", ns, imei + "@" + StandInServer.MUC_DOMAIN);
			text(reply, "locationmode", ns, "1");
			text(reply, "longitude", ns, Double.toString(watch.getLongitude()));
			text(reply, "latitude", ns, Double.toString(watch.getLatitude()));
			text(reply, "batterypercent", ns, Integer.toString(watch.getBattery()));
			text(reply, "locationtimestamp", ns, now());
			return reply.endInnerElement().build();
		}
		case WATCH_MODE: {
			Map<String, String> mode = watch.getMode();
			StanzaBuilder reply = query(iq, ns).startInnerElement("watchmode", ns);
			for (String key : MODE) {
				if (mode.get(key) != null) {
					text(reply, key, ns, mode.get(key));
				}
			}
			return reply.endInnerElement().endInnerElement().build();
		}
		case NamespaceURIs.VCARD_TEMP:
			if (set) {
				family.card = request;
				return result(iq).build();
			}
			if (family.card != null) {
				return result(iq).addPreparedElement(family.card).build();
			}
			return result(iq).startInnerElement("vCard", ns).endInnerElement().build();
		case MUC_OWNER:
		case MUC_ADMIN: {
			if (!request.getInnerElementsNamed("destroy").isEmpty()) {
				mServer.destroyFamily(imei);
				return result(iq).build();
			}
			List<XMLElement> items = request.getInnerElementsNamed("item");
			String affiliation = items.isEmpty() ? null : items.get(0).getAttributeValue("affiliation");
			StanzaBuilder reply = query(iq, ns);
			for (Map.Entry<String, String> affiliate : family.affiliations.entrySet()) {
				if (affiliate.getValue().equals(affiliation)) {
					reply.startInnerElement("item", ns).addAttribute("affiliation", affiliation)
							.addAttribute("jid", affiliate.getKey()).endInnerElement();
				}
			}
			return reply.endInnerElement().build();
		}
		}
		return error(iq, StanzaErrorCondition.FEATURE_NOT_IMPLEMENTED, 501);
	}

	/** Adds, changes or deletes a safe area, then tells the family with pack 8195, 8196 or 8197. */
	private Stanza changeFence(IQStanza iq, XMLElement request, String user, String imei, StandInServer.Family family) {
		List<XMLElement> items = request.getInnerElementsNamed("item");
		if (items.isEmpty() || items.get(0).getAttributeValue("name") == null) {
			return error(iq, StanzaErrorCondition.BAD_REQUEST, 400);
		}
		XMLElement item = items.get(0);
		String type = item.getAttributeValue("type");
		String name = item.getAttributeValue("name");
		Map<String, String> fence = new LinkedHashMap<String, String>();
		for (String key : FENCE) {
			if (item.getAttributeValue(key) != null) {
				fence.put(key, item.getAttributeValue(key));
			}
		}
		Map<String, String> pack;
		if ("del".equals(type)) {
			family.fences.remove(name);
			pack = pack(8197, "2");
			pack.put("name", name);
		} else if ("change".equals(type)) {
			String oldName = item.getAttributeValue("oldname") == null ? name : item.getAttributeValue("oldname");
			family.fences.remove(oldName);
			family.fences.put(name, fence);
			pack = pack(8196, "2");
			pack.putAll(fence);
			pack.put("oldname", oldName);
		} else {
			family.fences.put(name, fence);
			pack = pack(8195, "2");
			pack.putAll(fence);
		}
		List<String> receivers = StandInServer.members(imei, family);
		if (!receivers.contains(user)) {
			receivers.add(user);
		}
		for (String receiver : receivers) {
			mServer.sendLater(imei, receiver, pack);
		}
		return result(iq).build();
	}

	/**
	 * The family change of MUCOperate: new members, removed ones and a member made admin get pack
	 * 28672, 28673 or 28674, the other members 28675; a new admin makes the old one a member; an
	 * emergency contact list replaces the stored order.
	 */
	private Stanza changeFamily(IQStanza iq, XMLElement request, String imei, StandInServer.Family family) {
		String message = valueOf(text(request, "family_msg"));
		List<String> added = new ArrayList<String>();
		List<String> removed = new ArrayList<String>();
		List<String> modified = new ArrayList<String>();
		for (XMLElement item : request.getInnerElementsNamed("item")) {
			String jid = bare(item.getAttributeValue("jid"));
			String affiliation = item.getAttributeValue("affiliation");
			if (jid == null) {
				continue;
			}
			if ("none".equals(affiliation)) {
				if (family.affiliations.remove(jid) != null) {
					removed.add(jid);
					family.contacts.remove(jid);
					family.nicks.remove(jid);
					family.babyNicks.remove(jid);
					family.shortNumbers.remove(jid);
				}
			} else if ("owner".equals(affiliation) || "member".equals(affiliation) && !family.affiliations.containsKey(jid)) {
				if ("owner".equals(affiliation)) {
					// a watch has one admin: the new one makes the old one a member
					family.affiliations.replaceAll((affiliate, was) -> "owner".equals(was) ? "member" : was);
				}
				if (family.affiliations.put(jid, affiliation) == null) {
					added.add(jid);
				} else {
					modified.add(jid);
				}
			}
		}
		for (XMLElement contacts : request.getInnerElementsNamed("emergency_contacts")) {
			family.contacts.clear();
			for (XMLElement contact : contacts.getInnerElementsNamed("item")) {
				family.contacts.add(bare(contact.getAttributeValue("jid")));
			}
		}
		tell(28672, added, imei, message);
		tell(28673, removed, imei, message);
		tell(28674, modified, imei, message);
		if (!added.isEmpty() || !removed.isEmpty() || !modified.isEmpty()) {
			for (String member : StandInServer.members(imei, family)) {
				if (!added.contains(member) && !modified.contains(member)) {
					Map<String, String> pack = pack(28675, "7");
					pack.put("watchaccout", imei);
					pack.put("family_type", !added.isEmpty() ? "1" : !removed.isEmpty() ? "2" : "3");
					mServer.sendLater(imei, member, pack);
				}
			}
		}
		return result(iq).build();
	}

	/** Tells each member its own family change (pack 28672, 28673 or 28674) with the request's message. */
	private void tell(int command, List<String> jids, String imei, String message) {
		for (String jid : jids) {
			Map<String, String> pack = pack(command, "7");
			pack.put("watchaccout", imei);
			pack.put("family_msg", message);
			mServer.sendLater(imei, jid, pack);
		}
	}

	/** The stored attention packs of the asked watches, newest first. */
	private Stanza attentions(IQStanza iq, XMLElement request, String ns) {
		List<String[]> rows = new ArrayList<String[]>();
		for (XMLElement item : request.getInnerElementsNamed("item")) {
			String imei = item.getAttributeValue("watchid");
			StandInServer.Family family = mServer.family(imei);
			if (family == null) {
				continue;
			}
			for (Map<String, String> pack : family.attentions) {
				String type = pack.get("infotype");
				if (type == null || pack.get("infotime") == null) {
					continue;
				}
				String[] keys = attentionKeys(type);
				rows.add(new String[] {imei, type, pack.get("infotime"), keys.length > 0 ? pack.get(keys[0]) : null,
						keys.length > 1 ? pack.get(keys[1]) : null});
			}
		}
		rows.sort((a, b) -> b[2].compareTo(a[2]));
		StanzaBuilder reply = query(iq, ns);
		for (String[] row : rows) {
			reply.startInnerElement("item", ns).addAttribute("watchid", row[0]).addAttribute("attentiontype", row[1])
					.addAttribute("attentiontime", row[2]);
			if (row[3] != null) {
				reply.addAttribute("attentioncontent", row[3]);
			}
			if (row[4] != null) {
				reply.addAttribute("attentioncontenttwo", row[4]);
			}
			reply.endInnerElement();
		}
		return reply.endInnerElement().build();
	}

	/** The pack keys an attention type carries as its content and second content. */
	private static String[] attentionKeys(String type) {
		switch (type) {
		case "0": return new String[] {"batterypercent"};
		case "2":
		case "3": return new String[] {"saveareaname"};
		case "4": return new String[] {"highspeed"};
		case "6": return new String[] {"followdistance"};
		case "7": return new String[] {"premodel", "nextmodel"};
		case "8": return new String[] {"unknownarea", "staytime"};
		case "9": return new String[] {"unknownstreet", "staytime"};
		case "11": return new String[] {"watchnumber"};
		case "14": return new String[] {"watchversion"};
		default: return new String[0];
		}
	}

	/**
	 * jabber:iq:register: account registration and password change as Vysper does them, and, sent
	 * to a watch's room, the user's relation nick there (a nick another member uses: 409).
	 */
	private class Register extends InBandRegistrationHandler {
		@Override
		protected Stanza handleSet(IQStanza iq, ServerRuntimeContext context, SessionContext session) {
			Entity to = iq.getTo();
			if (to == null || !StandInServer.MUC_DOMAIN.equals(to.getDomain())) {
				return super.handleSet(iq, context, session);
			}
			if (session.getState() != SessionState.AUTHENTICATED) {
				return error(iq, StanzaErrorCondition.NOT_AUTHORIZED, 401);
			}
			synchronized (mServer) {
				StandInServer.Family family = mServer.family(to.getNode());
				if (family == null) {
					return error(iq, StanzaErrorCondition.ITEM_NOT_FOUND, 404);
				}
				String nick = "";
				for (XMLElement form : iq.getFirstInnerElement().getInnerElementsNamed("x")) {
					for (XMLElement field : form.getInnerElementsNamed("field")) {
						if ("nick".equals(field.getAttributeValue("var"))) {
							nick = valueOf(text(field, "value"));
						}
					}
				}
				if (nick.equals("''")) {
					nick = "";
				}
				String user = mServer.user(session);
				for (Map.Entry<String, String> other : family.nicks.entrySet()) {
					if (!nick.isEmpty() && nick.equals(other.getValue()) && !other.getKey().equals(user)) {
						return error(iq, StanzaErrorCondition.CONFLICT, 409);
					}
				}
				family.nicks.put(user, nick);
				return result(iq).build();
			}
		}
	}

	/** A forgotten password, before login: the account gets the new one; an unknown account is 404. */
	private class ResetPassword extends InBandRegistrationHandler {
		@Override
		protected boolean verifyNamespace(Stanza stanza) {
			return verifyInnerNamespace(stanza, RESET_PASSWORD);
		}

		@Override
		protected Stanza handleSet(IQStanza iq, ServerRuntimeContext context, SessionContext session) {
			XMLElement request = iq.getFirstInnerElement();
			String username = text(request, "username");
			String password = text(request, "password");
			if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
				return error(iq, StanzaErrorCondition.NOT_ACCEPTABLE, 406);
			}
			Entity user = EntityImpl.parseUnchecked(username + "@" + StandInServer.DOMAIN);
			if (!mServer.mAccounts.verifyAccountExists(user)) {
				return error(iq, StanzaErrorCondition.ITEM_NOT_FOUND, 404);
			}
			mServer.mAccounts.changePassword(user, password);
			return result(iq).build();
		}
	}

	private static Map<String, String> pack(int command, String manager) {
		Map<String, String> pack = new LinkedHashMap<String, String>();
		pack.put("command", Integer.toString(command));
		pack.put("sender", manager);
		pack.put("receiver", manager);
		return pack;
	}

	private static StanzaBuilder result(IQStanza iq) {
		return StanzaBuilder.createDirectReply(iq, false, IQStanzaType.RESULT);
	}

	private static StanzaBuilder query(IQStanza iq, String ns) {
		return result(iq).startInnerElement("query", ns);
	}

	/** Adds <name>value</name>; an empty or null value gives <name/>. */
	private static StanzaBuilder text(StanzaBuilder builder, String name, String ns, String value) {
		builder.startInnerElement(name, ns);
		if (value != null && !value.isEmpty()) {
			builder.addText(value);
		}
		return builder.endInnerElement();
	}

	/** The text of the first child with that name: "" when it is empty, null when there is none. */
	private static String text(XMLElement parent, String name) {
		List<XMLElement> children = parent.getInnerElementsNamed(name);
		if (children.isEmpty()) {
			return null;
		}
		XMLText text = children.get(0).getInnerText();
		return text == null ? "" : text.getText();
	}

	/** An error with its legacy code and no copy of the request, which the app's providers would parse. */
	private static Stanza error(IQStanza iq, StanzaErrorCondition condition, int code) {
		return StanzaBuilder.createDirectReply(iq, false, IQStanzaType.ERROR)
				.startInnerElement("error", NamespaceURIs.JABBER_CLIENT).addAttribute("code", Integer.toString(code))
				.addAttribute("type", "cancel")
				.startInnerElement(condition.value(), NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_STANZAS).endInnerElement()
				.endInnerElement().build();
	}

	private static String bare(String jid) {
		return jid == null || jid.isEmpty() ? null : EntityImpl.parseUnchecked(jid).getBareJID().getFullQualifiedName();
	}

	private static String valueOf(String value) {
		return value == null ? "" : value;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
