/*
 * Shows the watch's automatic sleep periods and lets the user add, edit, toggle or delete them. A
 * row tap or an add button opens SetSleepTimeActivity with request code 1203, and its result is
 * merged into mTempItems in onActivityResult; a long press deletes after a confirm dialog, and a
 * row switch calls listener. Each path sets mClick, schedules a 15-second timeout message and
 * sends the whole list from a background thread through DataManager.setWatchSetting. The answer
 * arrives in MyListener.onAutoSleepResponse, which replaces the list and sends message 0, clearing
 * the timeouts and mClick and rebuilding the rows.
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
import com.zenrivo.watchcontrol.item.SleepTimeItem;
import com.zenrivo.watchcontrol.manager.ControlManager;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.CommonDialog;
import com.zenrivo.watchcontrol.ui.view.CustomSwitch;
import com.zenrivo.watchcontrol.ui.view.SleepTimeAdapter;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the watch's automatic sleep periods and edits them, the way QuietTimeActivity does for
 * the quiet periods. mSleepTimeItems mirrors what the watch last reported; every change is made
 * on the copy in mTempItems and sent as one whole list, and the real list only changes when the
 * watch answers through MyListener.
 */
public class AutoSleepTimeActivity extends CommonActivity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{

	/**
	 * Called by the period adapters when a row's switch is tapped; position is the row index.
	 */
	public interface OnSwitchButtonClick {
		void onItemClick(int position);
	}

	private ListView mListView;
	private TextView mEmptyText;
	private ImageView mButton;
	/**
	 * Add action in the options menu; null until onCreateOptionsMenu runs, so case 0 checks it
	 * before use.
	 */
	private MenuItem mItemAdd;
	/**
	 * Empty-state layout; notification shows it instead of the list when there are no periods.
	 */
	private RelativeLayout mLayout;
	/**
	 * Replaced as a whole by each watch answer in onAutoSleepResponse.
	 */
	private List<SleepTimeItem> mSleepTimeItems;
	private List<SleepTimeItem> mTempItems = new ArrayList<SleepTimeItem>();
	private SleepTimeAdapter mAdapter;
	/**
	 * Stays null when ConntectService has no instance at creation, in which case no answer
	 * listener is registered.
	 */
	private ControlManager mControlManager;
	private Context mContext;
	/**
	 * True while a change to the watch is pending; taps, toggles, adds and deletes are refused
	 * until case 0 of the handler clears it.
	 */
	private boolean mClick = false;
	/**
	 * Switch handler for the rows: flips isEnabled of one period in a fresh copy and sends the
	 * whole list, or, while another change is pending, flips the switch back.
	 */
	private OnSwitchButtonClick listener = new OnSwitchButtonClick() {
		@Override
		public void onItemClick(final int positon) {
			if(!mClick) {
				mClick = true;
				// Every visible row is disabled; they come back only when case 0 removes the views
				// and the adapter rebuilds them.
				for(int i=0; i<mListView.getChildCount();i++) {
					LinearLayout layout = (LinearLayout) mListView.getChildAt(i);
					layout.setEnabled(false);
				}
				if(NetworkUtil.isNetworkAvailable(mContext) && DataManager.getInstance(mContext).isLogedIn()) {
                    // The copy is refreshed before the toggle so the flip applies to the current
                    // list and mSleepTimeItems keeps the old value for a rollback.
                    setTempListItem();
                    // The timeout is armed before the request; if nothing clears it within 15
                    // seconds, case 3 shows the failure and resets.
                    handler.sendEmptyMessageDelayed(3, 15000);
					// positon indexes the copy, which has the same order as mSleepTimeItems; e.g.
					// flipping row 1 of [on, on] sends [on, off].
					mTempItems.get(positon).isEnabled = !mTempItems.get(positon).isEnabled;
					new Thread(new Runnable() {
	                    @Override
	                    public void run() {
	                        // The auto-sleep periods are the third argument; the reply comes back
	                        // later as onAutoSleepResponse.
	                        if(!DataManager.getInstance(getApplicationContext()).setWatchSetting(CommonUtil.getCurrentWatchAccount(), null, CommonUtil.convertItemsToData(mTempItems), null, null)) {
	                        	// On a false return from setWatchSetting the adapter gets the
	                        	// unchanged list back and case 0 drops the pending timeout before
	                        	// rebuilding.
	                        	mClick = false;
	                        	mAdapter.setData(mSleepTimeItems);
	                        	handler.sendEmptyMessage(0);
	                        	WatchControlApplication.getInstance().showCommonToast(R.string.familymember_mod_fail);
	                        }
	                    }
	                }).start();
				} else {
					// Without network or login nothing is sent and no timeout is armed; the rows
					// are rebuilt to undo the switch.
					WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
					mClick = false;
					mAdapter.setData(mSleepTimeItems);
					handler.sendEmptyMessage(0);
				}
			} else {
				// a request is still pending: undo the switch toggle
				try {
					// The switch is looked up as the second child of the row's first child layout;
					// if that shape does not match, the catch prints the stack trace and the toast
					// still shows.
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
	/**
	 * Created with the looper of the thread building the activity, the main thread, so its
	 * messages and posts may touch views.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Every outcome ends here: pending timeouts are dropped and the rows are rebuilt.
			case 0:
				removeMessages(1);
				removeMessages(2);
				removeMessages(3);
				mClick = false;
				// Dropping the row views makes the list rebuild them, which re-enables rows the
				// toggle path disabled.
				mListView.removeAllViewsInLayout();
				notification();
				if(mItemAdd != null) {
					// The menu add action shows only when periods exist; the empty layout is shown
					// otherwise.
					mItemAdd.setVisible(mSleepTimeItems.size() != 0);
				}
				mAdapter.notifyDataSetChanged();
				break;
			// 15-second timeouts for delete, add or edit, and toggle.
			case 1:
				WatchControlApplication.getInstance().showCommonToast(
						R.string.model_sleep_del_time_failed);
				// A timeout leaves mSleepTimeItems as it was; case 0 then clears mClick so the
				// user can try again.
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
		mEmptyText.setText(R.string.add_automatic_sleep_time);
		// Starts from the stored auto-sleep data, which is shown until the watch answers a change.
		mSleepTimeItems=CommonUtil.convertDataToItems(CommonUtil.getAutoSleepTime(this));
		// SleepTimeAdapter.setData clears the list it holds, so it gets its own copy.
		mAdapter = new SleepTimeAdapter(this, new ArrayList<SleepTimeItem>(mSleepTimeItems), listener);
		mListView = (ListView) findViewById(R.id.sleep_time_list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(mAdapter);
		mContext = this;
		if(ConntectService.getInstance() != null) {
			mControlManager = (ControlManager) ConntectService
					.getInstance().getSerivce("3", "controlservice");
			mControlManager.setReceiveControlListener(new MyListener());
		}
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 asks the editor for a new period rather than an edit.
				startSetSleepTime(-1);
			}
		});
		notification();
	}

	public void notification(){
		if(mSleepTimeItems.size()==0){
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
		// Hidden while the list is empty, matching case 0 of the handler.
		mItemAdd.setVisible(mSleepTimeItems.size() != 0);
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
			// Caps the list at five: with five periods the toast shows instead of the editor.
			if(mSleepTimeItems.size()<5) {
				startSetSleepTime(-1);
			} else {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.model_sleep_no_more_than_five);
			}
			break;
		default:
			;
		}
		return super.onMenuItemSelected(id, item);
	}

	/**
	 * Opens the editor for the period at position, or for a new one with -1. The editor gets the
	 * whole list so it can refuse a duplicate.
	 */
	private void startSetSleepTime(int position) {
		// Refreshes mTempItems now, so the editor's duplicate check and the result merged in
		// onActivityResult both use the current list.
		setTempListItem();
		Intent intent = new Intent();
		intent.setClass(this, SetSleepTimeActivity.class);
		if(position != -1) {
			intent.putExtra("starttime", mSleepTimeItems.get(position).startTime);
			intent.putExtra("endtime", mSleepTimeItems.get(position).endTime);
		}
		// position travels to the editor and back; onActivityResult reads it from the result to
		// pick replace or append.
		intent.putExtra("position", position);
		intent.putExtra("data", CommonUtil.convertItemsToData(mTempItems));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 1203);
	}

	/**
	 * Copies each item field by field so that edits to mTempItems never change the objects
	 * mSleepTimeItems holds.
	 */
	private void setTempListItem() {
		if(mSleepTimeItems != null && mTempItems != null) {
			// Cleared first so repeated calls rebuild the copy instead of appending to it.
			mTempItems.clear();
			for(int m=0;m<mSleepTimeItems.size();m++) {
				SleepTimeItem item = new SleepTimeItem();
				item.startTime = mSleepTimeItems.get(m).startTime;
				item.endTime = mSleepTimeItems.get(m).endTime;
				item.isEnabled = mSleepTimeItems.get(m).isEnabled;
				mTempItems.add(item);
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
			// position is the adapter index, the same index used in mSleepTimeItems and
			// mTempItems.
			startSetSleepTime(position);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1203) {
			// Set before the checks so no other change starts while this one is prepared; the
			// network branch clears it again.
			mClick = true;
			if(!(NetworkUtil.isNetworkAvailable(mContext)
					&& DataManager.getInstance(getApplicationContext()).isLogedIn())) {
				WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
				mClick = false;
				return;
			}
			Bundle bundle = data.getExtras();
			// E.g. editing row 2 of three: index 2 is removed and the new item inserted there, so
			// the size stays 3; position -1 makes the size 4.
			int position = bundle.getInt("position");
			SleepTimeItem item = new SleepTimeItem();
			item.startTime = bundle.getInt("starttime");
			item.endTime = bundle.getInt("endtime");
			// An added or edited period always comes back switched on.
			item.isEnabled = true;
			// An edit replaces the item at the returned index; -1 appends a new one.
			if(position != -1){
				mTempItems.remove(position);
				mTempItems.add(position, item);
			}else{
				mTempItems.add(item);
			}
			// Case 2 fires if no answer arrives within 15 seconds.
			handler.sendEmptyMessageDelayed(2, 15*1000);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(!DataManager.getInstance(getApplicationContext()).setWatchSetting(CommonUtil.getCurrentWatchAccount(), null, CommonUtil.convertItemsToData(mTempItems), null, null)) {
						// On failure only the flag and timeout are cleared; the rows are not
						// rebuilt, and mTempItems keeps the change until the next setTempListItem.
						mClick = false;
						handler.removeMessages(2);
						WatchControlApplication.getInstance().showCommonToast(R.string.familymember_mod_fail);
					}
				}
			}).start();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Only onAutoSleepResponse acts; the other callbacks are left empty here.
	 */
	class MyListener implements DataControlListener.OperationControlListener {
		@Override
		public void onScreenAlwaysOnResponse(boolean isAlwaysOn) {
		}

		@Override
		public void onAutoSleepResponse(final String result) {
			// The watch's answer becomes the new list; a null answer means no periods. The
			// listener may run off the main thread, so the list and views change on the handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					mSleepTimeItems = CommonUtil.convertDataToItems(result);
					mAdapter.setData(mSleepTimeItems);
					// Case 0 then drops whichever timeout is pending, clears mClick and redraws.
					handler.sendEmptyMessage(0);
				}
			});
		}

		@Override
		public void onQuietTimeResponse(String result) {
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
		// The copy is taken when the dialog opens, and deleteindex points into it.
		setTempListItem();
		final int deleteindex = position;
		final CommonDialog dialog = new CommonDialog(AutoSleepTimeActivity.this);
		dialog.setTitle(R.string.oper_delete);
		dialog.setContextText(R.string.model_sleep_delete_auto_time);
		dialog.setOnPositiveButtonClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mClick is checked at confirm time, since a change may have started while the
				// dialog was open.
				if(mClick) {
					WatchControlApplication.getInstance()
							.showCommonToast(R.string.watch_update_click_interval);
					dialog.dismiss();
				} else {
					mClick = true;
					if(NetworkUtil.isNetworkAvailable(mContext) && DataManager.getInstance(getApplicationContext()).isLogedIn()) {
						// Only the copy loses the period; mSleepTimeItems keeps it until the watch
						// answers.
						mTempItems.remove(deleteindex);
						// Case 1 fires if no answer arrives within 15 seconds.
						handler.sendEmptyMessageDelayed(1, 15*1000);
						new Thread(new Runnable() {
                            @Override
                            public void run() {
                            	if(!DataManager.getInstance(getApplicationContext()).setWatchSetting(CommonUtil.getCurrentWatchAccount(), null, CommonUtil.convertItemsToData(mTempItems), null, null)) {
                            		mClick = false;
                            		handler.removeMessages(1);
                            		WatchControlApplication.getInstance().showCommonToast(R.string.familymember_del_fail);
                            	}
                            }
                        }).start();
						// Dismissing the dialog is skipped while the activity is finishing.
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

		// Returning true consumes the long press, so the tap handler does not also open the
		// editor.
		return true;
	}
}
