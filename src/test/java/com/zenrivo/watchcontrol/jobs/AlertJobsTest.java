/*
 * Logs in a bound user, has the test server raise alerts from watch "860351401", and checks what
 * the app does with each one. The checks cover the alert dialog and a notification whose id is the
 * alert number. They also cover the rows in the message center, which opens from the menu or the
 * drawer, and, for one alert, the phone number stored afterwards.
 */
package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.ui.AttentionDialogActivity;
import com.zenrivo.watchcontrol.ui.AttentionInfoActivity;
import com.zenrivo.watchcontrol.ui.WatcherActivity;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The watch's alerts (dialog, notification, stored) and the message center. */
public class AlertJobsTest extends JobTest {

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void anSosFromTheWatchShowsTheDialogAndANotification() throws Exception {
		login(boundUser("Secret12"), "Secret12");
		// raiseAlert returns true here; the dialog must then open within 5 s and show the SOS
		// text.
		assertTrue(server.watch("860351401").raiseAlert(5));
		await(5000, () -> showing(AttentionDialogActivity.class));
		String shown = ((TextView) host.find("dialog_content")).getText().toString();
		assertTrue(shown, shown.contains(text(R.string.attention_sos)));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the alert's number, 5.
		assertNotNull(shadowOf(nm).getNotification(5));
		// Confirming the dialog leads to the message center, which must list the alert with the
		// SOS type.
		host.tap("confirm_button");
		await(3000, () -> showing(AttentionInfoActivity.class) && host.screen().contains(text(R.string.attention_type_sos)));
	}

	@Test
	public void theMessageCenterListsTheAlertsNewestFirst() throws Exception {
		login(boundUser("Secret12"), "Secret12");
		host.menu("news_button");
		await(3000, () -> showing(AttentionInfoActivity.class));
		// Before any alert the list is empty and its empty text is visible.
		assertTrue(host.screen(), host.find("emptytext").isShown());
		host.back();
		server.watch("860351401").raiseAlert(0);
		await(5000, () -> showing(AttentionDialogActivity.class));
		// Cancel only closes the dialog; the alert must still be stored and listed later.
		host.tap("cancel_button");
		// Moves the host 1100 ms on before the second alert is raised.
		host.advance(1100);
		server.watch("860351401").raiseAlert(12);
		await(5000, () -> showing(AttentionDialogActivity.class));
		host.tap("cancel_button");
		fromDrawer("leftdrawer_news_center");
		await(3000, () -> showing(AttentionInfoActivity.class));
		ListView list = (ListView) host.find("attentioninfo_list");
		// Two stored alerts give two rows: the first must carry the watch-state type, and the
		// second the battery-low type with 85% in its content.
		await(3000, () -> list.getChildCount() == 2);
		assertEquals(text(R.string.attention_type_watch_state),
				((TextView) list.getChildAt(0).findViewById(R.id.attentionType)).getText().toString());
		assertEquals(text(R.string.attention_type_battery_low),
				((TextView) list.getChildAt(1).findViewById(R.id.attentionType)).getText().toString());
		assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.attentionContent)).getText().toString().contains("85%"));
	}

	@Test
	public void anAlertWithoutATitleShowsItsNumber() throws Exception {
		login(boundUser("Secret12"), "Secret12");
		assertTrue(server.watch("860351401").raiseAlert(15));
		await(5000, () -> showing(AttentionDialogActivity.class));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no title text, the number itself serves as the ticker text, and below as the type
		// shown in the list row.
		assertEquals("15", shadowOf(nm).getNotification(15).tickerText.toString());
		host.tap("cancel_button");
		fromDrawer("leftdrawer_news_center");
		await(3000, () -> showing(AttentionInfoActivity.class));
		ListView list = (ListView) host.find("attentioninfo_list");
		await(3000, () -> list.getChildCount() == 1);
		assertEquals("15", ((TextView) list.getChildAt(0).findViewById(R.id.attentionType)).getText().toString());
	}

	@Test
	public void aNumberChangedAlertStoresTheWatchsNumber() throws Exception {
		login(boundUser("Secret12"), "Secret12");
		// The number is empty after login; the number-changed alert must store the watch's number.
		assertEquals("", CommonUtil.getCurrentPhoneNumber(host.current()));
		server.watch("860351401").raiseAlert(11);
		await(5000, () -> showing(AttentionDialogActivity.class));
		assertEquals("17012345678", CommonUtil.getCurrentPhoneNumber(host.current()));
	}
}
