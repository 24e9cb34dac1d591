/*
 * Lets the user add a family member to the current watch by typing an 11-character number starting
 * with "1", or by tapping a phone-book entry that fills the field. Each edit starts a phone-book
 * lookup whose result replaces mList, the list shown by MyAdapter; at start the whole phone book
 * is loaded when a watch is selected. On the add button a worker thread resolves the number to a
 * jid, appends it to the watch's emergency contacts and sends them with setAdminAndContact. A
 * progress dialog with a 20-second timeout covers the request, and isAddingMember blocks repeat
 * taps for the same number until onResume clears it.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.EmergencyContactItem;
import com.zenrivo.watchcontrol.item.FamilyMemberItem;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.PhoneBookUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddMemberActivity extends CommonActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Views and state used by onClick; mMembername and mMemberjid are written on the UI thread and
     * read by the worker thread it starts.
     */
    private Button btn_add;
    private EditText et_accout;
    private MySafeProgressDialog mProgressDialog;
    private ListView listView;
    private String mMembername;
    private String mMemberjid;
    private List<Map<String, String>> mList;
    private MyAdapter mAdapter;
    private Context mContext;
    /**
     * Account and name of the current watch, read once in initView; both stay null when CommonUtil
     * reports them empty.
     */
    private String mRoom = null;
    private String mWatchName = null;
    /**
     * Number whose add request is in progress; empty means none, and it is reset on failure and in
     * onResume.
     */
    private String isAddingMember = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.familymember_addmember);
        mContext = this;
        mList = new ArrayList<>();
        initView();

        // The phone book is only loaded when a watch is selected; otherwise the list starts empty
        // until the user types.
        if (WatchManager.getInstance().getCurrentWatch() != null) {
            GetFamilyMember task = new GetFamilyMember();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    private void initView() {
        et_accout = (EditText) findViewById(R.id.et_familymember_add);
        btn_add = (Button) findViewById(R.id.btn_familymember_add);
        listView = (ListView) findViewById(R.id.lv_familymember_search);
        et_accout.addTextChangedListener(watcher);
        listView.setOnItemClickListener(this);
        btn_add.setOnClickListener(this);
        mAdapter = new MyAdapter();
        listView.setAdapter(mAdapter);

        // mRoom serves as both the watch IMEI and the room passed to setAdminAndContact.
        if (!CommonUtil.isCurrentWatchAccountEmpty()) {
            mRoom = CommonUtil.getCurrentWatchAccount();
        }

        if (!CommonUtil.isCurrentWatchNameEmpty()) {
            mWatchName = CommonUtil.getCurrentWatchName(mContext);
        }

    }

    @Override
    protected void onResume() {
        // Clearing the marker on every resume lets a number be retried after the user returns to
        // this screen.
        isAddingMember = "";
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_familymember_add:
                mMembername = et_accout.getText().toString();

                if (mMembername != null && !mMembername.isEmpty()) {
                    // A second tap with the same number while its request is running is ignored; a
                    // different number still goes through.
                    if (isAddingMember != "" && isAddingMember.equals(mMembername)) {
                        return;
                    }
                    // A login check before any network work shows a connection toast instead of
                    // starting the thread.
                    if (!DataManager.getInstance(getApplicationContext()).isLogedIn()) {
                        WatchControlApplication.getInstance().showCommonToast(R.string.connection_failed);
                        return;
                    }
                    // Keep only the last 11 digits
                    if (mMembername.length() > 10) {
                        // Any input of 11 characters or more is cut to its last 11, so a
                        // 13-character entry keeps characters 3 to 13; shorter input is left as is
                        // and fails the check below.
                        mMembername = mMembername.substring(mMembername.length() - 11);
                    }

                    // Only a number of exactly 11 characters starting with "1" is accepted;
                    // anything else shows the telephone-number toast.
                    if (mMembername.length() == 11 && mMembername.startsWith("1")) {
                        if (isAlreadyMember(mMembername)) {
                            WatchControlApplication.getInstance().showCommonToast(R.string.familymember_add_ismember);
                            return;
                        }
                        // Shows the dialog and arms the 20-second timeout before the blocking
                        // lookup starts.
                        showProgressDialog(R.string.familymember_add_adding);
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Runs off the UI thread: null or empty means no account for that
                                // number, and the literal "netError" means the lookup could not
                                // reach the network.
                                mMemberjid = DataManager.getInstance(
                                        getApplicationContext()).getJidFromPhone(
                                        mMembername);
                                if (mMemberjid != null && !mMemberjid.isEmpty()) {

                                    if (mMemberjid.equals("netError")) {
                                        closeProgressDialog();
                                        WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
                                    } else {
                                        // Set only once a jid is found, so repeat taps are blocked
                                        // only while the contact update runs.
                                        isAddingMember = mMembername;
                                        WatchInfoItem infoItem = new WatchInfoItem();
                                        infoItem.setWatchImei(mRoom);
                                        infoItem.setWatchName(mWatchName);

                                        List<EmergencyContactItem> contactlist = WatchManager
                                                .getInstance().getCurrentWatch()
                                                .getEmergencyContacts();

                                        // When the cached list is empty, contacts for mRoom are
                                        // requested; this code does not read the list again, and
                                        // the branch below tests the same list.
                                        if (contactlist.size() == 0) {
                                            CommonUtil.getEmergencyContacts(getApplicationContext(), mRoom);
                                        }

                                        if (contactlist != null && contactlist.size() != 0) {

                                            //判断第一个紧急联系人是不是自己
                                            if (!contactlist.get(0).getContactJid().equalsIgnoreCase(DataManager.getInstance(getApplicationContext()).getJid(CommonUtil.getCurrentClientAccount()))) {
                                                // Moves the entry whose jid matches the current
                                                // client account to index 0, keeping the user's own
                                                // contact first in the list that is sent.
                                                for (int i = 0; i < contactlist.size(); i++) {
                                                    if (contactlist.get(i).getContactJid().equalsIgnoreCase(DataManager.getInstance(getApplicationContext()).getJid(CommonUtil.getCurrentClientAccount()))) {


                                                        EmergencyContactItem contactItem = contactlist.get(i);
                                                        contactlist.remove(i);
                                                        contactlist.add(0, contactItem);

                                                    }
                                                }
                                            }
                                            // The new member is appended last, with the resolved
                                            // jid and the 11-character number.
                                            EmergencyContactItem contactitem = new EmergencyContactItem();
                                            contactitem.setContactJid(mMemberjid);
                                            contactitem.setContactPhone(mMembername);
                                            contactlist.add(contactitem);

                                            // Sends the whole contact list plus the new member's
                                            // jid and a message made of the watch name, a joining
                                            // string and CommonUtil.getMsg; a false return means
                                            // the watch was not updated.
                                            if (!DataManager.getInstance(getApplicationContext()).setAdminAndContact(mRoom, contactlist, null,
                                                    mMemberjid, null, CommonUtil.getCurrentWatchName(mContext) + getString(R.string.familymember_list_of) + CommonUtil
                                                            .getMsg(getApplicationContext()), 28672)) {

                                                // Undoes the append at 161 by removing entries with
                                                // the new jid, then reports failure and clears the
                                                // in-progress marker.
                                                for (int i = 0; i < contactlist.size(); i++) {
                                                    if (contactlist.get(i).getContactJid().equalsIgnoreCase(mMemberjid)) {
                                                        contactlist.remove(i);
                                                    }
                                                }
                                                closeProgressDialog();
                                                isAddingMember = "";
                                                WatchControlApplication.getInstance().showCommonToast(R.string.familymember_add_fail);
                                            } else {
                                                // On success the member is recorded locally with the
                                                // jid and a generic relation name, and the watch is
                                                // flagged as having updated members before the
                                                // screen closes.
                                                FamilyMemberItem item = new FamilyMemberItem();
                                                item.setMemberId(mMemberjid);
                                                item.setMemberName(getString(R.string.familymember_list_relation));
                                                WatchManager.getInstance().getCurrentWatch()
                                                        .addFamilyMember(item);
                                                WatchManager.getInstance().getCurrentWatch().setIsMemberUpdate(true);
                                                closeProgressDialog();
                                                WatchControlApplication.getInstance().showCommonToast(R.string.familymember_add_success);
                                                finish();
                                            }

                                        } else {
                                            closeProgressDialog();
                                            isAddingMember = "";
                                            WatchControlApplication.getInstance().showCommonToast(R.string.familymember_add_fail);
                                        }

                                    }

                                } else {
                                    closeProgressDialog();
                                    WatchControlApplication.getInstance().showCommonToast(R.string.familymember_add_searchresult);
                                }

                            }
                        }).start();

                    } else {
                        WatchControlApplication.getInstance().showCommonToast(R.string.familymember_add_telnumber);
                    }
                } else {
                    WatchControlApplication.getInstance().showCommonToast(R.string.familymember_add_telnumber_empty);
                }
                break;

        }
    }

    /**
     * Returns true for a matching phone; members with no phone stored are skipped, and with no
     * current watch account it returns false.
     */
    private boolean isAlreadyMember(String phonenumber) {

        if (!CommonUtil.isCurrentWatchAccountEmpty()) {
            List<FamilyMemberItem> list = WatchManager.getInstance().getCurrentWatch().getAllFamilyMember();
            for (int i = 0; i < list.size(); i++) {
                // Members without a stored phone are skipped so the equality test below never sees
                // a null.
                if (list.get(i).getMemberPhone() == null || list.get(i).getMemberPhone().isEmpty()) {
                    continue;
                }
                // The stored phone must equal the 11-character number in full; case is ignored.
                if (list.get(i).getMemberPhone().equalsIgnoreCase(phonenumber)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }


    }

    /**
     * Every edit starts a lookup with the whole current text; the tasks run on the thread pool, so
     * results may arrive out of order and the last to finish sets the list.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            new GetContactNameByPhoneNumber()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s.toString());

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Replaces mList with the full phone book in the background, then refreshes the list if a
     * result came back.
     */
    class GetFamilyMember extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            mList = PhoneBookUtil.getPhoneBook(AddMemberActivity.this);

            return null;
        }

        protected void onPostExecute(Void list) {
            if (mList != null) {

                mAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Looks up phone-book entries matching the typed text and swaps them into the shown list.
     */
    class GetContactNameByPhoneNumber extends AsyncTask<String, Void, List<Map<String, String>>> {

        @Override
        protected List<Map<String, String>> doInBackground(String... params) {

            return PhoneBookUtil.getContactNameByPhoneNumber(AddMemberActivity.this, params[0]);
        }

        protected void onPostExecute(List<Map<String, String>> list) {


            // The current list is emptied first, so a lookup with no matches leaves an empty list
            // on screen rather than the previous results.
            mList.clear();
            if (list != null && list.size() != 0) {
                mList = list;
            }
            if (mList != null) {

                mAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Rows are maps keyed "family_name" and "family_number"; spaces are stripped and the text
        // is put in the field, which starts a new lookup through the watcher.
        String phone = mList.get(position).get("family_number").toString();
        phone = phone.replaceAll(" ", "");

        if (phone != null && !phone.isEmpty()) {
            et_accout.setText(phone);
        }


    }

    /**
     * Reads mList on every call, so a list swapped in by either task shows after
     * notifyDataSetChanged.
     */
    private class MyAdapter extends BaseAdapter {
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        ViewHolder viewHolder;

        @Override
        public int getCount() {

            return mList.size();
        }

        @Override
        public Object getItem(int position) {

            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return mList.indexOf(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.familymember_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tv_name = (TextView) convertView
                        .findViewById(R.id.tv_familymember_list_name);
                viewHolder.tv_tel = (TextView) convertView
                        .findViewById(R.id.tv_familymember_list_tel);
                viewHolder.iv_del = (ImageView) convertView
                        .findViewById(R.id.ib_familymenber_del);
                // The row layout's delete image is hidden; rows here only offer a number to pick.
                viewHolder.iv_del.setVisibility(View.GONE);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String name = mList.get(position).get(
                    "family_name").toString();
            String number = mList.get(position).get(
                    "family_number").toString();
            viewHolder.tv_name.setText(name);
            viewHolder.tv_tel.setText(number);
            return convertView;
        }

        public class ViewHolder {
            TextView tv_name, tv_tel;
            ImageView iv_del;
        }
    }

    /**
     * Created when the activity is constructed, so the timeout runnable runs on that thread's
     * looper.
     */
    private Handler mHandler = new Handler();

    /**
     * Reuses one dialog while it exists and posts a timeout 20 × 1000 = 20,000 ms later.
     */
    public void showProgressDialog(int resId) {
        if (mProgressDialog == null) {
            mProgressDialog = new MySafeProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(getString(resId));
        mProgressDialog.show();
        mHandler.postDelayed(mRunnable, 20 * 1000);
    }

    /**
     * Dismisses the dialog, drops it so the next show builds a new one, and cancels the pending
     * timeout; nothing is done when the dialog is not showing.
     */
    public void closeProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Fires if the dialog is still up after 20 seconds, closes it and shows a failure toast; the
     * worker thread is not stopped and may still finish later.
     */
    Runnable mRunnable = new Runnable() {
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                closeProgressDialog();
                WatchControlApplication.getInstance().showCommonToast(R.string.operation_failure);
            }
        }

    };
}
