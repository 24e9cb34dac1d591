/*
 * Stand-in for the watch service's XMPP server: domain chat.server.example with its rooms on
 * conference.chat.server.example, listening on 127.0.0.1:1899 in plaintext, on Apache Vysper 0.7.
 * It keeps accounts in memory (SASL PLAIN login, in-band registration, password change), allows
 * one session per account (a new login ends the older session with a "conflict" stream error),
 * answers the app's custom IQs (WatchIQs), keeps each watch's family and records, and carries the
 * packs between the app and the simulated watches (SimulatedWatch). A message for an account that
 * is offline is kept, with its delay stamp, for the account's next login.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.MinaBackedSessionContext;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.datetime.DateTimeProfile;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.XMPPCoreStanzaHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

public class StandInServer implements PackSink {

	public static final String DOMAIN = "chat.server.example";
	public static final String MUC_DOMAIN = "conference." + DOMAIN;
	public static final String HOST = "127.0.0.1";
	public static final int PORT = 1899;
	static final String PACK_ELEMENT = "zzdc";
	static final String PACK_NAMESPACE = "message-attribute";
	/** Server packs go out a little after the IQ that caused them has been answered. */
	private static final long PACK_DELAY_MS = 100;

	/**
	 * What the server keeps for one watch: its family (bare JID to "owner" or "member", the watch
	 * itself a member), the emergency contact order, each member's relation nick, name for the
	 * watch and short number, the safe areas by name, the watch's card and its attention packs.
	 */
	static class Family {
		final Map<String, String> affiliations = new LinkedHashMap<String, String>();
		final List<String> contacts = new ArrayList<String>();
		final Map<String, String> nicks = new HashMap<String, String>();
		final Map<String, String> babyNicks = new HashMap<String, String>();
		final Map<String, String> shortNumbers = new HashMap<String, String>();
		final Map<String, Map<String, String>> fences = new LinkedHashMap<String, Map<String, String>>();
		final List<Map<String, String>> attentions = new ArrayList<Map<String, String>>();
		XMLElement card;
	}

	final Accounts mAccounts = new Accounts();
	final Conference mConference = new Conference("Watches");
	final Map<String, SimulatedWatch> mWatches = new LinkedHashMap<String, SimulatedWatch>();
	private final Map<String, Family> mFamilies = new HashMap<String, Family>();
	/** Old bare JID to new bare JID of the accounts a phone rebind renamed. */
	private final Map<String, String> mRenamed = new HashMap<String, String>();
	/** The phone information (users_info IQ) each user reported, in order. */
	final Map<String, List<Map<String, String>>> mUserInfos = new HashMap<String, List<Map<String, String>>>();
	/** Vysper's offline store; as XMPP servers do (XEP-0203), it stamps each message it keeps with the time. */
	private final MemoryOfflineStorageProvider mOffline = new MemoryOfflineStorageProvider() {
		@Override
		protected void storeStanza(Stanza stanza) {
			super.storeStanza(StanzaBuilder.createClone(stanza, true, null)
					.startInnerElement("delay", NamespaceURIs.URN_XMPP_DELAY).addAttribute("from", DOMAIN)
					.addAttribute("stamp", DateTimeProfile.getInstance().getDateTimeInUTC(new Date())).endInnerElement().build());
		}
	};
	private final XMPPServer mServer = new XMPPServer(DOMAIN);
	private final ScheduledExecutorService mPacks = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "stand-in-packs");
		thread.setDaemon(true);
		return thread;
	});

	/** Starts the server on 127.0.0.1:1899 with the simulated watches of stubs/watches.properties. */
	public static StandInServer start() throws Exception {
		StandInServer server = new StandInServer();
		for (SimulatedWatch watch : SimulatedWatch.loadAll(server)) {
			server.mWatches.put(watch.getImei(), watch);
		}
		OpenStorageProviderRegistry registry = new OpenStorageProviderRegistry();
		registry.add(server.mAccounts);
		registry.add(new MemoryRosterManager());
		registry.add(server.mOffline);
		server.mServer.setStorageProviderRegistry(registry);
		// no TLS is offered; Vysper still builds a TLS context, which an empty key store satisfies
		server.mServer.setTLSCertificateInfo((InputStream) null, "unused");
		server.mServer.addEndpoint(server.new LoopbackEndpoint());
		server.mServer.start();
		server.mServer.addModule(new WatchIQs(server));
		server.mServer.addModule(server.new PackModule());
		server.mServer.addModule(new MUCModule("conference", server.mConference));
		return server;
	}

	public void stop() {
		mServer.stop();
		// the acceptor lets the port go shortly after unbind returns
		for (int i = 0; i < 300; i++) {
			try (ServerSocket socket = new ServerSocket()) {
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(HOST, PORT));
				return;
			} catch (IOException e) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("XMPP stand-in server for " + DOMAIN + " on " + HOST + ":" + PORT);
		Thread.currentThread().join();
	}

	/** The watch of a watch JID ("IMEI@domain") or of a bare IMEI, or null. */
	SimulatedWatch watchOf(Entity jid) {
		if (jid == null) {
			return null;
		}
		return mWatches.get(jid.isNodeSet() ? jid.getNode() : jid.getDomain());
	}

	/** The records of a simulated watch, made on first use; null for an unknown IMEI. */
	synchronized Family family(String imei) {
		Family family = mFamilies.get(imei);
		if (family == null && imei != null && mWatches.containsKey(imei)) {
			family = new Family();
			mFamilies.put(imei, family);
		}
		return family;
	}

	synchronized Map<String, Family> families() {
		return new LinkedHashMap<String, Family>(mFamilies);
	}

	synchronized void destroyFamily(String imei) {
		mFamilies.remove(imei);
		mConference.deleteRoom(EntityImpl.parseUnchecked(imei + "@" + MUC_DOMAIN));
	}

	/** The account a session acts for: its login name, followed through phone rebinds. */
	synchronized String user(SessionContext session) {
		String user = session.getInitiatingEntity().getBareJID().getFullQualifiedName();
		return mRenamed.containsKey(user) ? mRenamed.get(user) : user;
	}

	/** A phone rebind: the account and everything stored under it move to the new name. */
	synchronized void rename(String oldJid, String newJid) {
		mAccounts.rename(oldJid, newJid);
		for (Map.Entry<String, String> renamed : mRenamed.entrySet()) {
			if (renamed.getValue().equals(oldJid)) {
				renamed.setValue(newJid);
			}
		}
		mRenamed.put(oldJid, newJid);
		for (Family family : mFamilies.values()) {
			Map<String, String> affiliations = new LinkedHashMap<String, String>(family.affiliations);
			family.affiliations.clear();
			for (Map.Entry<String, String> affiliation : affiliations.entrySet()) {
				family.affiliations.put(affiliation.getKey().equals(oldJid) ? newJid : affiliation.getKey(),
						affiliation.getValue());
			}
			Collections.replaceAll(family.contacts, oldJid, newJid);
			for (Map<String, String> byUser : List.of(family.nicks, family.babyNicks, family.shortNumbers)) {
				if (byUser.containsKey(oldJid)) {
					byUser.put(newJid, byUser.remove(oldJid));
				}
			}
		}
	}

	/**
	 * A pack from a simulated watch, to a user or to the watch's room (its whole family). The
	 * server keeps attention packs for the history, and makes the family when the watch takes a
	 * user in (pack 40963 with response 1).
	 */
	@Override
	public void send(String fromJid, String toJid, Map<String, String> pack) {
		Entity from = EntityImpl.parseUnchecked(fromJid);
		Entity to = EntityImpl.parseUnchecked(toJid);
		String imei = from.getNode();
		List<String> receivers = new ArrayList<String>();
		synchronized (this) {
			Family family = family(imei);
			if (family != null && "6".equals(pack.get("sender"))) {
				family.attentions.add(0, new LinkedHashMap<String, String>(pack));
			}
			if (family != null && "40963".equals(pack.get("command")) && "1".equals(pack.get("response"))) {
				adopt(to.getBareJID().getFullQualifiedName(), imei);
			}
			if (MUC_DOMAIN.equals(to.getDomain())) {
				if (family != null) {
					receivers.addAll(members(imei, family));
				}
			} else {
				receivers.add(toJid);
			}
		}
		for (String receiver : receivers) {
			deliver(from, EntityImpl.parseUnchecked(receiver), pack);
		}
	}

	/**
	 * The watch takes a user into its family, as an accepted activation does (pack 40963): the
	 * first user becomes its owner, later ones members. Tests call it to start with a bound watch.
	 */
	public synchronized void adopt(String userJid, String imei) {
		Family family = family(imei);
		if (!family.affiliations.containsKey(userJid)) {
			family.affiliations.put(userJid, family.affiliations.containsValue("owner") ? "member" : "owner");
		}
		if (!family.affiliations.containsKey(imei + "@" + DOMAIN)) {
			family.affiliations.put(imei + "@" + DOMAIN, "member");
		}
	}

	/** Every watch back as its data file has it, with no family (each test starts from here). */
	public synchronized void resetWatches() {
		for (String imei : new ArrayList<String>(mFamilies.keySet())) {
			destroyFamily(imei);
		}
		mWatches.clear();
		for (SimulatedWatch watch : SimulatedWatch.loadAll(this)) {
			mWatches.put(watch.getImei(), watch);
		}
	}

	/** Whether the watch's room (its family) is on the server. */
	public synchronized boolean hasRoom(String imei) {
		return mFamilies.containsKey(imei)
				&& mConference.findRoom(EntityImpl.parseUnchecked(imei + "@" + MUC_DOMAIN)) != null;
	}

	/** What the user's phone reported about itself, one entry per users_info IQ. */
	public synchronized List<Map<String, String>> userInfos(String userJid) {
		return new ArrayList<Map<String, String>>(mUserInfos.getOrDefault(userJid, new ArrayList<Map<String, String>>()));
	}

	/** Every simulated watch, in the data file's order. */
	public synchronized List<SimulatedWatch> watches() {
		return new ArrayList<SimulatedWatch>(mWatches.values());
	}

	/** A simulated watch by its IMEI (for tests, which play the watch's user). */
	public SimulatedWatch watch(String imei) {
		return mWatches.get(imei);
	}

	/** The safe areas the server keeps for a watch, by name (for tests, which check what the app stored). */
	public synchronized Map<String, Map<String, String>> fences(String imei) {
		Family family = mFamilies.get(imei);
		return family == null ? new LinkedHashMap<String, Map<String, String>>()
				: new LinkedHashMap<String, Map<String, String>>(family.fences);
	}

	/** The family's people: every affiliate but the watch. */
	static List<String> members(String imei, Family family) {
		List<String> members = new ArrayList<String>(family.affiliations.keySet());
		members.remove(imei + "@" + DOMAIN);
		return members;
	}

	/** A pack the server itself sends from the watch, shortly after the current IQ is answered. */
	void sendLater(String imei, String toJid, Map<String, String> pack) {
		mPacks.schedule(() -> deliver(EntityImpl.parseUnchecked(imei + "@" + DOMAIN),
				EntityImpl.parseUnchecked(toJid), pack), PACK_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Writes the pack as a message to every session of the receiver (and of the names it had
	 * before a rebind), or keeps it for the receiver's next login.
	 */
	private void deliver(Entity from, Entity to, Map<String, String> pack) {
		StanzaBuilder builder = StanzaBuilder.createMessageStanza(from, to, null, null);
		builder.startInnerElement(PACK_ELEMENT, PACK_NAMESPACE);
		for (Map.Entry<String, String> entry : pack.entrySet()) {
			if (entry.getValue() != null) {
				builder.startInnerElement(entry.getKey(), PACK_NAMESPACE).addText(entry.getValue()).endInnerElement();
			}
		}
		Stanza message = builder.endInnerElement().build();
		ServerRuntimeContext context = mServer.getServerRuntimeContext();
		List<SessionContext> sessions = new ArrayList<SessionContext>(context.getResourceRegistry().getSessions(to));
		synchronized (this) {
			for (Map.Entry<String, String> renamed : mRenamed.entrySet()) {
				if (!to.isResourceSet() && renamed.getValue().equals(to.getFullQualifiedName())) {
					sessions.addAll(context.getResourceRegistry().getSessions(EntityImpl.parseUnchecked(renamed.getKey())));
				}
			}
		}
		if (sessions.isEmpty()) {
			if (mAccounts.verifyAccountExists(to)) {
				mOffline.receive(XMPPCoreStanza.getWrapper(message));
			}
			return;
		}
		for (SessionContext session : sessions) {
			// a session that is just ending may leave a null in Vysper's list
			if (session != null && session.getState() == SessionState.AUTHENTICATED) {
				session.getResponseWriter().write(message);
			}
		}
	}

	/** Takes the packs the app sends to a simulated watch (to its JID or its bare IMEI) and hands them to it. */
	private class PackModule extends DefaultModule {
		@Override
		public String getName() {
			return "watch packs";
		}

		@Override
		public String getVersion() {
			return "1";
		}

		@Override
		protected void addHandlerDictionaries(List<HandlerDictionary> dictionaries) {
			final StanzaHandler handler = new StanzaHandler() {
				public String getName() {
					return "message";
				}

				public boolean verify(Stanza stanza) {
					return true;
				}

				public boolean isSessionRequired() {
					return true;
				}

				public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext context, boolean outbound,
						SessionContext session, SessionStateHolder state) {
					Map<String, String> pack = new LinkedHashMap<String, String>();
					for (XMLElement extension : stanza.getInnerElementsNamed(PACK_ELEMENT)) {
						for (XMLElement item : extension.getInnerElements()) {
							pack.put(item.getName(), item.getInnerText() == null ? "" : item.getInnerText().getText());
						}
					}
					Entity from = XMPPCoreStanzaHandler.extractSenderJID(XMPPCoreStanza.getWrapper(stanza), session);
					if (!pack.isEmpty()) {
						watchOf(stanza.getTo()).onPack(from.getFullQualifiedName(), pack);
					}
					return null;
				}
			};
			dictionaries.add(new DefaultHandlerDictionary() {
				@Override
				public StanzaHandler get(Stanza stanza) {
					return "message".equals(stanza.getName()) && watchOf(stanza.getTo()) != null ? handler : null;
				}
			});
		}
	}

	/** The accounts, in memory: bare JID to password. */
	static class Accounts implements AccountManagement, UserAuthorization {
		private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();

		public void addUser(Entity user, String password) {
			mPasswords.put(user.getBareJID().getFullQualifiedName(), password);
		}

		public void changePassword(Entity user, String password) {
			mPasswords.put(user.getBareJID().getFullQualifiedName(), password);
		}

		public boolean verifyAccountExists(Entity user) {
			return mPasswords.containsKey(user.getBareJID().getFullQualifiedName());
		}

		public boolean verifyCredentials(Entity user, String password, Object credentials) {
			return password != null && password.equals(mPasswords.get(user.getBareJID().getFullQualifiedName()));
		}

		public boolean verifyCredentials(String user, String password, Object credentials) {
			return verifyCredentials(EntityImpl.parseUnchecked(user), password, credentials);
		}

		void rename(String oldJid, String newJid) {
			mPasswords.put(newJid, mPasswords.remove(oldJid));
		}
	}

	/**
	 * Vysper's TCP endpoint, bound to loopback only. Its sessions start as if TLS were done, so
	 * SASL PLAIN is offered at once, and a session that logs in ends the older sessions of the same
	 * account (also under a name a rebind replaced) with a "conflict" stream error.
	 */
	private class LoopbackEndpoint implements Endpoint {
		private ServerRuntimeContext mContext;
		private NioSocketAcceptor mAcceptor;

		public void setServerRuntimeContext(ServerRuntimeContext context) {
			mContext = context;
		}

		public void start() throws IOException {
			mAcceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			mAcceptor.setFilterChainBuilder(chain);
			XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter() {
				@Override
				public void sessionCreated(IoSession ioSession) {
					final SessionContext[] session = new SessionContext[1];
					SessionStateHolder state = new SessionStateHolder() {
						@Override
						public void setState(SessionState newState) {
							super.setState(newState);
							if (newState == SessionState.AUTHENTICATED) {
								endOlderSessions(session[0]);
							}
						}
					};
					// Vysper answers on a pool of threads and notes that a stream's opening is written
					// only after handing the stanza on: with one write (or stream restart) at a time, an
					// answer to what the client sends on seeing the opening (or success) waits for the
					// note, or it goes out as a new "<?xml" opening (or the new opening as a stanza).
					session[0] = new MinaBackedSessionContext(mContext, state, ioSession) {
						@Override
						public synchronized void write(Stanza stanza) {
							super.write(stanza);
						}

						@Override
						public synchronized void setIsReopeningXMLStream() {
							super.setIsReopeningXMLStream();
						}
					};
					state.setState(SessionState.ENCRYPTED);
					ioSession.setAttribute(ATTRIBUTE_VYSPER_SESSION, session[0]);
					ioSession.setAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER, state);
				}
			};
			adapter.setServerRuntimeContext(mContext);
			mAcceptor.setHandler(adapter);
			mAcceptor.setReuseAddress(true);
			mAcceptor.bind(new InetSocketAddress(HOST, PORT));
		}

		public void stop() {
			mAcceptor.unbind();
			mAcceptor.dispose();
		}
	}

	private void endOlderSessions(SessionContext session) {
		String user = user(session);
		List<String> names = new ArrayList<String>(Collections.singletonList(user));
		synchronized (this) {
			for (Map.Entry<String, String> renamed : mRenamed.entrySet()) {
				if (renamed.getValue().equals(user)) {
					names.add(renamed.getKey());
				}
			}
		}
		for (String name : names) {
			for (SessionContext older : mServer.getServerRuntimeContext().getResourceRegistry()
					.getSessions(EntityImpl.parseUnchecked(name))) {
				if (older != session) {
					older.getResponseWriter().write(ServerErrorResponses.getStreamError(
							StreamErrorCondition.CONFLICT, older.getXMLLang(), null, null));
					// closing at once would drop the unsent error
					mPacks.schedule(() -> older.endSession(SessionContext.SessionTerminationCause.STREAM_ERROR),
							PACK_DELAY_MS, TimeUnit.MILLISECONDS);
				}
			}
		}
	}
}
