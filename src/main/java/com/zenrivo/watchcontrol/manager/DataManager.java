/*
 * Keeps one process-wide XMPP session in the volatile mConnection, which only doLogin sets and the
 * synchronized closeConnection clears; both take the instance lock, so a login and a close never
 * interleave. Most query calls copy the field into a local, check isLogedIn, then send an IQ
 * through request and sendAndWait, and the providers registered in the constructor turn the reply
 * into a typed object. Incoming messages carrying the message-attribute extension go from
 * mPackListener through PackManager into ConntectService. When the stream dies,
 * MyConnectionListener either reports a conflict or ended session to ConntectService or logs in
 * again through reConnect.
 */
package com.zenrivo.watchcontrol.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenrivo.watchcontrol.item.AttentionInfoItem;
import com.zenrivo.watchcontrol.item.EmergencyContactItem;
import com.zenrivo.watchcontrol.muccontact.BabyNick;
import com.zenrivo.watchcontrol.muccontact.BabyNickProvider;
import com.zenrivo.watchcontrol.muccontact.MUCContact;
import com.zenrivo.watchcontrol.muccontact.MUCContactProvider;
import com.zenrivo.watchcontrol.muccontact.MUCNick;
import com.zenrivo.watchcontrol.muccontact.MUCOperate;
import com.zenrivo.watchcontrol.muccontact.MUCPhone;
import com.zenrivo.watchcontrol.muccontact.MUCPhoneProvider;
import com.zenrivo.watchcontrol.muccontact.MUCRebindPhoneNumber;
import com.zenrivo.watchcontrol.muccontact.MUCRebindPhoneNumberProvider;
import com.zenrivo.watchcontrol.muccontact.MUCRoom;
import com.zenrivo.watchcontrol.muccontact.MUCSetting;
import com.zenrivo.watchcontrol.muccontact.MUCSettingProvider;
import com.zenrivo.watchcontrol.muccontact.PingProvider;
import com.zenrivo.watchcontrol.muccontact.SafeArea;
import com.zenrivo.watchcontrol.muccontact.SafeAreaProvider;
import com.zenrivo.watchcontrol.muccontact.ShortNumber;
import com.zenrivo.watchcontrol.muccontact.ShortNumberProvider;
import com.zenrivo.watchcontrol.muccontact.UserInfo;
import com.zenrivo.watchcontrol.muccontact.UserState;
import com.zenrivo.watchcontrol.muccontact.UserStateProvider;
import com.zenrivo.watchcontrol.muccontact.WatchLocation;
import com.zenrivo.watchcontrol.muccontact.WatchLocationProvider;
import com.zenrivo.watchcontrol.muccontact.WatchMode;
import com.zenrivo.watchcontrol.muccontact.WatchModeProvider;
import com.zenrivo.watchcontrol.muccontact.WatchVersion;
import com.zenrivo.watchcontrol.muccontact.WatchVersionProvider;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.ConntectUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;

/**
 * The XMPP side of the app: the connection, the account actions, the watch rooms, the watch
 * queries and the packs exchanged with the watches. Account actions run on their own thread and
 * report to their ActionCallBack on the main thread; the other calls block for at most the Smack
 * reply timeout.
 */
public class DataManager {
	private static final String TAG = "DataManager";

	/**
	 * Domain of every account and watch JID built by getJid; server-wide queries such as joined
	 * rooms, phone lookup, user info and password reset are addressed to it.
	 */
	private static final String SERVICE_NAME = "chat.server.example";
	/**
	 * Room JIDs are the watch IMEI at this service, as getRoomJid builds them.
	 */
	private static final String MUC_SERVICE = "conference." + SERVICE_NAME;
	private static final String RESOURCE = "watchcontrol";
	/** How long a reply may take on a phone's network (Smack's own default is 5 s). */
	private static final int REPLY_TIMEOUT = 10000;

	/**
	 * Values returned by getConnectionStatus; CONNECTING lasts only while doLogin is connecting
	 * and authenticating.
	 */
	private static final int STATUS_DISCONNECTED = 0;
	private static final int STATUS_CONNECTING = 1;
	private static final int STATUS_CONNECTED = 2;

	/** the text the login screen compares to tell a wrong account or password */
	private static final String AUTHENTICATION_FAILED = "Authentication failed";
	/**
	 * Returned by getJidFromPhone when no usable reply came, so callers can tell it from null,
	 * which means no match.
	 */
	private static final String NET_ERROR = "netError";
	/**
	 * Matched ignoring case against the watch state in getWatchOnlineState.
	 */
	private static final String STATE_ONLINE = "online";

	/**
	 * Namespaces of the custom queries; the reply's child namespace picks the provider registered
	 * in the constructor, and the same strings are written into the requests below.
	 */
	private static final String NS_JOINED_ROOMS = "http://jabber.org/protocol/joined_rooms";
	private static final String NS_JID_NUMBER = "http://jabber.org/protocol/jid_number";
	private static final String NS_REBIND_PHONE = "http://jabber.org/protocol/rebind_phone";
	private static final String NS_RESET_PASSWORD = "http://jabber.org/protocol/reset_password";
	private static final String NS_ATTENTION_INFO = "http://jabber.org/protocol/attention_info";

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static DataManager sDataManager;

	/**
	 * The application context from getInstance, so the long-lived singleton holds no activity.
	 */
	private Context mContext;
	/**
	 * Bound to the main looper, so every ActionCallBack runs on the UI thread whichever worker
	 * thread finished the action.
	 */
	private Handler mHandler;
	/**
	 * Host override; null falls back to CommonUtil.getHost when the next connection is made.
	 */
	private String mHost;
	/**
	 * Read without the lock by status checks and request helpers, written only under the instance
	 * lock; callers copy it to a local so the object they send on stays the same if a close nulls
	 * the field meanwhile.
	 */
	private volatile XMPPConnection mConnection;
	private volatile int mConnectionStatus = STATUS_DISCONNECTED;
	/**
	 * Counts successful logins and addLoginTimes calls; loginOutAccount resets it to 0.
	 */
	private int mLoginTimes = 0;
	/** joined rooms by watch IMEI */
	private Map<String, MultiUserChat> mRooms = new Hashtable<String, MultiUserChat>();

	/**
	 * Each asynchronous action below reports through one of these methods, posted to the main
	 * thread, and only when the callback is not null.
	 */
	public interface ActionCallBack {
		/**
		 * Receives the new phone number from reBindPhoneNumber, the state text from
		 * getWatchOnlineState, and null from the other actions.
		 */
		public void actionSuccess(Object object);

		/**
		 * Receives an XMPP error code as text, "timeout", AUTHENTICATION_FAILED, a server-supplied
		 * reason, or a raw exception message, depending on the action.
		 */
		public void actionFail(String message);
	}

	/**
	 * Synchronized so two threads calling first at the same time cannot create two instances with
	 * separate connections.
	 */
	public static synchronized DataManager getInstance(Context context) {
		if (sDataManager == null) {
			sDataManager = new DataManager(context.getApplicationContext());
		}
		return sDataManager;
	}

	private DataManager(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
		// Process-wide Smack setting; sendAndWait and joinMultiUserChat read it back as their wait
		// limit.
		SmackConfiguration.setPacketReplyTimeout(REPLY_TIMEOUT);
		// Providers go into Smack's shared ProviderManager, so each registration maps an element
		// name and namespace to a parser for every IQ received in the process.
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("query", "http://jabber.org/protocol/baby_nick", new BabyNickProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/emergency_contacts", new MUCContactProvider());
		pm.addIQProvider("query", NS_JID_NUMBER, new MUCPhoneProvider());
		pm.addIQProvider("query", NS_REBIND_PHONE, new MUCRebindPhoneNumberProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/watch_settings", new MUCSettingProvider());
		pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/geo_fence", new SafeAreaProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/short_number", new ShortNumberProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/watch_state", new UserStateProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/watch_location", new WatchLocationProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/watch_mode", new WatchModeProvider());
		pm.addIQProvider("query", "http://jabber.org/protocol/watch_version", new WatchVersionProvider());
		pm.addIQProvider("query", NS_JOINED_ROOMS, new JoinedRoomsProvider());
		pm.addIQProvider("query", NS_ATTENTION_INFO, new AttentionInfoProvider());
		// FamilyMemberManager reads a delay stamp as a DefaultPacketExtension, so smackx's own
		// parser for it must not be used.
		pm.removeExtensionProvider("delay", "urn:xmpp:delay");
	}

	/**
	 * Takes effect at the next createConnection; an open session keeps its host.
	 */
	public void setHost(String host) {
		mHost = host;
	}

	private String getHost() {
		return mHost != null ? mHost : CommonUtil.getHost();
	}

	/**
	 * Reads the field once so both checks look at the same connection.
	 */
	public boolean isLogedIn() {
		XMPPConnection connection = mConnection;
		return connection != null && connection.isConnected() && connection.isAuthenticated();
	}

	/**
	 * True also before authentication finishes or after it failed, unlike isLogedIn.
	 */
	public boolean isDataConnected() {
		XMPPConnection connection = mConnection;
		return connection != null && connection.isConnected();
	}

	public int getConnectionStatus() {
		return mConnectionStatus;
	}

	public int getLoginTimes() {
		return mLoginTimes;
	}

	public void addLoginTimes() {
		mLoginTimes++;
	}

	/**
	 * The account is the phone number, so a missing login phone number is the account.
	 */
	public void resetLogin() {
		ClientAccountManager manager = ClientAccountManager.getInstance();
		// Covers both a null and an empty stored number.
		if (manager.getLoginPhonenumber() == null || manager.getLoginPhonenumber().isEmpty()) {
			manager.setLoginPhonenumber(manager.getLoginAccount());
		}
	}

	public String getJid(String account) {
		if (account == null) {
			return null;
		}
		return account + "@" + SERVICE_NAME;
	}

	/**
	 * The local part of a jid or room jid; a name without '@' is returned as it is.
	 */
	public String getName(String jid) {
		if (jid == null || jid.indexOf('@') < 0) {
			return jid;
		}
		return StringUtils.parseName(jid);
	}

	private String getRoomJid(String imei) {
		return imei + "@" + MUC_SERVICE;
	}

	/**
	 * Returns a connected but not yet authenticated connection; connect() blocks and throws
	 * XMPPException when the server cannot be reached.
	 */
	private XMPPConnection createConnection() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(getHost(), CommonUtil.PORT,
				SERVICE_NAME);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSASLAuthenticationEnabled(true);
		// Smack's own reconnect stays off because MyConnectionListener decides whether to log in
		// again.
		config.setReconnectionAllowed(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		return connection;
	}

	/**
	 * Closes the connection only if it is still the current one.
	 */
	private synchronized boolean closeConnection(XMPPConnection connection) {
		if (connection != mConnection) {
			return false;
		}
		closeConnection();
		return true;
	}

	/**
	 * The field, rooms and status are reset before disconnect is called, so other threads already
	 * see no session while the socket is still shutting down.
	 */
	private synchronized void closeConnection() {
		XMPPConnection connection = mConnection;
		mConnection = null;
		mRooms.clear();
		mConnectionStatus = STATUS_DISCONNECTED;
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Returns at once; the result arrives later through the callback on the main thread.
	 */
	public void login(final String account, final String password, final ActionCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doLogin(account, password, callBack);
			}
		}).start();
	}

	/**
	 * Holds the instance lock through connect and login, so concurrent logins run one after
	 * another and closeConnection calls wait until this one finishes.
	 */
	private synchronized void doLogin(String account, String password, ActionCallBack callBack) {
		// Any earlier session is closed first, so at most one connection is current.
		closeConnection();
		mConnectionStatus = STATUS_CONNECTING;
		XMPPConnection connection = null;
		try {
			connection = createConnection();
			// Listeners come first: the server may deliver stored packs right after the login.
			connection.addConnectionListener(new MyConnectionListener(connection));
			// Only Message packets carrying an extension with element "zzdc" in namespace
			// "message-attribute" reach mPackListener.
			connection.addPacketListener(mPackListener, new AndFilter(new PacketTypeFilter(
					Message.class), new PacketExtensionFilter("zzdc", "message-attribute")));
			connection.login(account, password, RESOURCE);
		} catch (XMPPException e) {
			LogWriter.e(TAG, "login failed: " + e.getMessage());
			// Null here means createConnection itself threw before a connection existed.
			if (connection != null) {
				connection.disconnect();
			}
			mConnectionStatus = STATUS_DISCONNECTED;
			String message = e.getMessage();
			// The SASL failure text contains "not-authorized" for a wrong account or password; it
			// is replaced so the login screen and reConnect can compare one fixed string.
			if (message != null && message.contains("not-authorized")) {
				message = AUTHENTICATION_FAILED;
			}
			actionFail(callBack, message);
			return;
		}
		// The field is set only after a successful login, so during login request and sendFromData
		// see null and return early.
		mConnection = connection;
		mConnectionStatus = STATUS_CONNECTED;
		mLoginTimes++;
		ClientAccountManager.getInstance().setLoginAccount(account, account, password);
		actionSuccess(callBack, null);
	}

	/**
	 * Logs in again with the account of this run, or else with the remembered one.
	 */
	public void reConnect() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Nothing to do if a session already works, which prevents duplicate logins when
				// several triggers fire.
				if (isLogedIn()) {
					return;
				}
				String account = ClientAccountManager.getInstance().getLoginAccount();
				String password = ClientAccountManager.getInstance().getLoginPassword();
				// Without stored credentials the restart is handed to
				// CommonUtil.connectWhenRestartAP instead.
				if (account == null || password == null) {
					CommonUtil.connectWhenRestartAP(mContext, null);
					return;
				}
				doLogin(account, password, new ActionCallBack() {
					@Override
					public void actionSuccess(Object object) {
					}

					@Override
					public void actionFail(String message) {
						// Only a credential failure is reported to ConntectService; other failures
						// end here and no retry is scheduled by this method.
						if (AUTHENTICATION_FAILED.equals(message)) {
							accountLoginError(ConntectUtil.ERROR_TYPE_LOGIN_ERROR);
						}
					}
				});
			}
		}).start();
	}

	public void reConnectWhenRestart() {
		reConnect();
	}

	/**
	 * Runs on a worker thread because closeConnection may wait for the lock that a login holds for
	 * its whole connect.
	 */
	public void removeConnectionWhenNoNetwok() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				closeConnection();
			}
		}).start();
	}

	/**
	 * Always reports success once the connection is closed and the stored account removed.
	 */
	public void loginOutAccount(final ActionCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				closeConnection();
				ClientAccountManager.getInstance().removeCurrentAccount();
				mLoginTimes = 0;
				actionSuccess(callBack, null);
			}
		}).start();
	}

	/**
	 * In-band registration on a connection of its own, so a logged in session is not touched.
	 */
	public void createAccount(final String account, final String password,
			final ActionCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A separate connection, closed in finally whether registration succeeds or fails.
				XMPPConnection connection = null;
				try {
					connection = createConnection();
					new AccountManager(connection).createAccount(account, password);
					actionSuccess(callBack, null);
				} catch (XMPPException e) {
					// The server's error code as text when present, otherwise the exception
					// message.
					actionFail(callBack, getErrorText(e));
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Sets a new password for an account without logging in, on a connection of its own.
	 */
	public void resetPassword(final String phone, final String newPassword,
			final ActionCallBack callBack) {
		// The request goes as a set to the server domain over an unauthenticated connection of its
		// own, closed in finally.
		new Thread(new Runnable() {
			@Override
			public void run() {
				XMPPConnection connection = null;
				try {
					connection = createConnection();
					IQ reply = sendAndWait(connection, new ResetPassword(phone, newPassword),
							SERVICE_NAME, IQ.Type.SET);
					if (isResult(reply)) {
						actionSuccess(callBack, null);
					} else {
						actionFail(callBack, getErrorText(reply));
					}
				} catch (XMPPException e) {
					actionFail(callBack, getErrorText(e));
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * A result without text means success; otherwise its text is the reason of the failure.
	 */
	public void reBindPhoneNumber(final String newPhone, final ActionCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MUCRebindPhoneNumber rebind = new MUCRebindPhoneNumber();
				rebind.addItem(new MUCRebindPhoneNumber.Item(newPhone));
				IQ reply = request(rebind, SERVICE_NAME, IQ.Type.SET);
				// A null reply, whether from a timeout or from not being logged in, fails with
				// "timeout".
				if (!isResult(reply) || !(reply instanceof MUCRebindPhoneNumber)) {
					actionFail(callBack, getErrorText(reply));
					return;
				}
				// Item texts are joined in order; for example items "a" and "b" give "ab" and a
				// failure, while no text at all means success.
				StringBuilder text = new StringBuilder();
				Iterator items = ((MUCRebindPhoneNumber) reply).getItems();
				while (items.hasNext()) {
					text.append(((MUCRebindPhoneNumber.Item) items.next()).getText());
				}
				if (text.length() == 0) {
					actionSuccess(callBack, newPhone);
				} else {
					actionFail(callBack, text.toString());
				}
			}
		}).start();
	}

	public void getWatchOnlineState(final String watchJid, final ActionCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				UserState state = new UserState();
				UserState.Item item = new UserState.Item();
				item.setJid(watchJid);
				state.addItem(item);
				IQ reply = request(state, SERVICE_NAME, IQ.Type.GET);
				if (!isResult(reply) || !(reply instanceof UserState)) {
					actionFail(callBack, getErrorText(reply));
					return;
				}
				Iterator items = ((UserState) reply).getItems();
				// With no item the state is null, which also lands in actionFail, with a null
				// message.
				String watchState = items.hasNext() ? ((UserState.Item) items.next()).getState() : null;
				if (STATE_ONLINE.equalsIgnoreCase(watchState)) {
					actionSuccess(callBack, watchState);
				} else {
					actionFail(callBack, watchState);
				}
			}
		}).start();
	}

	/**
	 * Skips quietly on a null callback, so actions may be started without one.
	 */
	private void actionSuccess(final ActionCallBack callBack, final Object object) {
		if (callBack == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.actionSuccess(object);
			}
		});
	}

	private void actionFail(final ActionCallBack callBack, final String message) {
		if (callBack == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.actionFail(message);
			}
		});
	}

	/**
	 * Does nothing when ConntectService is not running.
	 */
	private void accountLoginError(int errortype) {
		if (ConntectService.getInstance() != null) {
			ConntectService.getInstance().accountLoginError(errortype);
		}
	}

	/**
	 * Bound to the connection it was added to, so an error on an old session can be told apart
	 * from the current one.
	 */
	private class MyConnectionListener implements ConnectionListener {
		private XMPPConnection mListenConnection;

		MyConnectionListener(XMPPConnection connection) {
			mListenConnection = connection;
		}

		@Override
		public void connectionClosed() {
		}

		/**
		 * A stream error "conflict" means the account logged in elsewhere; "not-authorized" means
		 * the server ended the session. Any other loss is answered by logging in again.
		 */
		@Override
		public void connectionClosedOnError(Exception e) {
			// A stale connection has already been replaced, so its error is ignored.
			if (!closeConnection(mListenConnection)) {
				return;
			}
			String code = null;
			// Only an XMPPException carrying a stream error yields a code; any other cause leaves
			// it null and takes the reconnect branch.
			if (e instanceof XMPPException && ((XMPPException) e).getStreamError() != null) {
				code = ((XMPPException) e).getStreamError().getCode();
			}
			LogWriter.e(TAG, "connection closed on error: " + code + " " + e.getMessage());
			// After a conflict or the server's end of the session the password of this run is
			// dropped, so only a remembered one can log in again.
			if ("conflict".equals(code)) {
				ClientAccountManager.getInstance().setLoginPassword(null);
				accountLoginError(ConntectUtil.ERROR_TYPE_CONFLICT);
			} else if ("not-authorized".equals(code)) {
				ClientAccountManager.getInstance().setLoginPassword(null);
				accountLoginError(ConntectUtil.ERROR_TYPE_OFFLINE);
			} else {
				// Logs in again on a new thread with the credentials ClientAccountManager still
				// holds.
				reConnect();
			}
		}

		@Override
		public void reconnectingIn(int seconds) {
		}

		@Override
		public void reconnectionSuccessful() {
		}

		@Override
		public void reconnectionFailed(Exception e) {
		}
	}

	/**
	 * Hands every incoming pack to the manager it is addressed to.
	 */
	private PacketListener mPackListener = new PacketListener() {
		// Runs on Smack's listener thread; packets that arrive while ConntectService is not
		// running are dropped.
		@Override
		public void processPacket(Packet packet) {
			ConntectService service = ConntectService.getInstance();
			if (service == null) {
				return;
			}
			PackManager.PackItem pack = PackManager.getInstance(service).unpackFromData(
					(Message) packet);
			service.receiveData(pack, false);
		}
	};

	/**
	 * Sends a pack built by its manager. A recipient without domain is a local part of this
	 * server.
	 */
	public boolean sendFromData(PackManager.PackItem pack) {
		// Returns false when not logged in, when ConntectService is missing, when PackManager
		// builds no message, or when the connection closes during the send; true means only that
		// Smack accepted the packet.
		XMPPConnection connection = mConnection;
		if (!isLogedIn() || ConntectService.getInstance() == null) {
			return false;
		}
		Message message = PackManager.getInstance(ConntectService.getInstance()).packToData(pack);
		if (message == null) {
			return false;
		}
		if (message.getTo() != null && message.getTo().indexOf('@') < 0) {
			message.setTo(getJid(message.getTo()));
		}
		try {
			connection.sendPacket(message);
		} catch (IllegalStateException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when not logged in, so callers see the same result as a timeout.
	 */
	private IQ request(IQ request, String to, IQ.Type type) {
		XMPPConnection connection = mConnection;
		if (!isLogedIn()) {
			return null;
		}
		return sendAndWait(connection, request, to, type);
	}

	/**
	 * Sends the iq and waits for its reply; null when none came within the reply timeout.
	 */
	private IQ sendAndWait(XMPPConnection connection, IQ request, String to, IQ.Type type) {
		// Changes the passed IQ itself, so an IQ object is addressed for one request at a time.
		request.setTo(to);
		request.setType(type);
		// The collector is created before sending, so a reply that comes back at once is still
		// caught.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(
				request.getPacketID()));
		try {
			connection.sendPacket(request);
			// Waits up to the reply timeout and returns null if nothing with this packet ID came.
			return (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		} catch (IllegalStateException e) {
			return null;
		} finally {
			// Cancelled in every case so the collector stops gathering packets after this call.
			collector.cancel();
		}
	}

	private static boolean isResult(IQ reply) {
		return reply != null && reply.getType() == IQ.Type.RESULT;
	}

	/**
	 * For example a 409 error reply gives "409", no reply gives "timeout", and a non-result reply
	 * without an error gives "error".
	 */
	private static String getErrorText(IQ reply) {
		if (reply == null) {
			return "timeout";
		}
		if (reply.getError() != null) {
			return Integer.toString(reply.getError().getCode());
		}
		return "error";
	}

	private static String getErrorText(XMPPException e) {
		if (e.getXMPPError() != null) {
			return Integer.toString(e.getXMPPError().getCode());
		}
		return e.getMessage();
	}

	/**
	 * One MultiUserChat per room and connection: Smack routes a room's packets to the last one
	 * made for it.
	 */
	private MultiUserChat getRoom(XMPPConnection connection, String imei) {
		// Locking the map makes the look-up and insert one step, so two threads cannot make two
		// MultiUserChats for the same room.
		synchronized (mRooms) {
			MultiUserChat muc = mRooms.get(imei);
			if (muc == null) {
				muc = new MultiUserChat(connection, getRoomJid(imei));
				mRooms.put(imei, muc);
			}
			return muc;
		}
	}

	/**
	 * Does nothing when not logged in, when either argument is null, or when the room is already
	 * joined.
	 */
	public void joinMultiUserChat(String imei, String clientAccount) {
		XMPPConnection connection = mConnection;
		if (!isLogedIn() || imei == null || clientAccount == null) {
			return;
		}
		MultiUserChat muc = getRoom(connection, imei);
		if (muc.isJoined()) {
			return;
		}
		DiscussionHistory history = new DiscussionHistory();
		// Asks for no history, so no past room messages are replayed on joining.
		history.setMaxStanzas(0);
		try {
			// A failed join is only logged; the cached MultiUserChat stays and a later call may
			// try again.
			muc.join(clientAccount, null, history, SmackConfiguration.getPacketReplyTimeout());
		} catch (XMPPException e) {
			LogWriter.e(TAG, "join " + imei + " failed: " + e.getMessage());
		}
	}

	/**
	 * The cache entry is dropped in every case; the leave presence is sent only while logged in.
	 */
	public void leaveRoom(String imei) {
		MultiUserChat muc = mRooms.remove(imei);
		if (muc != null && isLogedIn()) {
			muc.leave();
		}
	}

	/**
	 * On failure the room stays cached; on success its entry is removed.
	 */
	public boolean destroyRoom(String imei) {
		XMPPConnection connection = mConnection;
		if (!isLogedIn()) {
			return false;
		}
		try {
			getRoom(connection, imei).destroy(null, null);
		} catch (XMPPException e) {
			return false;
		}
		mRooms.remove(imei);
		return true;
	}

	/**
	 * The watch rooms of the logged in account, as watch IMEIs; null when they could not be read.
	 */
	public List<String> getJoinedRooms(String account) {
		IQ reply = request(new MUCRoom(), SERVICE_NAME, IQ.Type.GET);
		if (!isResult(reply) || !(reply instanceof MUCRoom)) {
			return null;
		}
		List<String> rooms = new ArrayList<String>();
		Iterator items = ((MUCRoom) reply).getItems();
		while (items.hasNext()) {
			rooms.add(getName(((MUCRoom.Item) items.next()).getRoomname()));
		}
		return rooms;
	}

	/**
	 * The owners and members of the watch room.
	 */
	public Collection<Affiliate> getFamilyMember(String imei) {
		// Owners come first, then members; any failure returns null and drops what was already
		// read.
		XMPPConnection connection = mConnection;
		if (!isLogedIn()) {
			return null;
		}
		MultiUserChat muc = getRoom(connection, imei);
		List<Affiliate> affiliates = new ArrayList<Affiliate>();
		try {
			affiliates.addAll(muc.getOwners());
			affiliates.addAll(muc.getMembers());
		} catch (XMPPException e) {
			LogWriter.e(TAG, "getFamilyMember failed: " + e.getMessage());
			return null;
		}
		return affiliates;
	}

	/**
	 * Unlike the other queries, failure is thrown: no reply or not logged in gives "No response
	 * from server.", an error reply its XMPPError; a reply of another type gives an empty list.
	 */
	public List<MUCContact.Item> getContacts(String imei) throws XMPPException {
		IQ reply = request(new MUCContact(), getJid(imei), IQ.Type.GET);
		if (reply == null) {
			throw new XMPPException("No response from server.");
		}
		if (reply.getError() != null) {
			throw new XMPPException(reply.getError());
		}
		List<MUCContact.Item> contacts = new ArrayList<MUCContact.Item>();
		if (reply instanceof MUCContact) {
			Iterator items = ((MUCContact) reply).getItems();
			while (items.hasNext()) {
				contacts.add((MUCContact.Item) items.next());
			}
		}
		return contacts;
	}

	/**
	 * Changes the family of a watch and sets the order of its emergency contacts.
	 */
	public boolean setAdminAndContact(String room, List<EmergencyContactItem> contacts,
			String adminJid, String memberJid, String delJid, String msg, int command) {
		MUCOperate operate = new MUCOperate();
		MUCOperate.Item item = new MUCOperate.Item();
		item.setAdminjid(adminJid);
		item.setMemberjid(memberJid);
		item.setDeljid(delJid);
		item.setMsg(msg);
		// The command travels as decimal text; the contact JIDs keep the order of the given list,
		// and a null list sends none.
		item.setCommond(Integer.toString(command));
		if (contacts != null) {
			List<String> jids = new ArrayList<String>();
			for (EmergencyContactItem contact : contacts) {
				jids.add(contact.getContactJid());
			}
			item.setJids(jids);
		}
		operate.addItem(item);
		// Addressed to the bare JID of the room name on the main domain, not to the room at the
		// MUC service.
		return isResult(request(operate, getJid(room), IQ.Type.SET));
	}

	public String getBabyNick(String watchJid) {
		IQ reply = request(new BabyNick(), watchJid, IQ.Type.GET);
		if (!isResult(reply) || !(reply instanceof BabyNick)) {
			return null;
		}
		Iterator items = ((BabyNick) reply).getItems();
		// Only the first item's nick is used; null covers failure and an empty reply alike.
		return items.hasNext() ? ((BabyNick.Item) items.next()).getNick() : null;
	}

	public boolean setBabyNick(String watchJid, String nick) {
		BabyNick babyNick = new BabyNick();
		BabyNick.Item item = new BabyNick.Item();
		item.setNick(nick);
		babyNick.addItem(item);
		return isResult(request(babyNick, watchJid, IQ.Type.SET));
	}

	/**
	 * Sets the user's relation nick in the watch room.
	 * 
	 * @return 0 success, 1 failed, 2 the nick is already used, 3 connection error
	 */
	public int changeNickName(String imei, String relationNick) {
		MUCNick nick = new MUCNick();
		nick.addItem(new MUCNick.Item(imei, relationNick));
		IQ reply = request(nick, getRoomJid(imei), IQ.Type.SET);
		// Null covers both a timeout and not being logged in.
		if (reply == null) {
			return 3;
		} else if (isResult(reply)) {
			return 0;
		} else if (reply.getError() != null && reply.getError().getCode() == 409) {
			return 2;
		}
		return 1;
	}

	/**
	 * The vCard of the watch.
	 */
	public VCard getMemberInfo(String imei) {
		XMPPConnection connection = mConnection;
		if (!isLogedIn()) {
			return null;
		}
		VCard card = new VCard();
		try {
			// Blocks until the vCard arrives or the reply timeout ends, and then throws.
			card.load(connection, getJid(imei));
		} catch (XMPPException e) {
			LogWriter.e(TAG, "getMemberInfo failed: " + e.getMessage());
			return null;
		}
		return card;
	}

	/**
	 * Stores the vCard of the watch; it is sent to the watch, not saved as the user's own card.
	 */
	public boolean setMemberInfo(String imei, VCard card) {
		// VCard is itself an IQ, so it is sent as a set to the watch JID.
		return isResult(request(card, getJid(imei), IQ.Type.SET));
	}

	public List<SafeArea.Item> getSafeArea(String imei) {
		IQ reply = request(new SafeArea(), getJid(imei), IQ.Type.GET);
		if (!isResult(reply) || !(reply instanceof SafeArea)) {
			return null;
		}
		// A failed query gives null while a watch without areas gives an empty list.
		List<SafeArea.Item> areas = new ArrayList<SafeArea.Item>();
		Iterator items = ((SafeArea) reply).getItems();
		while (items.hasNext()) {
			areas.add((SafeArea.Item) items.next());
		}
		return areas;
	}

	public boolean setSafeArea(String imei, SafeArea.Item item) {
		SafeArea safeArea = new SafeArea();
		safeArea.addItem(item);
		return isResult(request(safeArea, getJid(imei), IQ.Type.SET));
	}

	public MUCSetting.Item getWatchSetting(String imei) {
		IQ reply = request(new MUCSetting(), getJid(imei), IQ.Type.GET);
		if (!isResult(reply) || !(reply instanceof MUCSetting)) {
			return null;
		}
		Iterator items = ((MUCSetting) reply).getItems();
		// Only the first item is used.
		return items.hasNext() ? (MUCSetting.Item) items.next() : null;
	}

	/**
	 * Sends the settings that are not null.
	 */
	public boolean setWatchSetting(String imei, String frequency, String autoSleepTime,
			String autoAnswer, String quietTime) {
		MUCSetting setting = new MUCSetting();
		MUCSetting.Item item = new MUCSetting.Item();
		item.setFrequency(frequency);
		item.setTime(autoSleepTime);
		item.setAutoanswer(autoAnswer);
		item.setQuiettime(quietTime);
		setting.addItem(item);
		return isResult(request(setting, getJid(imei), IQ.Type.SET));
	}

	public boolean setShortNumber(String shortNumber, String imei) {
		ShortNumber number = new ShortNumber();
		ShortNumber.Item item = new ShortNumber.Item();
		item.setShortNumber(shortNumber);
		number.addItem(item);
		return isResult(request(number, getJid(imei), IQ.Type.SET));
	}

	public String getWatchVersion(String watchJid, String imei) {
		// An explicit JID wins; otherwise it is built from the IMEI.
		IQ reply = request(new WatchVersion(), watchJid != null ? watchJid : getJid(imei),
				IQ.Type.GET);
		if (!isResult(reply) || !(reply instanceof WatchVersion)) {
			return null;
		}
		Iterator items = ((WatchVersion) reply).getItems();
		return items.hasNext() ? ((WatchVersion.Item) items.next()).getVersion() : null;
	}

	/**
	 * Stores the last location of the watch, which broadcasts it.
	 */
	public void getWatchLocation(String imei) {
		IQ reply = request(new WatchLocation(), getJid(imei), IQ.Type.GET);
		if (isResult(reply) && reply instanceof WatchLocation) {
			Iterator items = ((WatchLocation) reply).getItems();
			if (items.hasNext()) {
				CommonUtil.saveLocationData((WatchLocation.Item) items.next());
			}
		}
	}

	/**
	 * Stores the mode of the watch, which broadcasts it. A sleep window comes in seconds of the
	 * watch's day and is stored as phone times, as ModelManager does for the mode reply.
	 */
	public void getWatchMode(String imei) {
		IQ reply = request(new WatchMode(), getJid(imei), IQ.Type.GET);
		if (!isResult(reply) || !(reply instanceof WatchMode)) {
			return;
		}
		Iterator items = ((WatchMode) reply).getItems();
		if (!items.hasNext()) {
			return;
		}
		WatchMode.Item item = (WatchMode.Item) items.next();
		// Without a mode type nothing is stored.
		if (item.getModetype() == null) {
			return;
		}
		long starttime = 0;
		long endtime = 0;
		if (item.getModetype().equals("2")) {
			try {
				int start = Integer.parseInt(item.getStarttime());
				int current = Integer.parseInt(item.getCurrenttime());
				int end = Integer.parseInt(item.getEndtime());
				// A current time before the start is taken as the next day; for example start
				// 79200 (22:00), end 111600 and current 3600 (01:00) become current 90000, giving
				// a start 3 h ago and an end in 6 h.
				if (current < start) {
					current += 24 * 60 * 60;
				}
				// A current time after the end makes the window begin now; for example start
				// 79200, end 82800, current 85000 gives starttime now and endtime now plus 3 600
				// 000 ms.
				if (current > end) {
					current = start;
				}
				starttime = System.currentTimeMillis() - (current - start) * 1000L;
				endtime = System.currentTimeMillis() + (end - current) * 1000L;
			} catch (NumberFormatException e) {
				LogWriter.e(TAG, "getWatchMode: " + e);
			}
		}
		CommonUtil.saveModeData(true, item.getModetype(), item.getConnectjid(), starttime, endtime);
	}

	/**
	 * @param info model, os version, app version and service provider, in this order
	 */
	public void setUserInfo(List<String> info) {
		UserInfo userInfo = new UserInfo();
		UserInfo.Item item = new UserInfo.Item();
		// The list must hold at least four entries, or get throws; the reply is not checked.
		item.setModle(info.get(0));
		item.setOs_version(info.get(1));
		item.setApp_version(info.get(2));
		item.setService_provider(info.get(3));
		userInfo.addItem(item);
		request(userInfo, SERVICE_NAME, IQ.Type.SET);
	}

	/**
	 * The watch JID of a phone number or an IMEI: null when there is none, "netError" when the
	 * server could not be asked.
	 */
	public String getJidFromPhone(String number) {
		MUCPhone phone = new MUCPhone();
		MUCPhone.Item item = new MUCPhone.Item();
		// Eleven characters starting with '1' count as a phone number; anything else, null
		// included, is sent as an IMEI.
		if (number != null && number.length() == 11 && number.startsWith("1")) {
			item.setType(MUCPhone.Type.PHONE);
		} else {
			item.setType(MUCPhone.Type.IMEI);
		}
		item.setPhone(number);
		phone.addItem(item);
		IQ reply = request(phone, SERVICE_NAME, IQ.Type.GET);
		if (!isResult(reply) || !(reply instanceof MUCPhone)) {
			return NET_ERROR;
		}
		Iterator items = ((MUCPhone) reply).getItems();
		// Returns the first item that carries a JID.
		while (items.hasNext()) {
			MUCPhone.Item result = (MUCPhone.Item) items.next();
			if (result.getJid() != null) {
				return result.getJid();
			}
		}
		return null;
	}

	/**
	 * The attention history of the watches; null when it could not be read.
	 */
	public ArrayList<AttentionInfoItem> getAttentionInfo(String[] imeis) {
		IQ reply = request(new AttentionInfo(imeis), SERVICE_NAME, IQ.Type.GET);
		if (!isResult(reply) || !(reply instanceof AttentionInfo)) {
			return null;
		}
		// Items filled by AttentionInfoProvider while parsing the reply.
		return ((AttentionInfo) reply).mItems;
	}

	/**
	 * Escapes both values before writing them into the query.
	 */
	private static class ResetPassword extends IQ {
		private String mUsername;
		private String mPassword;

		ResetPassword(String username, String password) {
			mUsername = username;
			mPassword = password;
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<query xmlns='").append(NS_RESET_PASSWORD).append("'>");
			buf.append("<username>").append(StringUtils.escapeForXML(mUsername)).append("</username>");
			buf.append("<password>").append(StringUtils.escapeForXML(mPassword)).append("</password>");
			buf.append("</query>");
			return buf.toString();
		}
	}

	/**
	 * Request: one item per watch IMEI. Reply: one item per attention of those watches.
	 */
	private static class AttentionInfo extends IQ {
		/**
		 * The IMEIs are used only to write the request, and the item list only to hold the parsed
		 * reply.
		 */
		private String[] mImeis;
		private ArrayList<AttentionInfoItem> mItems = new ArrayList<AttentionInfoItem>();

		AttentionInfo(String[] imeis) {
			mImeis = imeis;
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<query xmlns='").append(NS_ATTENTION_INFO).append("'>");
			// A null array writes an empty query.
			if (mImeis != null) {
				for (String imei : mImeis) {
					buf.append("<item watchid='").append(StringUtils.escapeForXML(imei)).append("'/>");
				}
			}
			buf.append("</query>");
			return buf.toString();
		}
	}

	private static class AttentionInfoProvider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			// The reply object is built without IMEIs, since only its items matter.
			AttentionInfo info = new AttentionInfo(null);
			boolean done = false;
			while (!done) {
				// Reads until the closing query tag; each item tag at any depth becomes one entry,
				// and a missing attribute leaves its field null.
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					AttentionInfoItem item = new AttentionInfoItem();
					item.setWatchid(parser.getAttributeValue("", "watchid"));
					item.setAttentiontype(parser.getAttributeValue("", "attentiontype"));
					item.setAttentiontime(parser.getAttributeValue("", "attentiontime"));
					item.setAttentioncontent(parser.getAttributeValue("", "attentioncontent"));
					item.setAttentioncontentTwo(parser.getAttributeValue("", "attentioncontenttwo"));
					info.mItems.add(item);
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
					done = true;
				}
			}
			return info;
		}
	}

	private static class JoinedRoomsProvider implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			MUCRoom room = new MUCRoom();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					MUCRoom.Item item = new MUCRoom.Item();
					// Keeps the full room JID; getJoinedRooms cuts it to the IMEI.
					item.setRoomname(parser.getAttributeValue("", "roomname"));
					room.addItem(item);
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("query")) {
					done = true;
				}
			}
			return room;
		}
	}
}
