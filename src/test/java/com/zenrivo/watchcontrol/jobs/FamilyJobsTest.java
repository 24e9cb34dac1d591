package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.ui.BaseInfoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 9: the child's profile and the family's changes. */
public class FamilyJobsTest extends JobTest {

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private void openProfile() {
		host.tap("watchicon");
		await(3000, () -> showing(BaseInfoActivity.class));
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
		host.row(2);
		host.type("nickname_edit", "121.");
		host.tap("confirm_button");
		await(5000, () -> host.screen().contains("121cm"));
		host.row(6);
		host.type("safearea_name_edit", "Dad");
		host.tap("confirm_button");
		await(5000, () -> host.screen().contains("Dad"));
		host.kill();
		login(phone, "Secret12");
		openProfile();
		await(5000, () -> host.screen().contains("121cm"));
		String screen = host.screen();
		assertTrue(screen, screen.contains("Lily") && screen.contains("Dad"));
	}

	@Test
	public void anEmptyNicknameIsRefusedAndAMemberChangesOnlyTheRelation() throws Exception {
		String owner = boundUser("Secret12");
		String member = boundUser("Secret12");
		login(member, "Secret12");
		openProfile();
		host.tap("nicknameLayout");
		host.type("nickname_edit", "  ");
		host.tap("confirm_button");
		assertEquals(text(R.string.watchinfo_settings_nickname_not_empty), host.latestToast());
		host.back();
		host.row(2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		host.row(6);
		assertTrue(host.find("safearea_name_edit").isShown());
	}
}
