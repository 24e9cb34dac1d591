/*
 * A side drawer panel shows the current watch's name, online state and avatar, and sends taps on
 * its entries to the app's screens once network, login and watch-list checks pass. initLayout
 * inflates the layout and wires the click handlers. setWatchOnLine and onWindowFocusChanged keep
 * the name label and the settings entry in step with CommonUtil's current-watch state, and a text
 * watcher on the label swaps the avatar whenever its text changes. Switching watches runs through
 * showChoiceDialog, which removes duplicate watches from WatchManager's list, updates the current
 * watch, posts the new name through mHandler to the registered listener and starts a background
 * refresh. setOnObserveWatchChangeListener has to run before any switch, because mHandler calls
 * the listener directly.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.ui.ActivateWayActivity;
import com.zenrivo.watchcontrol.ui.AttentionInfoActivity;
import com.zenrivo.watchcontrol.ui.BaseInfoActivity;
import com.zenrivo.watchcontrol.ui.ConnectBluetoothActivity;
import com.zenrivo.watchcontrol.ui.ElectronicFenceActivity;
import com.zenrivo.watchcontrol.ui.FamilyMemberActivity;
import com.zenrivo.watchcontrol.ui.SystemSettingsActivity;
import com.zenrivo.watchcontrol.ui.WatchControlLoginActivity;
import com.zenrivo.watchcontrol.ui.WatchSettingsActivityNew;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LeftDrawerLayout extends LinearLayout implements View.OnClickListener{
	
	private ImageView mWatchIcon;
	private TextView mWatchName;
	private TextView mFamilyMemberTV;
	private TextView mSafeAreaTV;
	private TextView mNewsCenterTV;
	private FrameLayout mWatchSettingsLayout;
	private TextView mWatchSettingsTV;
	private TextView mWatchSettingsTVNewVersion;
	private TextView mAddWatchTV;
	private TextView mAccountSettingsTV;
	private TextView mLogoutAccountTV;
	private Context mContext;
	/**
	 * Holds the online state given to setWatchOnLine: 1 appends the online string to the name, 2
	 * appends the offline string, and any other value shows the bare name. A watch switch resets
	 * it to 0.
	 */
	int isCurrentWatchOnLine=0;
	private static final int MSG_REFRESH_ACTION_TITLE = 0;
	/**
	 * Built once with a title and single-choice mode, then reused. It is set back to null after a
	 * pick, so the next open builds it again.
	 */
	private CustomChoiceDialog mDialog;
	/**
	 * The confirm, Bluetooth and logout dialogs all share this one instance. Each of them resets
	 * the title, text and positive-button listener before showing it.
	 */
	private CommonDialog mCommonDialog;
	private OnObserveWatchChangeListener mListener;
	private MySafeProgressDialog mProgressDialog;
	private WatchManager watchManger;
	/**
	 * mHandler calls this with the new watch name, or with the not-attention string when the watch
	 * list has become empty.
	 */
	public interface OnObserveWatchChangeListener{
		public void onObserveWatchChanged(final String watchName);
	}
	
	public LeftDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}
	
	public LeftDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}
	
	public LeftDrawerLayout(Context context) {
		super(context);
		initLayout(context);
	}
	
	/**
	 * A gender value equal to "1", ignoring case, picks the first drawable. Any other value, null
	 * or empty picks the second drawable.
	 */
	private void changeIcon(){
		String gender=CommonUtil.getCurrentBabySex(mContext);
		if(gender != null && !gender.isEmpty()){
			if(gender.equalsIgnoreCase("1")){
				mWatchIcon.setImageResource(R.drawable.bg_watch_cehua_touxiang_nan);
			}else{
				mWatchIcon.setImageResource(R.drawable.bg_watch_cehua_touxiang_nv);
			}
		}else{
			mWatchIcon.setImageResource(R.drawable.bg_watch_cehua_touxiang_nv);
		}
	}
	
	/**
	 * The initial setText calls run before the TextWatcher is attached, so changeIcon does not run
	 * while mWatchIcon is still null. Attaching the watcher before those calls would make
	 * changeIcon use mWatchIcon before findViewById has set it.
	 */
	private void initLayout(Context context){
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.left_drawer_layout, this,true);
		// The ConntectService check only writes a log line and has no effect on the layout.
		if(ConntectService.getInstance()==null){
			LogWriter.d("LeftDrawerLayout", "1.ConntectService is null");
		}else{
			LogWriter.d("LeftDrawerLayout", "1.ConntectService is not null");
		}
		watchManger=WatchManager.getInstance();
		mFamilyMemberTV = (TextView)findViewById(R.id.leftdrawer_family_member);
		mFamilyMemberTV.setOnClickListener(this);
		mSafeAreaTV = (TextView)findViewById(R.id.leftdrawer_safe_area);
		mSafeAreaTV.setOnClickListener(this);
		mNewsCenterTV = (TextView)findViewById(R.id.leftdrawer_news_center);
		mNewsCenterTV.setOnClickListener(this);
		mWatchSettingsLayout = (FrameLayout)findViewById(R.id.leftdrawer_watch_settings_layout);
		mWatchSettingsLayout.setOnClickListener(this);
		mWatchSettingsTV = (TextView)findViewById(R.id.leftdrawer_watch_settings);
		mWatchSettingsTVNewVersion = (TextView)findViewById(R.id.leftdrawer_watch_settings_newVersion);
		mAddWatchTV = (TextView)findViewById(R.id.leftdrawer_add_watch);
		mAddWatchTV.setOnClickListener(this);
		mAccountSettingsTV = (TextView)findViewById(R.id.leftdrawer_account_settings);
		mAccountSettingsTV.setOnClickListener(this);
		mLogoutAccountTV = (TextView)findViewById(R.id.leftdrawer_logout_account);
		mLogoutAccountTV.setOnClickListener(this);
		
		mWatchName = (TextView)findViewById(R.id.watchname);
		if(!CommonUtil.isCurrentWatchNameEmpty()){
			mWatchName.setText(CommonUtil.getCurrentWatchName(getContext()));
		}else{
			LogWriter.d("LeftDrawerLayout", "CommonUtil isCurrentWatchNameEmpty");
			mWatchName.setText(R.string.not_attention_watch);
		}
		mWatchName.setOnClickListener(this);
		mWatchName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				changeIcon();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		mWatchIcon = (ImageView)findViewById(R.id.watchicon);
		mWatchIcon.setOnClickListener(this);
	}
	/**
	 * The new-version label shows only when isNewVersion is true and
	 * CommonUtil.getWatchIsUpdateVersion() is false; every other case shows the plain label. Each
	 * visibility is read first, so it is set only when it actually changes.
	 */
	public void setWatchSettingsIcon(boolean isNewVersion){
		if(mWatchSettingsTV != null && mWatchSettingsTVNewVersion != null){
			if(isNewVersion && !CommonUtil.getWatchIsUpdateVersion()){
				if(mWatchSettingsTV.getVisibility()!=View.GONE){
					mWatchSettingsTV.setVisibility(View.GONE);
				}
				if(mWatchSettingsTVNewVersion.getVisibility()!=View.VISIBLE){
					mWatchSettingsTVNewVersion.setVisibility(View.VISIBLE);
				}
			}else{
				if(mWatchSettingsTV.getVisibility()!=View.VISIBLE){
					mWatchSettingsTV.setVisibility(View.VISIBLE);
				}
				if(mWatchSettingsTVNewVersion.getVisibility()!=View.GONE){
					mWatchSettingsTVNewVersion.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The value is stored before the label is rebuilt, so a later onWindowFocusChanged uses the
	 * same state. For example, a name of "Tom" with online 1 becomes "Tom" followed by the online
	 * string. With no current watch, the not-attention text is shown whatever value is passed.
	 */
	public void setWatchOnLine(int online){
		isCurrentWatchOnLine=online;
		if(!CommonUtil.isCurrentWatchNameEmpty()){
			if(isCurrentWatchOnLine == 1){
				mWatchName.setText(CommonUtil.getCurrentWatchName(getContext())+mContext.getString(R.string.watchcontrol_baby_online));
			}else if(isCurrentWatchOnLine == 2){
				mWatchName.setText(CommonUtil.getCurrentWatchName(getContext())+mContext.getString(R.string.watchcontrol_baby_offline));
			}else{
				mWatchName.setText(CommonUtil.getCurrentWatchName(getContext()));
			}
		}else{
			mWatchName.setText(R.string.not_attention_watch);
		}
	}

	/**
	 * This runs only when focus is gained. It compares the stored name with the label, ignoring
	 * case. While a suffix is shown the two never match, so the label is rebuilt from the current
	 * name and isCurrentWatchOnLine. Only an admin member can see the new-version settings label;
	 * non-admins and the no-watch case always get the plain label.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if(hasWindowFocus){
			if(!CommonUtil.isCurrentWatchNameEmpty()){
				if(!CommonUtil.getCurrentWatchName(getContext()).equalsIgnoreCase
						(mWatchName.getText().toString())){
					if(isCurrentWatchOnLine == 1){
						mWatchName.setText(CommonUtil.getCurrentWatchName(getContext())+
								mContext.getString(R.string.watchcontrol_baby_online));
					}else if(isCurrentWatchOnLine == 2){
						mWatchName.setText(CommonUtil.getCurrentWatchName(getContext())+
								mContext.getString(R.string.watchcontrol_baby_offline));
					}else{
						mWatchName.setText(CommonUtil.getCurrentWatchName(getContext()));
					}
				}
				if(CommonUtil.isCurrentMemberAdmin()){
					setWatchSettingsIcon(CommonUtil.getCurrentWatchHasNewVersion());
				}else{
					setWatchSettingsIcon(false);
				}
			}else{
				mWatchName.setText(R.string.not_attention_watch);
				setWatchSettingsIcon(false);
			}
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}
	
	public void setOnObserveWatchChangeListener(OnObserveWatchChangeListener listener){
		mListener = listener;
	}

	/**
	 * The add-watch, account-settings and logout entries skip the isObserveWatches check. The name
	 * label also needs a non-empty watch list before it opens the chooser.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.watchname:{
				if(isObserveWatches()){
					if(watchManger.getAllWatches()!=null && watchManger.getAllWatches().size()!=0)
						showChoiceDialog();
				}
				break;
			}
			case R.id.watchicon:{
				if(isObserveWatches())
					mContext.startActivity(new Intent(mContext, BaseInfoActivity.class));
				break;
			}
			case R.id.leftdrawer_news_center:{
				if(isObserveWatches())
					mContext.startActivity(new Intent().setClass(mContext, AttentionInfoActivity.class));
				break;
			}			
			case R.id.leftdrawer_family_member: {
				if(isObserveWatches())
					mContext.startActivity(new Intent().setClass(mContext, FamilyMemberActivity.class));
				break;
			}
			case R.id.leftdrawer_safe_area:{
				if(isObserveWatches())
					mContext.startActivity(new Intent().setClass(mContext, ElectronicFenceActivity.class));
				break;
			}
			case R.id.leftdrawer_watch_settings_layout:{
				if(isObserveWatches())
				mContext.startActivity(new Intent().setClass(mContext, WatchSettingsActivityNew.class));
				break;
			}
			case R.id.leftdrawer_add_watch:
				mContext.startActivity(new Intent().setClass(mContext, ActivateWayActivity.class));
				break;
			case R.id.leftdrawer_account_settings:
				mContext.startActivity(new Intent(mContext, SystemSettingsActivity.class));
				break;
			case R.id.leftdrawer_logout_account:{
				showLogoutDialog();
				break;
			}
		}
	}
	
	/**
	 * This returns true only when the network is up, the user is logged in, a current watch exists
	 * and the watch list is non-empty. With no network, or not logged in, it shows a toast. When
	 * the watch data is missing, it broadcasts ACTION_LOGIN_ERROR with error_type 3 and returns
	 * false.
	 */
	private boolean isObserveWatches(){
		boolean flag=false;
		if (!NetworkUtil.isNetworkAvailable(mContext)) {
			WatchControlApplication.getInstance().showCommonToast(getResources().getString(R.string.check_the_network_settings));
		}else{
			if(!DataManager.getInstance(WatchControlApplication.getInstance().getApplicationContext()).isLogedIn()){
				WatchControlApplication.getInstance().showCommonToast(getResources().getString(R.string.login_please_wait));
				return false;
			}else{
					
				if(watchManger.getCurrentWatch()==null || 
						watchManger.getAllWatches()==null || 
						watchManger.getAllWatches().size()==0){
					Intent intent=new Intent();
					intent.putExtra("error_type", 3);
					intent.setAction("com.zenrivo.watchcontrol.ACTION_LOGIN_ERROR");
					mContext.sendBroadcast(intent);
				}else{
					flag=true;
				}
			}
		}
		return flag;
	}
	
	/**
	 * The dialog is dismissed before branching, so showOpenBluetoothDialog can reconfigure and
	 * show the same shared instance again.
	 */
	private void showAttentionDialog(){
		if(mCommonDialog == null){
			mCommonDialog = new CommonDialog(mContext);
		}
		mCommonDialog.setTitle(R.string.activate_watch_title);
		mCommonDialog.setContextText(R.string.activate_watch_attention);
		mCommonDialog.setOnPositiveButtonClick(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCommonDialog.dismiss();
				if(NetworkUtil.isBTConnect()){
					mContext.startActivity(new Intent().setClass(mContext, ConnectBluetoothActivity.class));
				}else{
					showOpenBluetoothDialog();
				}
			}
		});
		mCommonDialog.show();
	}
	
	private void showOpenBluetoothDialog(){
		if(mCommonDialog == null){
			mCommonDialog = new CommonDialog(mContext);
		}
		mCommonDialog.setTitle(R.string.activate_watch_title);
		mCommonDialog.setContextText(R.string.str_bluetooth_device_if_open);
		mCommonDialog.setOnPositiveButtonClick(new OnClickListener() {
			
			@Override
			public void onClick(View v){
				// enable() returning true opens the connect screen; false shows a failure toast.
				// The dialog is dismissed in both cases.
				if(BluetoothAdapter.getDefaultAdapter().enable()){
					mContext.startActivity(new Intent().setClass(mContext, ConnectBluetoothActivity.class));
				}else{
					WatchControlApplication.getInstance().showCommonToast(R.string.str_bluetooth_device_enable_failed);
				}
				mCommonDialog.dismiss();
			}
		});
		mCommonDialog.show();
	}
	
	private void showLogoutDialog(){
		if(mCommonDialog == null){
			mCommonDialog = new CommonDialog(mContext);
		}
		mCommonDialog.setTitle(R.string.logout_account);
		mCommonDialog.setContextText(R.string.logout_account_attention_info);
		mCommonDialog.setOnPositiveButtonClick(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				logoutAccount();
				mCommonDialog.dismiss();
			}
		});
		mCommonDialog.show();
	}
	
	/**
	 * On success, the required-account login value is cleared and the remembered-password flag and
	 * password are reset with a synchronous commit. Next it starts the login screen with CLEAR_TOP
	 * and CLOSE_ON_ERROR, and only then exits the application. On failure, the callback's message
	 * is shown as a toast and the session stays.
	 */
	private void logoutAccount(){
		DataManager.getInstance(WatchControlApplication.getInstance().getApplicationContext()).loginOutAccount(new DataManager.ActionCallBack() {
			
			@Override
			public void actionSuccess(Object object) {
				WatchControlApplication.getInstance().showCommonToast(R.string.logout_account_success);
				CommonUtil.SetRequireAccountLogin(mContext, "");
				SharedPreferences pref= mContext.getSharedPreferences("com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("isRememberPassword", false);
				edit.putString("loginpassword", null);
				edit.commit();
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(mContext, WatchControlLoginActivity.class);
				intent.putExtra("CLOSE_ON_ERROR", true);
				mContext.startActivity(intent);
				WatchControlApplication.getInstance().exitApplication();
			}
			
			@Override
			public void actionFail(String message) {
				WatchControlApplication.getInstance().showCommonToast(message);
			}
		});
	}
	
	/**
	 * getAllWatches returns the list that WatchManager holds, so the deduplication below edits the
	 * shared list itself.
	 */
	private void showChoiceDialog(){
		final List<WatchInfoItem> watchitem = watchManger.getAllWatches();
		final List<String> mNames = new ArrayList<String>();
		int focus=0;
		List<Integer> mRepeat=new ArrayList<Integer>();
		// Pairs are compared by IMEI, ignoring case, and the first occurrence is kept. For IMEIs
		// [A,B,a,B], i=0 adds index 2 and i=1 adds index 3, leaving [A,B]. The contains check
		// stops [A,A,A] from adding index 2 a second time when i=1.
		for(int i=0;i<watchitem.size();i++){
			for(int j=i+1;j<watchitem.size();j++){
				if(watchitem.get(i).getWatchImei().equalsIgnoreCase(watchitem.get(j).getWatchImei()) && !mRepeat.contains(j)){
					mRepeat.add(j);
				}
			}
		}
		// Each index in mRepeat is removed from watchitem, which is the list held by watchManger.
		// Each index is kept once and removal runs from the highest index down, so earlier
		// indices do not shift.
		if(mRepeat.size()!=0){
			Collections.sort(mRepeat, Collections.reverseOrder());
			for(Integer mInteger:mRepeat){
				watchitem.remove((int)mInteger);
			}
		}
		
		// The entry whose IMEI matches the current watch account is checked and becomes focus. If
		// none matches, nothing is checked and focus stays at 0.
		final boolean[] check=new boolean[watchitem.size()];
		for(int i=0;i<watchitem.size();i++){
			WatchInfoItem item=watchitem.get(i);
			if(item.getWatchImei().equalsIgnoreCase(CommonUtil.getCurrentWatchAccount())){
				focus=i;
				check[i]=true;
			}else{
				check[i]=false;
			}
			mNames.add(item.getWatchName());
		}
		final int lastfocus=focus;
		if(mDialog==null){
			mDialog = new CustomChoiceDialog(mContext);
			mDialog.setTitle(mContext.getString(R.string.watchcontrol_change_watches));
			mDialog.setIsMulChoice(false);
			mDialog.setIsCenterButton(true);
		}
		// The check states and names are refreshed on every open, including when the dialog
		// instance is reused.
		mDialog.setCheck(check, mNames.toArray(new String[mNames.size()]));
		// Only a checked entry at a different index from lastfocus triggers a switch. Picking the
		// already-current entry just dismisses the dialog.
		mDialog.setOnPositiveButtonClick(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mDialog!=null){
					boolean check[]=mDialog.getCheck();
					for(int i=0;i<check.length;i++){
						if(check[i]){
							if(lastfocus!=i){
								isCurrentWatchOnLine = 0;
								// With an empty list, the watches are cleared, the observed IMEI
								// is set to "", and the listener gets the not-attention text.
								if(watchitem.size()==0){
									watchManger.removeWatches();
									CommonUtil.setObserveWatchIMEI(mContext, "");
									Message msg=new Message();
									msg.what = MSG_REFRESH_ACTION_TITLE;
									msg.getData().putString("watchname", mContext.getString(R.string.not_attention_watch));
									mHandler.sendMessage(msg);
									if(mDialog!=null){
										mDialog.dismiss();
										mDialog=null;
									}
									return;
								}
								
								int index=i;
								// The index is clamped to the last entry, so a selection position
								// past the end of the shortened list still maps to a watch.
								if(i>=watchitem.size()){
									index=watchitem.size()-1;
								}
								watchitem.get(index).setIsMemberUpdate(false);
								watchManger.setCurrentWatch(watchitem.get(index));
								CommonUtil.setObserveWatchIMEI(mContext, watchitem.get(index).getWatchImei());
								// The name goes through mHandler instead of calling the listener
								// directly, so the listener runs on mHandler's looper thread.
								Message msg=new Message();
								msg.what = MSG_REFRESH_ACTION_TITLE;
								msg.getData().putString("watchname", watchitem.get(index).getWatchName());
								mHandler.sendMessage(msg);
								// The refresh runs in this order: vcard sync, family members,
								// emergency contacts, merge, safe area, settings. The merge comes
								// after both member fetches it combines, and the member-finished
								// flag is cleared first.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										if(!CommonUtil.isCurrentWatchAccountEmpty()){
											WatchManager.getInstance().getCurrentWatch().setGetMemberFinished(false);
											CommonUtil.syscWatchVcard(mContext,CommonUtil.getCurrentWatchAccount());
											CommonUtil.getWatchFamilyMember(mContext, CommonUtil.getCurrentWatchAccount());
											CommonUtil.getEmergencyContacts(mContext, CommonUtil.getCurrentWatchAccount());
											CommonUtil.mergeFamilyMember();
											CommonUtil.requestSafeArae();
											CommonUtil.getAllWatchSettings(mContext);
										}
									}
								}).start();
							}
							if(mDialog!=null){
								mDialog.dismiss();
								mDialog=null;
							}
						}
					}
				}
			}
		});
		mDialog.show();
	}
	
	/**
	 * This ArrayAdapter draws each watch name with a radio icon, shown pressed only at position
	 * mFocus. It reads its names from the array passed to the constructor.
	 */
	class WatchListAdpter extends ArrayAdapter<String> {
		LayoutInflater mInflater;
		class ViewHold{
			TextView name;
			ImageView check;
		}
		
		String[] mWatchNames;
		int mFocus;
		public WatchListAdpter(Context context, String[] objects, int focus) {
			super(context, android.R.layout.simple_list_item_2, objects);
			mWatchNames=objects;
			mFocus = focus;
			mInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void setFocus(int focus) {
			mFocus = focus;
		}
		
		public int getFocus() {
			return mFocus;
		}
		
		@Override
		public int getCount() {
			return mWatchNames.length;
		}
		
		@Override
		public String getItem(int position) {
			return mWatchNames[position];
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused row takes its holder from the view tag, which replaces the fresh holder
			// made here. A newly inflated row stores its holder in the tag.
			ViewHold viewHold=new ViewHold();
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.watch_list_item, parent, false);
				viewHold.check=(ImageView)convertView.findViewById(R.id.checkicon);
				viewHold.name=(TextView)convertView.findViewById(R.id.watchname);
				convertView.setTag(viewHold);
			}else{
				viewHold=(ViewHold) convertView.getTag();
			}
			
			if(mFocus == position){
				viewHold.check.setImageResource(R.drawable.bt_watch_radio_press);
			}else{
				viewHold.check.setImageResource(R.drawable.bt_watch_radio_normal);
			}
			viewHold.name.setText(getItem(position));
			return convertView;
		}
		
	}

	/**
	 * The no-argument Handler is bound to the looper of the thread that builds this view.
	 * MSG_REFRESH_ACTION_TITLE passes the "watchname" extra to mListener.
	 */
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_REFRESH_ACTION_TITLE:
				mListener.onObserveWatchChanged(msg.getData().getString("watchname"));
			break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Each call posts mRunnable again, SEARCH_TIMEOUT milliseconds later. closeProgressDialog
	 * removes every pending post of it.
	 */
	public void showProgressDialog(int resId){
		if(mProgressDialog==null){
			mProgressDialog = new MySafeProgressDialog(mContext);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(mContext.getString(resId));
		mProgressDialog.show();
		mHandler.postDelayed(mRunnable,SEARCH_TIMEOUT);
	}
	
	/**
	 * The callbacks are removed only while the dialog is showing. After it is dismissed, the
	 * reference is set to null, so the next show builds a new dialog.
	 */
	public void closeProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog=null;
			mHandler.removeCallbacks(mRunnable);
		}
	}
	
	/**
	 * 20*1000 gives a timeout of 20,000 ms, which is 20 seconds.
	 */
	static final int SEARCH_TIMEOUT = 20*1000;
	/**
	 * If the progress dialog is still showing when the timeout fires, it is closed and an
	 * operation-failure toast is shown. If it was already closed, nothing happens.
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
