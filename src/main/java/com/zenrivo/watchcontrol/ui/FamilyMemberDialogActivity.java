/*
 * Shows a confirmation dialog for a family-member event on a watch, chosen by the "family_tpye"
 * extra (1, 2, 3 or 7), and acts on it when the positive button is pressed. onCreate and
 * onNewIntent copy the extras into fields and pick the text and button layout; the click listener
 * then opens the nickname and relationship editor, refreshes online state, waits for a watch
 * switch, or just closes. isObserve makes the matching watch current and starts ChangeWatchTask,
 * whose completion sets isFinished and, when isShow was set, relaunches this activity as type 7
 * with the new nickname. The flags isFinished, isShow and isCurrentWatch decide whether a relaunch
 * happens at once or waits behind a progress dialog with a 15 second timeout.
 */
package com.zenrivo.watchcontrol.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.EmergencyContactItem;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.manager.ClientAccountManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.ui.view.CommonDialog;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.util.List;

public class FamilyMemberDialogActivity extends CommonDialogActivity {
	/**
	 * Created in onCreate only when the intent carries extras.
	 */
	private EditNickNameDialog mDialog;
	private CommonDialog mWarnDialog;
	/**
	 * Stays 0 when the extra is absent, which reaches only the default branches, and they do
	 * nothing.
	 */
	private int mTpye = 0;
	private Context mContext;
	private String mMsg;
	private String mAccount;
	/**
	 * Set true only in ChangeWatchTask.onPostExecute, so the current watch's data has been
	 * refreshed.
	 */
	private boolean isFinished = false;
	/**
	 * Set just before a wait starts; tells onPostExecute to relaunch as type 7.
	 */
	private boolean isShow = false;
	private boolean isWarnDialogShow = false;
	private ProgressDialog mProgressDialog;
	private boolean isCurrentWatch = false;
	/**
	 * Read from the "offlinemsg" extra; when true the positive button only finishes.
	 */
	private boolean mIsDelayMsg = false;
	/**
	 * Last confirmed nickname, carried into the type 7 relaunch from onPostExecute.
	 */
	private String mNickName;
	private final static String OFFLINEMSG_KEY = "offlinemsg";

	/**
	 * Created with the activity on the main thread, so mRunnable runs there too.
	 */
	private Handler mHandler = new Handler();
	// Gives up waiting when the progress dialog is still showing after the timeout
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				closeProgressDialog();
				WatchControlApplication.getInstance().showCommonToast(
						R.string.operation_failure);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentTitle(R.string.attention_title);
		mContext = this;
		// Without extras nothing below runs: both dialogs stay null and no positive listener is
		// set.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle.containsKey("family_tpye")) {
				mTpye = bundle.getInt("family_tpye");
			}
			if (bundle.containsKey("watchaccout")) {
				mAccount = bundle.getString("watchaccout");
			}
			if (bundle.containsKey("family_msg"))
				mMsg = bundle.getString("family_msg");
			if (bundle.containsKey(OFFLINEMSG_KEY))
				mIsDelayMsg = bundle.getBoolean(OFFLINEMSG_KEY, false);
			mDialog = new EditNickNameDialog(mContext);
			mDialog.setCancelable(false);
			if (mProgressDialog == null) {
				mProgressDialog = new MySafeProgressDialog(this, 3);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.setMessage(getString(R.string.familymember_loading));
			setOnClickPositiveListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(mIsDelayMsg){
						finish();
					}else{
						// Recomputed on every click; stays at its last value when either account
						// is null.
						if(mAccount!=null&&CommonUtil.getCurrentWatchAccount()!=null)
							isCurrentWatch = CommonUtil.getCurrentWatchAccount().equals(mAccount);
						 switch(mTpye){
							 case 1:
							 	if (isObserve())
									mDialog.show();
								else{
									WatchControlApplication.getInstance().showCommonToast(
											R.string.familymember_notobserve);
								}
							 	break;
							 case 2:
								CommonUtil.getWatchOnLineState(mContext,CommonUtil.getCurrentWatchJid());
								finish();
								break;
							 // For a watch that is not yet current, the wait ends in
							 // onPostExecute, which relaunches with mNickName; that is null unless
							 // the editor was confirmed, and the relaunch normalizes it to "" so
							 // case 7 looks up the stored nickname.
							 case 3:
								if(isObserve()){
									if(!isCurrentWatch){
										isShow = true;
										showProgressDialog();
									}else{
										finish();
									}
								}else{
									WatchControlApplication.getInstance().showCommonToast(
											R.string.familymember_notobserve);
								}
								break;
							 case 7:
								finish();
								break;
						default:
							break;
					}
						
					}
				}

			});

			// Prevents the literal text "null" in the concatenations below and keeps isEmpty in
			// case 7 from failing.
			if (mMsg == null) {
				mMsg = "";
			}
			switch (mTpye) {
			case 1:
				if(mIsDelayMsg){
					setDialogOneButton(true);
					setContentText(mMsg + getString(R.string.familymember_offline_addmsg));
				}else{
					setDialogOneButton(false);
					setContentText(mMsg + getString(R.string.familymember_addmsg));
				}
				break;
			case 2:
				setDialogOneButton(true);
				setContentText(mMsg + getString(R.string.familymember_delmsg));
				break;
			case 3:
				if(mIsDelayMsg){
					setDialogOneButton(true);
				}else{
					setDialogOneButton(false);
				}
				setContentText(mMsg + getString(R.string.familymember_modmsg));
				break;
			// A type 7 intent with an empty message, such as a relaunch with a null nickname,
			// falls back to the stored nickname for mAccount.
			case 7:
				if(mMsg.isEmpty())
					mMsg = CommonUtil.getWacthNickName(mContext, mAccount);
				setDialogOneButton(true);
				setContentText(getString(R.string.familymember_dialog_activity_change)+mMsg);
				break;
			default:
			}
		}
	}


	/**
	 * Extras missing from the new intent keep their old field values; for example the type 7
	 * intent built in showWarnDialog has no "watchaccout", so the earlier mAccount stays. The
	 * positive listener from onCreate is reused and reads the updated fields.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			if (bundle.containsKey("family_tpye")) {
				mTpye = bundle.getInt("family_tpye");
			}
			if (bundle.containsKey("watchaccout")) {
				mAccount = bundle.getString("watchaccout");
			}
			if (bundle.containsKey("family_msg"))
				mMsg = bundle.getString("family_msg");
			if (bundle.containsKey(OFFLINEMSG_KEY))
				mIsDelayMsg = bundle.getBoolean(OFFLINEMSG_KEY, false);
			if (mMsg == null) {
				mMsg = "";
			}
			switch (mTpye) {
			case 1:
				if(mIsDelayMsg){
					setDialogOneButton(true);
					setContentText(mMsg + getString(R.string.familymember_offline_addmsg));
				}else{
					setDialogOneButton(false);
					setContentText(mMsg + getString(R.string.familymember_addmsg));
				}
				break;
			case 2:
				// The member was removed, so an open nickname editor is closed.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				setDialogOneButton(true);
				setContentText(mMsg + getString(R.string.familymember_delmsg));
				break;
			case 3:
				if(mIsDelayMsg){
					setDialogOneButton(true);
				}else{
					setDialogOneButton(false);
				}
				
				setContentText(mMsg + getString(R.string.familymember_modmsg));
				break;
			case 7:
				if(mMsg.isEmpty())
					mMsg = CommonUtil.getWacthNickName(mContext, mAccount);
				setDialogOneButton(true);
				setContentText(getString(R.string.familymember_dialog_activity_change)+mMsg);
			default:
			}
			super.onNewIntent(intent);
		}

	}

	/**
	 * Builds a new warning only when none is flagged and showing, so pressing cancel and back
	 * together does not stack two warnings.
	 */
	private void showWarnDialog() {
		if (!isWarnDialogShow || mWarnDialog == null || !mWarnDialog.isShowing()) {
			isWarnDialogShow = true;
			mWarnDialog = new CommonDialog(mContext);
			mWarnDialog.setTitle(R.string.attention_title);
			mWarnDialog.setContextText(R.string.familymember_dialog_warnning);
			mWarnDialog.setOnPositiveButtonClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Abandons the edit and shows type 7 with the fixed nickname prefix; if the
					// refresh has not finished and the watch was not current, it waits instead,
					// and onPostExecute relaunches with mNickName.
					Intent intent = new Intent();
					intent.putExtra("family_tpye", 7);
					intent.putExtra("family_msg", getString(R.string.watchinfo_settings_nickname_pre));
					intent.setClass(mContext, FamilyMemberDialogActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if(isFinished||isCurrentWatch)	
						 startActivity(intent);
					else{
						isShow = true;
						showProgressDialog();
					}
					// Flag reset and dismissals are skipped once the activity is finishing.
					if (!isFinishing()){
						isWarnDialogShow = false;
						mDialog.dismiss();
						mWarnDialog.dismiss();
					}
				}
			});

			mWarnDialog.setOnNegativeButtonClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!isFinishing()){
						mWarnDialog.dismiss();
						isWarnDialogShow = false;
					}
				}
			});
			if (!isFinishing())
				mWarnDialog.show();
		}
	}

	/**
	 * The 15 * 1000 = 15000 ms timeout is posted even when show was skipped, and mRunnable only
	 * acts if the dialog is showing.
	 */
	private void showProgressDialog() {
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			if (!isFinishing())
				mProgressDialog.show();
			mHandler.postDelayed(mRunnable, 15 * 1000);
		}
	}

	/**
	 * Removing the timeout along with the dismissal keeps a finished wait from also showing the
	 * failure toast.
	 */
	private void closeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			if (!isFinishing())
				mProgressDialog.dismiss();
			mHandler.removeCallbacks(mRunnable);
		}
	}

	/**
	 * Returns true for the first watch whose IMEI contains mAccount as a substring (mAccount "123"
	 * matches IMEI "99123") and false for no match or an empty list.
	 */
	private boolean isObserve() {
		List<WatchInfoItem> list = WatchManager.getInstance().getAllWatches();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getWatchImei().contains(mAccount)) {
				// Nothing to switch when the matched watch already is current;
				// returning true here starts no refresh, so isFinished stays false.
				if (CommonUtil.getCurrentWatchAccount() != null && CommonUtil.getCurrentWatchAccount().equals(mAccount)) {
					return true;
				}
				// The switch and the saved IMEI come before the task, because the task reads the
				// current watch account.
				WatchManager.getInstance().setCurrentWatch(list.get(i));
				CommonUtil.setObserveWatchIMEI(mContext, list.get(i).getWatchImei());
				new ChangeWatchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
			}
		}
		return false;
	}

	/**
	 * Inner dialog that reads and writes the outer activity's fields (mAccount, mNickName,
	 * isFinished, isShow).
	 */
	class EditNickNameDialog extends Dialog {

		public EditNickNameDialog(Context context) {
			super(context, R.style.CommonDialog);
			setContentView(R.layout.nick_affiliation_dialog);
			TextView nick_tv = (TextView) findViewById(R.id.nickname_tv);
			TextView affiliation_tv = (TextView) findViewById(R.id.affiliation_tv);
			TextView confirm = (TextView) findViewById(R.id.confirm_button);
			TextView cancel = (TextView) findViewById(R.id.cancel_button);
			final EditText nick = (EditText) findViewById(R.id.nickname_edit);
			final EditText relation = (EditText) findViewById(R.id.affiliation_edit);
			nick_tv.setText(getString(R.string.familymember_list_nickname)
					+ getString(R.string.familymember_list_nick) + ":");
			affiliation_tv.setText(getString(R.string.watchinfo_settings_affiliation) + ":");
			confirm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final String nickname = nick.getText().toString();
					final String relationship = relation.getText().toString();
					// Both fields are required; an empty nickname is reported before the
					// relationship is checked.
					if (nickname != null && !nickname.isEmpty()) {
						mNickName = nickname;
						if (relationship != null && !relationship.isEmpty()) {
							final String jid = DataManager.getInstance(
									getApplicationContext()).getJidFromPhone(mAccount);

							// "netError" is treated like a failed lookup and stops the change
							// after a failure toast.
							if (jid != null && !jid.isEmpty()
									&& !jid.equalsIgnoreCase("netError")) {
								// The local database changes on the UI thread before the remote
								// updates start.
								DataBaseManager
										.getInstance()
										.changeNickName(
												mContext,
												ClientAccountManager.getInstance().getLoginPhonenumber(),
												ClientAccountManager.getInstance().getLoginAccount(),
												mAccount, nickname, jid);

							} else {
								WatchControlApplication.getInstance().showCommonToast(
										R.string.familymember_mod_fail);
								return;
							}
							
							// Remote updates run on a separate thread; codes 1, 2 and 3 each map
							// to a failure toast and other codes are silent. The code below does
							// not wait, so the relaunch happens whatever the remote result is.
							new Thread(new Runnable(){
								@Override
								public void run() {
									DataManager.getInstance(getApplicationContext()).setBabyNick(jid, nickname);
									switch(DataManager.getInstance(getApplicationContext()).changeNickName(
											mAccount, relationship)){
									case 1:
										WatchControlApplication.getInstance().showCommonToast(
												R.string.familymember_mod_fail);
										break;
									case 2:
										WatchControlApplication.getInstance().showCommonToast(
												R.string.familymember_dialog_activity_repeat);
										break;
									case 3:
										WatchControlApplication.getInstance().showCommonToast(
												R.string.connection_failed);
										break;
									default:
									}
								}
							}).start();

							// The current watch's emergency contacts belong to this watch only
							// after the refresh or when it was already current; the contact whose
							// JID matches the logged-in client gets the new relationship.
							if (isFinished || isCurrentWatch) {
								List<EmergencyContactItem> list = WatchManager.getInstance()
										.getCurrentWatch().getEmergencyContacts();
								for (int i = 0; i < list.size(); i++) {
									if (list.get(i).getContactJid()
											.equalsIgnoreCase(DataManager.getInstance(getApplicationContext()).getJid(CommonUtil.getCurrentClientAccount())))
										list.get(i).setNick(relationship);
								}
							}
							// isObserve already made this watch current, so the name is set even
							// while a refresh is pending.
							WatchManager.getInstance().getCurrentWatch().setWatchName(nickname);
							Intent intent = new Intent();
							intent.putExtra("family_tpye", 7);
							intent.putExtra("family_msg", nickname);
							intent.setClass(mContext, FamilyMemberDialogActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// Relaunches now if the data is ready; otherwise onPostExecute
							// relaunches after the refresh.
							if (isFinished || isCurrentWatch) {
								startActivity(intent);
								if (!isFinishing())
									mDialog.dismiss();
							} else {
								isShow = true;
								showProgressDialog();
							}

						} else {
							WatchControlApplication.getInstance().showCommonToast(
									R.string.familymember_dialog_empty_relation);
						}

					} else {
						WatchControlApplication.getInstance().showCommonToast(
								R.string.familymember_dialog_empty_nick);
					}

				}
			});

			// Cancel and back both route through the warning instead of closing directly.
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showWarnDialog();
				}
			});
		}

		@Override
		public void onBackPressed() {
			showWarnDialog();

		}
	}

	/**
	 * Parameters are unused; the task refreshes the current watch's vCard, members, contacts, safe
	 * area, settings and online state in order.
	 */
	class ChangeWatchTask extends AsyncTask<WatchInfoItem, Void, Void> {

		@Override
		protected Void doInBackground(WatchInfoItem... params) {
			// With no current watch account the refresh is skipped, but onPostExecute still runs.
			if (!CommonUtil.isCurrentWatchAccountEmpty()) {
				CommonUtil.syscWatchVcard(mContext, CommonUtil.getCurrentWatchAccount());
				CommonUtil.getWatchFamilyMember(mContext, CommonUtil.getCurrentWatchAccount());
				CommonUtil.getEmergencyContacts(mContext, CommonUtil.getCurrentWatchAccount());
				CommonUtil.mergeFamilyMember();
				CommonUtil.requestSafeArae();
				CommonUtil.getAllWatchSettings(mContext);
				CommonUtil.getWatchOnLineState(mContext,CommonUtil.getCurrentWatchJid());
				if (WatchManager.getInstance().getCurrentWatch() != null)
					WatchManager.getInstance().getCurrentWatch().setIsMemberUpdate(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Set even when the refresh was skipped.
			isFinished = true;
			if (isShow) {
				Intent intent = new Intent();
				intent.putExtra("family_tpye", 7);
				intent.putExtra("family_msg", mNickName);
				intent.putExtra("watchaccout", mAccount);
				intent.setClass(mContext, FamilyMemberDialogActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				closeProgressDialog();
				startActivity(intent);
				if (mDialog != null && mDialog.isShowing() && !isFinishing())
					mDialog.dismiss();
			}
			// Sent after every completion, with or without a relaunch.
			Intent intent = new Intent("com.zenrivo.watchcontrol.ACTION_WATCH_CHANGED");
			sendBroadcast(intent);
			super.onPostExecute(result);
		}

	}

}
