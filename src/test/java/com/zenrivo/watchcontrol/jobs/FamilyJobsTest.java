/*
 * Runs the app end to end through the host helper against a test server, covering the child's
 * profile, family changes and the family members screen. Each test takes users from boundUser,
 * logs one in, then alternates taps and typing with waits on the current screen, a toast or list
 * state. adminChanges plays an admin on a second XMPP connection: it sends one MUCOperate IQ to
 * the watch and requires a reply before the app under test is checked. AddressBook is registered
 * as the contacts provider before the add-member screen opens, so that screen always reads the
 * same four contacts.
 */
package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.muccontact.MUCOperate;
import com.zenrivo.watchcontrol.ui.AddMemberActivity;
import com.zenrivo.watchcontrol.ui.BaseInfoActivity;
import com.zenrivo.watchcontrol.ui.FamilyMemberActivity;
import com.zenrivo.watchcontrol.ui.FamilyMemberDialogActivity;
import com.zenrivo.watchcontrol.ui.WatchControlLoginActivity;
import com.zenrivo.watchcontrol.ui.WatcherActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The child's profile, the family's changes and the family members screen. */
public class FamilyJobsTest extends JobTest {

	private static String text(int id) {
		// Resolves a string resource through the Robolectric application, so assertions compare
		// against the same text the app displays.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private void openProfile() {
		fromDrawer("watchicon");
		// Later profile steps tap and read rows of BaseInfoActivity, so they must not start before
		// it is in front.
		await(3000, () -> showing(BaseInfoActivity.class));
	}

	/** The admin, on another phone, adds (28672), removes (28673) or makes admin (28674) a member of the watch's family. */
	private static void adminChanges(String admin, String imei, int command, String jid) throws Exception {
		// Uses a separate connection with the resource "other", so it does not replace the app's
		// own session even when the same account is used, as in the profile test.
		XMPPConnection c = elsewhere();
		c.connect();
		c.login(admin, "Secret12", "other");
		MUCOperate operate = new MUCOperate();
		MUCOperate.Item item = new MUCOperate.Item();
		// Exactly one of memberjid, deljid and adminjid carries the jid, chosen by command; with
		// 28673, for example, only deljid is set and the other two stay null.
		item.setMemberjid(command == 28672 ? jid : null);
		item.setDeljid(command == 28673 ? jid : null);
		item.setAdminjid(command == 28674 ? jid : null);
		// The admin's name travels in msg; the offline-add and made-admin tests expect the dialog
		// to show it in front of the message text.
		item.setMsg(admin);
		item.setCommond(String.valueOf(command));
		operate.addItem(item);
		// The IQ goes to the watch's JID, built from the IMEI and the chat domain.
		operate.setTo(imei + "@chat.server.example");
		operate.setType(IQ.Type.SET);
		// The collector is created before sendPacket, so a fast reply cannot arrive before
		// anything is listening; the packet-id filter matches only the reply to this IQ.
		PacketCollector reply = c.createPacketCollector(new PacketIDFilter(operate.getPacketID()));
		c.sendPacket(operate);
		// Smack's nextResult returns null after the 5000 ms timeout, so the test fails if the
		// server does not answer.
		assertTrue(reply.nextResult(5000) != null);
		c.disconnect();
	}

	private static boolean listed(String imei) {
		// Calling equals on imei rather than on the stored value keeps a watch with a null IMEI
		// from throwing.
		return WatchManager.getInstance().getAllWatches().stream().anyMatch(w -> imei.equals(w.getWatchImei()));
	}

	@Test
	public void addedToAWatchTheUserNamesTheChildAndRemovedDropsIt() throws Exception {
		String user = boundUser("Secret12");
		String admin = boundUser("Secret12", "860351402");
		login(user, "Secret12");
		adminChanges(admin, "860351402", 28672, user + "@chat.server.example");
		await(10000, () -> showing(FamilyMemberDialogActivity.class));
		assertTrue(listed("860351402"));
		// The first confirm accepts the added-to-family notice; the nickname and relation typed
		// next are sent by the second confirm.
		host.tap("confirm_button");
		host.type("nickname_edit", "Tom");
		host.type("affiliation_edit", "Mum");
		host.tap("confirm_button");
		// The follow-up dialog must show the change text followed by the new nickname, here "Tom".
		await(10000, () -> showing(FamilyMemberDialogActivity.class) && host.screen().contains(
				text(R.string.familymember_dialog_activity_change) + "Tom"));
		host.tap("confirm_button");
		// Removing the user must raise the dialog again and drop the watch from WatchManager's
		// list.
		adminChanges(admin, "860351402", 28673, user + "@chat.server.example");
		await(10000, () -> showing(FamilyMemberDialogActivity.class));
		assertFalse(listed("860351402"));
	}

	@Test
	public void aFamilyChangeWhileLoggedOutShowsOverTheMainScreenAtTheNextLogin() throws Exception {
		String user = boundUser("Secret12");
		String admin = boundUser("Secret12", "860351402");
		login(user, "Secret12");
		// The logout needs the confirm tap before the login screen appears; the admin's change is
		// then made while no session is open.
		fromDrawer("leftdrawer_logout_account");
		host.tap("confirm_button");
		await(10000, () -> showing(WatchControlLoginActivity.class));
		adminChanges(admin, "860351402", 28672, user + "@chat.server.example");
		host.type("et_pwd", "Secret12");
		host.tap("btn_login");
		// The login in this test also needs an "Agree" tap, and the longer 30000 wait covers the
		// whole login before the family dialog is expected.
		host.tap("Agree");
		await(30000, () -> showing(FamilyMemberDialogActivity.class));
	}

	@Test
	public void aChangeMadeWhileTheAppIsClosedIsToldAsPastAtTheNextStart() throws Exception {
		String user = boundUser("Secret12");
		String admin = boundUser("Secret12", "860351402");
		login(user, "Secret12");
		// Killing the app before the change and launching after it makes the change arrive as a
		// past event; the screen text is passed as the failure message.
		host.kill();
		adminChanges(admin, "860351402", 28672, user + "@chat.server.example");
		host.launch();
		await(20000, () -> showing(FamilyMemberDialogActivity.class));
		assertTrue(host.screen(), host.screen().contains(admin + text(R.string.familymember_offline_addmsg)));
	}

	@Test
	public void theAdminMakesAMemberTheAdminAndIsThenAMember() throws Exception {
		String admin = boundUser("Secret12");
		String member = boundUser("Secret12");
		login(admin, "Secret12");
		fromDrawer("leftdrawer_family_member");
		await(5000, () -> showing(FamilyMemberActivity.class) && host.screen().contains(member));
		host.tap(member);
		host.tap(text(R.string.familymember_dialog_mod));
		host.tap("confirm_button");
		await(10000, () -> text(R.string.familymember_mod_success).equals(host.latestToast()));
		// Comparing with a one-element list requires exactly one member flagged admin, so the old
		// admin must have lost the flag.
		List<FamilyMemberItem> family = WatchManager.getInstance().getCurrentWatch().getAllFamilyMember();
		assertEquals(List.of(member + "@chat.server.example"), family.stream()
				.filter(FamilyMemberItem::getIsMemberAdmin).map(FamilyMemberItem::getMemberId).collect(Collectors.toList()));
	}

	@Test
	public void aMemberMadeAdminIsTold() throws Exception {
		String admin = boundUser("Secret12");
		String member = boundUser("Secret12");
		login(member, "Secret12");
		adminChanges(admin, "860351401", 28674, member + "@chat.server.example");
		await(10000, () -> showing(FamilyMemberDialogActivity.class)
				&& host.screen().contains(admin + text(R.string.familymember_modmsg)));
	}

	@Test
	public void theChildsProfileIsSavedOnTheServer() throws Exception {
		String phone = boundUser("Secret12");
		login(phone, "Secret12");
		openProfile();
		host.tap("nicknameLayout");
		host.type("nickname_edit", "Lily");
		host.tap("confirm_button");
		await(5000, () -> text(R.string.familymember_mod_success).equals(host.latestToast()));
		// Rows are reached by position: 2 is the height, 6 the relation and 0 the birthday.
		host.row(2);
		host.type("nickname_edit", "121.");
		host.tap("confirm_button");
		// Typing "121." must show "121cm", and the vCard field later reads "121", so the trailing
		// dot is not kept.
		await(5000, () -> "121cm".equals(value(2)));
		host.row(6);
		host.type("safearea_name_edit", "Dad");
		host.tap("confirm_button");
		await(5000, () -> "Dad".equals(value(6)));
		host.row(0);
		host.type("np_year", "2015");
		host.type("np_month", "3");
		host.tap("timer_confirm_button");
		// Only the year and month are typed; the expected date keeps day 10.
		await(5000, () -> "2015-03-10".equals(value(0)));
		host.restart();
		// After the restart the wait covers login and the reload of the watch's data, which the
		// non-empty emergency contacts signal, so the values read next come from that reload.
		await(20000, () -> showing(WatcherActivity.class) && DataManager.getInstance(host.current()).isLogedIn()
				&& !WatchManager.getInstance().getCurrentWatch().getEmergencyContacts().isEmpty());
		openProfile();
		await(5000, () -> "121cm".equals(value(2)));
		assertEquals("Dad", value(6));
		assertEquals("Lily", ((TextView) host.find("nickname")).getText().toString());
		// Reads the watch's vCard over a separate connection to prove the edits reached the server
		// and not just the phone.
		XMPPConnection c = elsewhere();
		c.connect();
		c.login(phone, "Secret12", "other");
		VCard card = new VCard();
		card.load(c, "860351401@chat.server.example");
		c.disconnect();
		assertEquals("121", card.getField("HEIGHT"));
		assertEquals("2015-03-10", card.getField("BDAY"));
		String number = card.getField("PHONENUMBER");
		assertTrue("the watch has no number, not " + number, number == null || number.isEmpty());
	}

	/** The value a row of the profile shows (the relation row is below the screen's fold). */
	private String value(int row) {
		// The row view comes from the adapter with no recycled view, so it can be read even when
		// the row is not laid out on screen.
		ListView list = (ListView) host.find("baseinfo");
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.value)).getText().toString();
	}

	@Test
	public void anEmptyNicknameIsRefusedAndAMemberChangesOnlyTheRelation() throws Exception {
		// The first bound user is the owner; the second, who logs in, is only a member.
		boundUser("Secret12"); // the watch's owner
		String member = boundUser("Secret12");
		login(member, "Secret12");
		openProfile();
		String nickname = ((TextView) host.find("nickname")).getText().toString();
		host.tap("nicknameLayout");
		host.type("nickname_edit", "  ");
		host.tap("confirm_button");
		// A nickname of only spaces is refused with a toast, and after going back the displayed
		// nickname is unchanged.
		assertEquals(text(R.string.watchinfo_settings_nickname_not_empty), host.latestToast());
		host.back();
		host.advance(1000);
		assertEquals(nickname, ((TextView) host.find("nickname")).getText().toString());
		host.row(2);
		// A member tapping the height row gets no dialog, but the relation row still opens its
		// editor.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		host.row(6);
		assertTrue(host.find("safearea_name_edit").isShown());
	}

	@Test
	public void theAdminAddsAMemberAndDeletesIt() throws Exception {
		String admin = boundUser("Secret12");
		// This number is registered on the server but not bound to the watch, so it can be added.
		String other = newPhone();
		registerElsewhere(other, "Secret12");
		login(admin, "Secret12");
		fromDrawer("leftdrawer_family_member");
		await(5000, () -> showing(FamilyMemberActivity.class) && host.screen().contains(admin));
		// Registered before the add screen opens, so AddMemberActivity reads these contacts.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		host.menu("add_button");
		await(3000, () -> showing(AddMemberActivity.class));
		await(3000, () -> host.screen().contains("Ann") && host.screen().contains("Cid"));
		host.type("et_familymember_add", other);
		host.tap("btn_familymember_add");
		await(10000, () -> showing(FamilyMemberActivity.class) && host.screen().contains(other));
		host.tap(other);
		// Deleting the member must give the success toast and remove it from the list.
		host.tap(text(R.string.familymember_dialog_del));
		await(10000, () -> text(R.string.familymember_del_success).equals(host.latestToast()));
		await(5000, () -> !host.screen().contains(other));
	}

	@Test
	public void anUnknownNumberOrAMemberIsNotAdded() throws Exception {
		String admin = boundUser("Secret12");
		login(admin, "Secret12");
		fromDrawer("leftdrawer_family_member");
		await(5000, () -> showing(FamilyMemberActivity.class) && host.screen().contains(admin));
		host.menu("add_button");
		host.type("et_familymember_add", newPhone());
		host.tap("btn_familymember_add");
		await(10000, () -> text(R.string.familymember_add_searchresult).equals(host.latestToast()));
		host.type("et_familymember_add", admin);
		host.tap("btn_familymember_add");
		// Adding a number that is already a member is refused at once, without a server round
		// trip, so the toast is checked without a wait.
		assertEquals(text(R.string.familymember_add_ismember), host.latestToast());
	}

	/** The phone's address book: Ann, Bob (flagged with a number, but none stored), one without a name, Cid. */
	public static class AddressBook extends ContentProvider {
		/**
		 * Each row is id, name, has-number flag and number; Bob's flag is 1 while his number is
		 * null.
		 */
		private static final Object[][] CONTACTS = {{"1", "Ann", 1, "13800000001"}, {"2", "Bob", 1, null},
				{"3", null, 1, "13800000003"}, {"4", "Cid", 1, "13800000004"}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Any URI other than the contacts URI is answered as a phone-number lookup.
			boolean contacts = uri.equals(ContactsContract.Contacts.CONTENT_URI);
			MatrixCursor c = new MatrixCursor(contacts ? new String[] {"_id", "display_name", "has_phone_number"}
					: new String[] {"contact_id", "display_name", "data1"});
			for (Object[] contact : CONTACTS) {
				if (contacts) {
					c.addRow(new Object[] {contact[0], contact[1], contact[2]});
				} else if (contact[3] != null && selection.equals("contact_id = " + contact[0])) {
					c.addRow(new Object[] {contact[0], contact[1], contact[3]});
				}
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports that the provider loaded; it holds no state to set up.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null, and delete and update report zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
