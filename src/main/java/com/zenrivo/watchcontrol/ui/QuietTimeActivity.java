/*
 * Shows the watch's quiet-time periods as a list and pushes every change (switch toggle, add,
 * edit, delete) to the watch as the complete list. Each change copies mQuietTimeItems into
 * mTempItems, edits the copy, and a worker thread sends the converted copy through
 * setWatchSetting. mClick blocks further edits until the watch's quiet-time reply arrives through
 * MyListener, or until a 15-second timeout message fires. Adding and editing go through
 * SetQuietTimeActivity with request code 1203, and onActivityResult applies the result to the
 * copy.
 */
package com.zenrivo.watchcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.ControlManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.CommonDialog;
import com.zenrivo.watchcontrol.ui.view.CustomSwitch;
import com.zenrivo.watchcontrol.ui.view.QuietTimeAdapter;
import com.zenrivo.watchcontrol.ui.view.QuietTimeItem;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

public class QuietTimeActivity extends CommonActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{

	private ListView mListView;
	private TextView mEmptyText;
	private ImageView mButton;
	private MenuItem mItemAdd;
	private RelativeLayout mLayout;
	private List<QuietTimeItem> mQuietTimeItems;
	/**
	 * Working copy that is edited and sent. mQuietTimeItems stays the displayed list until the
	 * watch's reply replaces it, so a rejected change never shows as applied.
	 */
	private List<QuietTimeItem> mTempItems = new ArrayList<QuietTimeItem>();
	private QuietTimeAdapter mAdapter;
	private ControlManager mControlManager;
	private Context mContext;
	/**
	 * True while a request is in flight. The toggle, result and delete paths set it. Handler
	 * message 0, a failed network or login check, or a failed setWatchSetting clears it.
	 */
	private boolean mClick = false;
	/**
	 * Handed to the adapter, which calls it with the row position when that row's switch is
	 * flipped.
	 */
	private AutoSleepTimeActivity.OnSwitchButtonClick listener = new AutoSleepTimeActivity.OnSwitchButtonClick() {
		@Override
		public void onItemClick(final int positon) {
			if(!mClick) {
				mClick = true;
				// Disables every visible row so no second change can start while this one is
				// pending.
				for(int i=0; i<mListView.getChildCount();i++) {
					LinearLayout layout = (LinearLayout) mListView.getChildAt(i);
					layout.setEnabled(false);
				}
				// A change is sent only with a network connection and a logged-in account.
				// Otherwise the adapter gets the unchanged list back and message 0 redraws it,
				// undoing the flipped switch.
				if(NetworkUtil.isNetworkAvailable(mContext) && DataManager.getInstance(mContext).isLogedIn()) {
                    // The copy must exist before the flip so that index positon in mTempItems
                    // matches the tapped row.
                    setTempListItem();
                    // reset the list if the watch does not confirm in time
                    handler.sendEmptyMessageDelayed(3, 15000);
					// Only the copy is flipped. Example: with [A on, B off] and a tap on row 1, [A
					// on, B on] is sent while the screen keeps its old data.
					mTempItems.get(positon).isEnabled = !mTempItems.get(positon).isEnabled;
					new Thread(new Runnable() {
	                    @Override
	                    public void run() {
	                        // On failure the displayed list is restored and message 0 refreshes
	                        // the views. Message 0 also removes the pending timeout message 3, so
	                        // no second failure toast appears.
	                        if(!DataManager.getInstance(getApplicationContext()).setWatchSetting(CommonUtil.getCurrentWatchAccount(), null, null, null, CommonUtil.convertQuietTimeItemsToData(mTempItems))) {
	                        	mClick = false;
	                        	mAdapter.setData(mQuietTimeItems);
	                        	handler.sendEmptyMessage(0);
	                        	WatchControlApplication.getInstance().showCommonToast(R.string.familymember_mod_fail);
	                        }
	                    }
	                }).start();
				} else {
					WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
					mClick = false;
					mAdapter.setData(mQuietTimeItems);
					handler.sendEmptyMessage(0);
				}
			} else {
				// a request is still pending: undo the switch toggle
				try {
					// Reached when a request is already pending. The switch is the second child of
					// the row's first inner LinearLayout. It is set back by hand, and an exception
					// from a row of a different shape is only logged.
					LinearLayout layout = (LinearLayout) mListView.getChildAt(positon);

					LinearLayout layout1 = (LinearLayout) layout.getChildAt(0);
			
					CustomSwitch satelliteSwitch =(CustomSwitch) layout1.getChildAt(1);
					satelliteSwitch.setChecked(satelliteSwitch.isChecked()?false:true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				WatchControlApplication.getInstance().showCommonToast(R.string.watch_update_click_interval);
			}
		}
	};
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Cancelling the timeouts here stops a late timeout from reporting failure after
				// the watch has already answered.
				removeMessages(1);
				removeMessages(2);
				removeMessages(3);
				mClick = false;
				// Children are removed before notifyDataSetChanged so the rows are built again
				// from the adapter's current data.
				mListView.removeAllViewsInLayout();
				notification();
				// The add item is hidden for an empty list because the empty layout has its own
				// add button.
				if(mQuietTimeItems.size()==0){
					mItemAdd.setVisible(false);
				}else{
					mItemAdd.setVisible(true);
				}
				mAdapter.notifyDataSetChanged();
				break;
			case 1:
				WatchControlApplication.getInstance().showCommonToast(
						R.string.model_sleep_del_time_failed);
				handler.sendEmptyMessage(0);
				break;
			case 2:
				WatchControlApplication.getInstance().showCommonToast(
						R.string.model_sleep_set_time_failed);
				handler.sendEmptyMessage(0);
				break;
			case 3:
				WatchControlApplication.getInstance().showCommonToast(
						R.string.familymember_mod_fail);
				handler.sendEmptyMessage(0);
				break;
			default:
				;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_sleep_time_list);
		mButton = (ImageView) findViewById(R.id.sleep_time_button1);
		mLayout=(RelativeLayout) findViewById(R.id.sleep_time_layout);
		mEmptyText = (TextView) findViewById(R.id.sleep_time_tv);
		mEmptyText.setText(R.string.add_mute_time);
		// The list starts from the stored quiet-time data, not from a watch request.
		mQuietTimeItems=CommonUtil.convertQuietTimeToItems(CommonUtil.getQuietTime(this));
		mAdapter = new QuietTimeAdapter(this, mQuietTimeItems, listener);
		mListView = (ListView) findViewById(R.id.sleep_time_list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(mAdapter);
		mContext = this;
		// Watch replies arrive only when the connection service exists. Without it, the pending
		// state is cleared only by the timeout messages.
		if(ConntectService.getInstance() != null) {
			mControlManager = (ControlManager) ConntectService
					.getInstance().getSerivce("3", "controlservice");
			mControlManager.setReceiveControlListener(new MyListener());
		}
		// Empty-state add button. It opens the editor in add mode with position -1 and the same
		// repeat value 127 that the menu path uses, but with no "data" extra.
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTempListItem();
				Intent intent = new Intent();
				intent.setClass(QuietTimeActivity.this, SetQuietTimeActivity.class);
				intent.putExtra("position", -1);
				intent.putExtra("repeat",127);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 1203);
			}
		});
		notification();
	}
	/**
	 * Shows the empty-state layout or the list, never both, based on the displayed list's size.
	 */
	public void notification(){
		if(mQuietTimeItems.size()==0){
			mLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}else{
			mLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_contact_menu, menu);
		mItemAdd = menu.findItem(R.id.add_button);
		// Same visibility rule as handler message 0, applied when the menu is first built.
		if(mQuietTimeItems.size()==0){
			mItemAdd.setVisible(false);
		}else{
			mItemAdd.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int id, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_button:
			if(mClick) {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.watch_update_click_interval);
				return true;
			}
			// At most five periods. With five already shown, only the toast appears.
			if(mQuietTimeItems.size()<5) {
				setTempListItem();
				Intent intent = new Intent();
				intent.setClass(this, SetQuietTimeActivity.class);
				intent.putExtra("position", -1);
				intent.putExtra("data", CommonUtil.convertQuietTimeItemsToData(mTempItems));
				intent.putExtra("repeat", 127);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 1203);
			} else {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.set_mute_time_more_than_five);
			}
			break;
		default:
			;
		}
		return super.onMenuItemSelected(id, item);
	}
	/**
	 * Copies field by field, so editing the copy never changes the displayed items. If either list
	 * is null, nothing changes.
	 */
	private void setTempListItem() {
		if(mQuietTimeItems != null && mTempItems != null) {			
			mTempItems.clear();
			if(mQuietTimeItems.size()!=0){
				for(int m=0;m<mQuietTimeItems.size();m++) {
					QuietTimeItem item = new QuietTimeItem();
					item.startTime = mQuietTimeItems.get(m).startTime;
					item.endTime = mQuietTimeItems.get(m).endTime;
					item.isEnabled = mQuietTimeItems.get(m).isEnabled;
					item.repeat = mQuietTimeItems.get(m).repeat;
					mTempItems.add(item);
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		if(mClick) {
			WatchControlApplication.getInstance().showCommonToast(
					R.string.watch_update_click_interval);
		} else {
			// The editor gets the row's current values, its position and the whole list as "data".
			setTempListItem();
			Intent intent = new Intent();
			intent.setClass(this, SetQuietTimeActivity.class);
			intent.putExtra("starttime", mQuietTimeItems.get(position).startTime);
			intent.putExtra("endtime", mQuietTimeItems.get(position).endTime);
			intent.putExtra("repeat", mQuietTimeItems.get(position).repeat);
			intent.putExtra("position", position);
			intent.putExtra("data", CommonUtil.convertQuietTimeItemsToData(mTempItems));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 1203);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		if (resultCode == RESULT_OK) {
			if (requestCode == 1203) {
				// The busy flag is set before the network check, and that check clears it again if
				// it fails.
				mClick = true;
				if(!(NetworkUtil.isNetworkAvailable(mContext) 
						&& DataManager.getInstance(getApplicationContext()).isLogedIn())) {
					WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
					mClick = false;
					return;
				}
				Bundle bundle = data.getExtras();
				int stime = bundle.getInt("starttime");
				int etime = bundle.getInt("endtime");
				int repeat = bundle.getInt("repeat");
				int position = bundle.getInt("position");
				QuietTimeItem item = new QuietTimeItem();
            	item.startTime = stime;
            	item.endTime = etime;
            	item.isEnabled = true;
            	item.repeat = repeat;
            	// A position from the editor replaces that entry in the copy. Example: position 2
            	// removes index 2 and inserts the new item there. The value -1 appends instead.
            	// The edited or added period is always enabled.
            	if(position != -1){
            		mTempItems.remove(position);
            		mTempItems.add(position, item);
            	}else{
            		mTempItems.add(item);
            	}
            	// Timeout for a set request. It becomes the "set time failed" toast unless the
            	// watch's reply or a send failure removes it first.
            	handler.sendEmptyMessageDelayed(2, 15*1000);
				new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(!DataManager.getInstance(getApplicationContext()).setWatchSetting(CommonUtil.getCurrentWatchAccount(), null, null, null, CommonUtil.convertQuietTimeItemsToData(mTempItems))) {
                        	// On a failed send only the flag and the timeout are reset. The
                        	// displayed list was never changed, so nothing needs to be restored.
                        	mClick = false;
                        	handler.removeMessages(2);
                        	WatchControlApplication.getInstance().showCommonToast(R.string.familymember_mod_fail);
                        }
                    }
                }).start();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only onQuietTimeResponse acts. The other callbacks are empty here.
	 */
	class MyListener implements DataControlListener.OperationControlListener {
		@Override
		public void onScreenAlwaysOnResponse(boolean isAlwaysOn) {
		}

		@Override
		public void onAutoSleepResponse(String result) {
		}

		@Override
		public void onQuietTimeResponse(final String result) {
			// A null reply means the watch has no quiet periods, so the list is emptied. In both
			// branches the watch's answer becomes the new truth, and case 0 clears mClick and any
			// pending timeout. The listener may run off the main thread, so the list and views
			// change on the handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (result != null) {
						mQuietTimeItems=CommonUtil.convertQuietTimeToItems(result);
						mAdapter.setData(mQuietTimeItems);
						handler.sendEmptyMessage(0);
					} else {
						mQuietTimeItems.clear();
						mAdapter.setData(mQuietTimeItems);
						handler.sendEmptyMessage(0);
					}
				}
			});
		}

		@Override
		public void onLocationFrequency(boolean isSet, int time) {
		}

		@Override
		public void onShowWatchControlStateResponse(boolean isSet,
				boolean showWatchControlState, String version) {
		}

		@Override
		public void onWatchVersionResponse() {
		}

		@Override
		public void onAppUpgradResponse() {
		}

		@Override
		public void onAutoAnswerCallResponse(boolean result) {
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// The copy is taken when the dialog opens, so deleteindex refers to the same row in
		// mTempItems.
		setTempListItem();
		final int deleteindex = position;
		final CommonDialog dialog = new CommonDialog(QuietTimeActivity.this);
		dialog.setTitle(R.string.oper_delete);
		dialog.setContextText(R.string.set_mute_time_del);
		dialog.setOnPositiveButtonClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mClick) {
					WatchControlApplication.getInstance()
							.showCommonToast(R.string.watch_update_click_interval);
					dialog.dismiss();
				} else {
					// Marked busy before the network check, which clears the flag again if it
					// fails.
					mClick = true;
					if(NetworkUtil.isNetworkAvailable(mContext) && DataManager.getInstance(getApplicationContext()).isLogedIn()) {
						// Only the copy loses the entry. The row stays on screen until the watch's
						// reply redraws the list.
						mTempItems.remove(deleteindex);
						// Delete timeout. It shows "delete failed" if neither a reply nor a send
						// failure cancels it within 15 seconds.
						handler.sendEmptyMessageDelayed(1, 15*1000);
						new Thread(new Runnable() {
                            @Override
                            public void run() {
                            	if(!DataManager.getInstance(getApplicationContext()).setWatchSetting(CommonUtil.getCurrentWatchAccount(), null, null, null, CommonUtil.convertQuietTimeItemsToData(mTempItems))) {
                            		mClick = false;
                            		handler.removeMessages(1);
                            		WatchControlApplication.getInstance().showCommonToast(R.string.familymember_del_fail);
                            	}
                            }
                        }).start();
						// Dismissing or showing the dialog is skipped while the activity is
						// finishing.
						if (!isFinishing()) {
							dialog.dismiss();
						}
					} else {
						WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
						mClick = false;
						dialog.dismiss();
					}
				}
			}
		});
		if (!isFinishing())
			dialog.show();

		// Returning true consumes the long press, so no item click follows it.
		return true;
	}
}
