/*
 * Lists account actions and shows the signed-in phone number. The list has a change-password row
 * and a rebind-phone-number row. It adds a third row for setting a short number when the watch
 * version, read as the number before the first underscore, is above 1.14. Each row checks the
 * network first. The first two rows open other activities. The third opens an EditDialog that
 * saves the short number through DataManager on a background thread and, on success, stores it
 * under SHORTNUMBER in shared preferences, from which the dialog is prefilled next time. onResume
 * shows the current client phone and falls back to the stored login account.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.ui.view.EditDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

public class AccountSettingActivity extends CommonActivity {
    private ListView mListView;
    private TextView mAccount;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        mListView = (ListView) this.findViewById(R.id.list1);
        mAccount = (TextView) this.findViewById(R.id.tv_account);
        mContext = this;

        // This empty adapter is replaced in both branches below.
        MyAdapter adapter = new MyAdapter(new String[] { }, this);
        if(isNewVersion()) {
            String[] arr1= { getString(R.string.account_setting_changepwd),
                    getString(R.string.rebind_phonenumber),
                    getString(R.string.set_short_phonenumber)};
            adapter = new MyAdapter(arr1, this);
        } else {
            String[] arr1= { getString(R.string.account_setting_changepwd),
                    getString(R.string.rebind_phonenumber)};
            adapter = new MyAdapter(arr1, this);
        }
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of arr1; position 2 exists only when isNewVersion
                // returned true.
                if (position == 0) {
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        startActivity(new Intent(AccountSettingActivity.this,
                            ChangePasswordActivity.class));
                    } else {
                        WatchControlApplication.getInstance().showCommonToast(
                            R.string.check_the_network_settings);
                    }
                } else if (position == 1) {
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        startActivity(new Intent(AccountSettingActivity.this,
                            RebindPhoneNumberActivity.class));
                    } else {
                        WatchControlApplication.getInstance().showCommonToast(
                            R.string.check_the_network_settings);
                    }
                } else if (position == 2) {
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        createEditDialog();
                    } else {
                        WatchControlApplication.getInstance().showCommonToast(
                            R.string.check_the_network_settings);
                    }
                } 
            };
        });
    }
    
    /**
     * Parses the text before the first underscore as a float. A null version, one without an
     * underscore, or unparsable text (version stays 0) gives false. Versions compare as decimals,
     * so "1.9_x" gives 1.9 (newer) but "1.10_x" gives 1.1 (not newer).
     */
    private boolean isNewVersion() {
        String watchversion = CommonUtil.getWatchVersion(getApplicationContext());
        if(watchversion != null && watchversion.contains("_")) {
            watchversion = watchversion.substring(0, watchversion.indexOf("_"));
        } else {
            return false;
        }
        float version = 0;
        try{
            version = Float.parseFloat(watchversion);
        }catch(NumberFormatException e) {
            
        }
        // 1.14 is a double literal, so the float is widened first. 1.14f widens to slightly below
        // 1.14, so a version of exactly "1.14" gives false, while "1.15" gives true.
        if(version > 1.14) {
            return true;
        }else {
            return false;
        }
    }
    
    private void createEditDialog() {
        final EditDialog dialog = new EditDialog(mContext);
        dialog.setTitle(R.string.set_short_phonenumber);
        SharedPreferences shared = getSharedPreferences("com.zenrivo.watchcontrol.preference",
            MODE_MULTI_PROCESS);
        // Read once before the dialog shows. An entry equal to this ignoring case just closes the
        // dialog without a server call.
        final String shortnum = shared.getString("SHORTNUMBER", "");
        dialog.setContextText(shortnum);
        dialog.setEditMaxLength(7);
        dialog.setShowDialogAttention();
        dialog.setDialogAttention(R.string.set_short_phonenumber_attention);
        dialog.setTextWatcher(2);
        dialog.setOnPositiveButtonClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Network and login are checked again when the user confirms, because they may
                // change while the dialog is open.
                if (NetworkUtil.isNetworkAvailable(mContext)
                        && DataManager.getInstance(mContext).isLogedIn()) {
                    if(dialog.getContentText().equalsIgnoreCase(shortnum)) {
                        dialog.dismiss();
                    } else {
                    // The dialog is dismissed right after start() without waiting. The outcome is
                    // reported only by toast, and the preference changes only on success, so after
                    // a failed save the next dialog is prefilled with the old number.
                    new Thread(new Runnable() {
                        public void run() {
                            if (DataManager.getInstance(mContext).setShortNumber(
                                    dialog.getContentText(),CommonUtil.getCurrentWatchAccount())) {
                                WatchControlApplication.getInstance().showCommonToast(
                                        R.string.familymember_mod_success);
                                // Same file name and MODE_MULTI_PROCESS as the read in
                                // createEditDialog, so the next dialog prefills with the new
                                // value. commit() writes synchronously, which blocks only this
                                // worker thread.
                                SharedPreferences shared = getSharedPreferences(
                                        "com.zenrivo.watchcontrol.preference", MODE_MULTI_PROCESS);
                                SharedPreferences.Editor editor = shared.edit();
                                editor.putString("SHORTNUMBER", dialog.getContentText());
                                editor.commit();
                            } else {
                                WatchControlApplication.getInstance().showCommonToast(
                                        R.string.familymember_mod_fail);
                                }
                            }
                        }).start();
                    
                    dialog.dismiss();
                    }
                } else {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.check_the_network_settings);
                    dialog.dismiss();
                }
               
            }
        });
        
        dialog.show();
    }

    /**
     * Shows each string of mArray as one array_item row. getItem and getItemId return fixed
     * values, and the click listener switches on position instead.
     */
    class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private String[] mArray;

        public MyAdapter(String[] arr, Context context) {
            this.mArray = arr;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mArray.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Holder of the row being bound; stored in each row view's tag so recycled views skip
         * findViewById.
         */
        ViewHolder viewHolder;

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.array_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) view.findViewById(R.id.TextView);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.name.setText(mArray[position]);

            return view;
        }

        public class ViewHolder {
            TextView name;
        }
    }
    
    @Override
    protected void onResume() {
        // Prefers the current client phone, falling back to the stored loginaccount when that is
        // null or empty. If both are missing, setText(null) leaves the field empty.
        String phonenumber = CommonUtil.getCurrentClientPhone();
        if(phonenumber == null || phonenumber.isEmpty()) {
            SharedPreferences shred = getSharedPreferences(
                    "com.zenrivo.watchcontrol.preference", MODE_MULTI_PROCESS);
            phonenumber = shred.getString("loginaccount", null);
        }
        mAccount.setText(phonenumber);
        super.onResume();
    }
}
