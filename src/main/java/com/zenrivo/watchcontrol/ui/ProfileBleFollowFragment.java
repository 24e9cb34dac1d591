/*
 * Shows a follow screen for a watch: a rotating radar sweep, parent and child images, a status
 * text and a call button. The public updateUI(rssi) maps signal strength to three looks. -1 hides
 * the child and stops the sweep. Values above -80 show the safe look. Values of -80 or below move
 * the child to half its saved Y and show the danger look. While the fragment is visible, its
 * FamilyMemberListener is registered with FamilyMemberManager and turns a protoType 1 phone update
 * into MSG_UPDATE_GENDER. The handler then picks the boy or girl avatar from the current watch
 * account's "SEX" preference. Hiding the fragment stops the sweep, detaches the listener and
 * resets position and state; showing it restores them.
 */
package com.zenrivo.watchcontrol.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.manager.FamilyMemberManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;

import org.jivesoftware.smackx.packet.VCard;

public class ProfileBleFollowFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "ProfileBleFollowFragment";
	private TextView tv_showtext;
	private ImageView iv_parent, iv_child;
	private Button bt_call;
	private Context mContext;
	Button findMeButton;
	/**
	 * Same value as MSG_UPDATE_GENDER (both 0), so the message sent from onResume refreshes the
	 * avatar.
	 */
	public static final int MESSAGE_UPDATE = 0;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_GENDER:
				// Clears queued duplicates so a burst of updates collapses into one preference
				// read.
				handler.removeMessages(MSG_UPDATE_GENDER);
				SharedPreferences pref = mContext.getSharedPreferences(CommonUtil.getCurrentWatchAccount(),
						Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
				// The "1" default means an absent value shows the boy avatar; any stored value
				// other than "1" shows the girl avatar.
				if (pref.getString("SEX", "1").equals("1"))
					iv_child.setBackgroundResource(R.drawable.ic_watch_suixing_touxiang_boy);
				else
					iv_child.setBackgroundResource(R.drawable.ic_watch_suixing_touxiang_girl);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private FamilyMemberManager mFMmanager;
	private FamilyMemberListener mListener;
	/* 雷达动效 */
	private RotateAnimation mLeiDaAnimation;
	private ImageView iv_leida;
	private static final int MSG_UPDATE_GENDER = 0;
	private boolean isAlerting = false;
	private static final int STATE_NONE = 0;
	private static final int STATE_WARNING = 1;
	private static final int STATE_DISCONNECT = 2;

	int rssi;
	Paint paint;

	/**
	 * 初始化所有数据
	 */
	public void initAllData() {
		// The saved Y is restored only after updateUI has captured it (childPosY non-zero) and the
		// view exists, so calls before onCreateView just reset the counters.
		times = 0;
		mPreState = STATE_NONE;
		if (childPosY != 0 && iv_child != null) {
			iv_child.setY(childPosY);
		}
		if (iv_leida != null) {
			iv_leida.setBackgroundResource(R.drawable.bg_watch_suixing_normal);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_follow_fragment, container, false);
		iv_leida = (ImageView) view.findViewById(R.id.follow_layout_bg_leida_normal);
		iv_leida.setBackgroundResource(R.drawable.bg_watch_suixing_normal);
		playAnimation();
		iv_parent = (ImageView) view.findViewById(R.id.follow_layout_parent);
		iv_child = (ImageView) view.findViewById(R.id.follow_layout_child);
		tv_showtext = (TextView) view.findViewById(R.id.showtext);
		bt_call = (Button) view.findViewById(R.id.suixing_call);
		bt_call.setOnClickListener(this);
		getActivity().getAssets();

		mContext = getActivity();
		mListener = new FamilyMemberListener();
		if (ConntectService.getInstance() != null) {
			// Stays null when no service instance exists; every later use checks for null.
			mFMmanager = (FamilyMemberManager) ConntectService.getInstance().getSerivce("7", "familyservice");
		}
		return view;
	}

	@Override
	public void onResume() {
		handler.sendEmptyMessage(MESSAGE_UPDATE);
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			// Undoes the GONE that updateUI(-1) may have set while the fragment was shown.
			iv_child.setVisibility(View.VISIBLE);
			// 恢复雷达动效
			playAnimation();
			// 恢复在线数据接听
			if (mFMmanager != null) {
				mFMmanager.setReceiveFamilyMemberListener(mListener);
			}
		} else {// 隐藏
				// 关闭雷达动效
			cancelAnimation();
			// 关闭在线数据接听
			if (mFMmanager != null) {
				mFMmanager.setReceiveFamilyMemberListener(null);
			}
			initAllData();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mFMmanager != null) {
			mFMmanager.setReceiveFamilyMemberListener(null);
		}
		super.onDestroy();
	}

	/**
	 * 播放雷达动画
	 */
	private void playAnimation() {
		// Reuses an existing animation that has not started; after cancelAnimation sets the field
		// to null, a fresh one is built.
		if (mLeiDaAnimation != null) {
			if (!mLeiDaAnimation.hasStarted()) {
				iv_leida.startAnimation(mLeiDaAnimation);
			}
		} else {
			// Sweeps from 240 to 360 degrees around the view's horizontal centre and bottom edge
			// (pivots 0.5 and 1.0 of its own size), 3000 ms per pass, repeating forever at
			// constant speed.
			mLeiDaAnimation = new RotateAnimation(240, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 1.0f);
			mLeiDaAnimation.setDuration(3000);// 设置动画持续时间
			mLeiDaAnimation.setRepeatCount(Animation.INFINITE);
			mLeiDaAnimation.setInterpolator(new LinearInterpolator());
			iv_leida.startAnimation(mLeiDaAnimation);
		}
	}

	/**
	 * 取消雷达动画
	 */
	private void cancelAnimation() {
		// Also puts the images and text back to the safe look; the field is cleared only if the
		// animation had started, so an unstarted one is kept for reuse.
		iv_leida.setBackgroundResource(R.drawable.bg_watch_suixing_normal);
		tv_showtext.setText(R.string.watchcontrol_follow_safe_distance);
		iv_parent.setBackground(getResources().getDrawable(R.drawable.picture_watch_suixing_person_normal));
		if (mLeiDaAnimation != null && mLeiDaAnimation.hasStarted()) {
			mLeiDaAnimation.cancel();
			mLeiDaAnimation = null;
		}
	}

	private int mPreState = 0;
	/**
	 * Captured from the child's Y on the first updateUI call; 0 means not captured yet, so a real
	 * Y of 0 is simply read again each call.
	 */
	private float childPosY = 0;
	private int times = 0;

	/**
	 * 更新ui界面
	 * 
	 * @param rssi
	 */
	public void updateUI(final int rssi) {
		if (childPosY == 0) {
			childPosY = iv_child.getY();
		}

		// -1 is the disconnect value: the child is hidden and the far-distance text replaces the
		// safe text set by cancelAnimation.
		if (rssi == -1) {
			initAllData();
			iv_child.setVisibility(View.GONE);
			cancelAnimation();
			tv_showtext.setText(R.string.watchcontrol_follow_far_distance);
			LogWriter.d(TAG, "Disconnect ISALERTING = " + isAlerting);
		} else {
			// For example, rssi -75 takes the safe branch; -80 and -95 both take the warning
			// branch.
			if (rssi > -80) {
				LogWriter.d(TAG, "in range ,rssi = " + rssi);
					playAnimation();
					iv_child.setVisibility(View.VISIBLE);
					iv_child.setY(childPosY);
					iv_leida.setBackgroundResource(R.drawable.bg_watch_suixing_normal);
					iv_parent.setBackground(getResources().getDrawable(R.drawable.picture_watch_suixing_person_normal));
					iv_child.setY(childPosY);
					tv_showtext.setText(R.string.watchcontrol_follow_safe_distance);
			} else if (rssi <= -80) {
				// 预警阶段
				times++;
					iv_child.setVisibility(View.VISIBLE);
					// Halves the saved position, e.g. a saved Y of 400 px puts the child at 200
					// px.
					iv_child.setY(childPosY / 2);
					iv_leida.setBackgroundResource(R.drawable.bg_watch_suixing_danger);
					iv_parent.setBackground(getResources().getDrawable(R.drawable.picture_watch_suixing_person_danger));
					tv_showtext.setText(R.string.watchcontrol_follow_near_distance);
					times = 0;
					mPreState = STATE_WARNING;
					isAlerting = true;
					LogWriter.d(TAG, "out of range,rssi = " + rssi);
			}
			LogWriter.d(TAG, "TIME = " + times);
		}

	}

	class FamilyMemberListener implements DataControlListener.FamilyMemberControlListener {

		@Override
		public void onUpdataFamilyMember(int state) {

		}

		@Override
		public void onAddFamilyMember(String account, String status, String member_type) {

		}

		@Override
		public void onDelFamilyMember() {

		}

		@Override
		public void onModifyFamilyMember(String account) {

		}

		@Override
		public void onUpdataWatchPhone(int protoType, String phoneNumber) {
			// Only protoType 1 triggers the avatar refresh; other types are ignored.
			if (protoType == 1) {
				ProfileBleFollowFragment.this.handler.sendEmptyMessage(MSG_UPDATE_GENDER);
			}
		}

		@Override
		public void onUpdateBaseInfo(VCard vCard) {

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.suixing_call:
			// The account check comes first, so a missing watch shows that toast before the phone
			// number is read.
			if (CommonUtil.isCurrentWatchAccountEmpty()) {
				WatchControlApplication.getInstance()
						.showCommonToast(getResources().getString(R.string.login_error_no_watch));
				return;
			}
			String phoneNumber = CommonUtil.getCurrentPhoneNumber(mContext);

			/**
			 * 如果电话号码为空，则添加该风格的提示
			 */
			if (phoneNumber == null || phoneNumber.isEmpty()) {
				WatchControlApplication.getInstance().showCommonToast(R.string.watchprofile_no_watch_phonenumber);
				return;
			}
			gotoCallWatch(phoneNumber);
			break;

		default:
			break;
		}

	}

	private void gotoCallWatch(String phoneNumber) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		// ACTION_CALL places the call directly and needs the CALL_PHONE permission at run time.
		intent.setData(Uri.parse("tel:" + phoneNumber));
		startActivity(intent);
	}

	/**
	 * Lets other classes post messages such as MSG_UPDATE_GENDER to this fragment's handler.
	 */
	public Handler getHandler() {
		return handler;
	}
}
