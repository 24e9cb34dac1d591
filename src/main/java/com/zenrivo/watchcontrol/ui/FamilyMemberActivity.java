/*
 * Shows the current watch's family members and lets the administrator remove one or hand over
 * administration. onResume registers a listener and either starts LoadMemberTask to fetch members
 * and contacts off the UI thread, or shows the cached members. showMembers rebuilds mList from the
 * watch and refreshes the adapter, empty text and menu. A row click opens dialogs leading to
 * changeMember, which calls DataManager on a new thread, updates the watch's cache on success and
 * reports back on the UI thread. A 20-second timeout closes a progress dialog that gets no answer,
 * and onDestroy unregisters the listener and cancels that timeout.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.EmergencyContactItem;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.FamilyMemberManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.CommonDialog;
import com.zenrivo.watchcontrol.ui.view.CommonTwoListDialog;
import com.zenrivo.watchcontrol.ui.view.FamilyMemberAdapter;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.packet.VCard;

/**
 * The current watch's family members. The administrator adds members through AddMemberActivity,
 * and removes a member or hands the administration to one through the row dialog; the room's
 * affiliations and contact list change on the server, which tells the member concerned with the
 * family pack of the same command.
 */
public class FamilyMemberActivity extends CommonActivity implements AdapterView.OnItemClickListener {
    /**
     * Each command code is passed to setAdminAndContact unchanged, and it also selects which
     * argument carries the member's id and which progress and result texts are shown.
     */
    private static final int COMMAND_DELETE_MEMBER = 28673;
    private static final int COMMAND_MODIFY_MEMBER = 28674;

    private ListView mListView;
    private TextView mEmptyText;
    private FamilyMemberAdapter mAdapter;
    /**
     * showMembers replaces this list rather than clearing it, and onItemClick indexes it by
     * adapter position, so it must stay the same list the adapter was last given.
     */
    private List<FamilyMemberItem> mList = new ArrayList<FamilyMemberItem>();
    private FamilyMemberManager mFMmanager;
    private MySafeProgressDialog mProgressDialog;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.familymember_main);
        mContext = this;
        mListView = (ListView) findViewById(R.id.familymember_list);
        mEmptyText = (TextView) findViewById(R.id.family_emptytext);
        mAdapter = new FamilyMemberAdapter(mContext, mList, false);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        if (ConntectService.getInstance() != null) {
            // The manager is obtained only when the service is running; if it stays null, no
            // listener is registered and server-announced changes do not refresh this screen.
            mFMmanager = (FamilyMemberManager) ConntectService.getInstance().getSerivce("7",
                    "familyservice");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mFMmanager != null) {
            // Registered on each resume so server notifications reach the visible screen;
            // onDestroy clears it again.
            mFMmanager.setReceiveFamilyMemberListener(new FamilyMemberListener());
        }
        WatchInfoItem watch = WatchManager.getInstance().getCurrentWatch();
        if (watch == null) {
            // Without a current watch there is nothing to show, so the screen closes.
            finish();
            return;
        }
        // A member added here, or a change announced by the server, marks the list for a new
        // download; so does a download that has not finished.
        if (watch.getIsMemberUpdate() || !watch.isGetMemberFinished()) {
            new LoadMemberTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showMembers();
        }
    }

    @Override
    protected void onDestroy() {
        if (mFMmanager != null) {
            mFMmanager.setReceiveFamilyMemberListener(null);
        }
        // Cancels a pending progress timeout so it cannot fire after the activity is destroyed.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    private void showMembers() {
        WatchInfoItem watch = WatchManager.getInstance().getCurrentWatch();
        // A fresh list is built from the watch's members each time; after a deletion the watch
        // holds one member fewer, so the rebuilt list and the adapter show one row fewer.
        mList = new ArrayList<FamilyMemberItem>();
        if (watch != null) {
            mList.addAll(watch.getAllFamilyMember());
        }
        mAdapter.setFamilyMember(mList);
        mAdapter.notifyDataSetChanged();
        // Zero members, whether from a failed download or an empty watch, shows the failure text
        // instead of an empty list.
        if (mList.size() == 0) {
            mEmptyText.setText(R.string.familymember_getmember_failed);
            mEmptyText.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mEmptyText.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        // Rebuilds the options menu so the add button's visibility follows the admin state just
        // loaded, for instance after administration was handed to another member.
        invalidateOptionsMenu();
    }

    /**
     * Reads the members and the contacts of the current watch from the server and pairs them.
     */
    private void loadMembers() {
        // Called from worker threads (LoadMemberTask and changeMember's thread), so it touches no
        // views; nothing happens when no current watch account is set.
        if (!CommonUtil.isCurrentWatchAccountEmpty()) {
            WatchInfoItem watch = WatchManager.getInstance().getCurrentWatch();
            // The finished flag is cleared before the fetch, so an onResume during an incomplete
            // download starts a new one.
            watch.setGetMemberFinished(false);
            CommonUtil.getWatchFamilyMember(mContext, CommonUtil.getCurrentWatchAccount());
            CommonUtil.getEmergencyContacts(mContext, CommonUtil.getCurrentWatchAccount());
            // The merge pairs the members with the contacts just read, so it has to run after both
            // fetches.
            CommonUtil.mergeFamilyMember();
            // Clearing the update mark after the reload stops the next onResume from downloading
            // again.
            watch.setIsMemberUpdate(false);
        }
    }

    class LoadMemberTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread, so it hides the list and stale rows cannot be
            // clicked while the reload runs.
            mEmptyText.setText(R.string.familymember_load_members);
            mEmptyText.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadMembers();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The task may complete after the activity has begun finishing, and then the views are
            // not refreshed.
            if (!isFinishing()) {
                showMembers();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_contact_menu, menu);
        // Only the administrator adds members.
        menu.findItem(R.id.add_button).setVisible(CommonUtil.isCurrentMemberAdmin());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_button:
                // Coming back from that screen passes through onResume, which decides whether to
                // reload.
                startActivity(new Intent(this, AddMemberActivity.class));
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the administrator changes members, and the administrator's own row has nothing to
        // change.
        final FamilyMemberItem item = mList.get(position);
        if (!CommonUtil.isCurrentMemberAdmin() || item.getIsMemberAdmin()) {
            return;
        }
        final CommonTwoListDialog dialog = new CommonTwoListDialog(mContext);
        String name = item.getMemberName();
        // A member without a name is titled with the relation text instead.
        if (name == null || name.isEmpty()) {
            name = getString(R.string.familymember_list_relation);
        }
        dialog.setTitle(name);
        dialog.setFirstText(R.string.familymember_dialog_del);
        dialog.setSecondText(R.string.familymember_dialog_mod);
        // Removal starts at once from the first choice, while handing over administration needs a
        // second confirmation in modDialog.
        dialog.setOnFirstTextClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                changeMember(item, COMMAND_DELETE_MEMBER);
            }
        });
        dialog.setOnSecondTextClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final CommonDialog modDialog = new CommonDialog(mContext);
                modDialog.setTitle(R.string.familymember_dialog_mod);
                modDialog.setContextText(R.string.familymember_dialog_mod_msg);
                modDialog.setOnPositiveButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        modDialog.dismiss();
                        changeMember(item, COMMAND_MODIFY_MEMBER);
                    }
                });
                if (!isFinishing()) {
                    modDialog.show();
                }
            }
        });
        // A dialog is not shown on an activity that is already finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Removes the member (COMMAND_DELETE_MEMBER) or makes it the administrator
     * (COMMAND_MODIFY_MEMBER). The contact list sent is the watch's, without the member when it
     * is removed.
     */
    private void changeMember(final FamilyMemberItem item, final int command) {
        // Both a network connection and a logged-in session are needed, and either one missing
        // gives the same network toast.
        if (!NetworkUtil.isNetworkAvailable(mContext)
                || !DataManager.getInstance(getApplicationContext()).isLogedIn()) {
            WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
            return;
        }
        final WatchInfoItem watch = WatchManager.getInstance().getCurrentWatch();
        final String room = CommonUtil.getCurrentWatchAccount();
        // Delete and modify differ only in texts and arguments, picked by comparing command with
        // COMMAND_DELETE_MEMBER.
        showProgressDialog(command == COMMAND_DELETE_MEMBER ? R.string.familymember_del_deling
                : R.string.familymember_mod_moding);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Works on a copy of the watch's contacts, so removing the member below leaves the
                // cached list untouched until the server accepts the change.
                List<EmergencyContactItem> contacts = new ArrayList<EmergencyContactItem>(
                        watch.getEmergencyContacts());
                EmergencyContactItem contact = null;
                for (int i = 0; i < contacts.size(); i++) {
                    // Jids are compared ignoring case; when several contacts match, the last match
                    // is kept, and when none does, contact stays null.
                    if (contacts.get(i).getContactJid().equalsIgnoreCase(item.getMemberId())) {
                        contact = contacts.get(i);
                    }
                }
                String msg = CommonUtil.getMsg(getApplicationContext());
                boolean result;
                if (command == COMMAND_DELETE_MEMBER) {
                    contacts.remove(contact);
                    // For removal the member's id goes in the fifth argument with the shortened
                    // contact list; for a handover below it goes in the third argument with the
                    // full list.
                    result = DataManager.getInstance(getApplicationContext()).setAdminAndContact(
                            room, contacts, null, null, item.getMemberId(), msg, command);
                    if (result) {
                        // The cached member and contact are dropped only after the server call
                        // reports success, so a failure leaves the cache as it was.
                        watch.deleteFamilyMember(item);
                        watch.deleteEmergencyContact(contact);
                    }
                } else {
                    result = DataManager.getInstance(getApplicationContext()).setAdminAndContact(
                            room, contacts, item.getMemberId(), null, null, msg, command);
                    if (result) {
                        // Who is administrator changed on the server, so the members are read again.
                        loadMembers();
                    }
                }
                // Copied into a final local so the UI-thread runnable can read it.
                final boolean success = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeProgressDialog();
                        if (command == COMMAND_DELETE_MEMBER) {
                            WatchControlApplication.getInstance().showCommonToast(success
                                    ? R.string.familymember_del_success : R.string.familymember_del_fail);
                        } else {
                            WatchControlApplication.getInstance().showCommonToast(success
                                    ? R.string.familymember_mod_success : R.string.familymember_mod_fail);
                        }
                        // Redraws from the updated cache: deleting one of three members leaves two
                        // rows.
                        if (success && !isFinishing()) {
                            showMembers();
                        }
                    }
                });
            }
        }).start();
    }

    private Handler mHandler = new Handler();

    private void showProgressDialog(int resId) {
        if (mProgressDialog == null) {
            mProgressDialog = new MySafeProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(getString(resId));
        mProgressDialog.show();
        // After 20 * 1000 = 20000 ms, mRunnable closes the dialog and shows the failure toast,
        // unless closeProgressDialog has already removed it.
        mHandler.postDelayed(mRunnable, 20 * 1000);
    }

    private void closeProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            // Set to null so the next showProgressDialog builds a new dialog; the timeout is
            // removed only when a dialog was showing.
            mProgressDialog = null;
            mHandler.removeCallbacks(mRunnable);
        }
    }

    Runnable mRunnable = new Runnable() {
        public void run() {
            // If the dialog was already closed, the timeout does nothing.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                closeProgressDialog();
                WatchControlApplication.getInstance().showCommonToast(R.string.operation_failure);
            }
        }
    };

    class FamilyMemberListener implements DataControlListener.FamilyMemberControlListener {

        @Override
        public void onUpdataFamilyMember(int result) {
            // The manager has already read the members again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        showMembers();
                    }
                }
            });
        }

        @Override
        public void onDelFamilyMember() {
            // This account was removed from the current watch.
            finish();
        }

        /**
         * This screen ignores the remaining notifications and reacts only to member updates and
         * its own removal.
         */
        @Override
        public void onAddFamilyMember(String managerJid, String jid, String nickname) {
        }

        @Override
        public void onModifyFamilyMember(String response) {
        }

        @Override
        public void onUpdataWatchPhone(int result, String response) {
        }

        @Override
        public void onUpdateBaseInfo(VCard info) {
        }
    }
}
