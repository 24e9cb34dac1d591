/*
 * Shows the remaining sleep time as two-digit hour and minute texts and a percent progress ring.
 * The values come from the current watch account's "starttime" and "endtime" preferences in
 * milliseconds. onResume turns them into seconds for setAllSleepTime, which stores the total in
 * minutes and rounds the time left up to whole minutes. updateSleepTime takes minutes left
 * directly and needs mAllTime from an earlier setAllSleepTime; it returns early while mAllTime is
 * 0. Both fill the shared string fields through minutesToString before writing the views.
 */
package com.zenrivo.watchcontrol.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.ui.view.TasksCompletedView;
import com.zenrivo.watchcontrol.utils.CommonUtil;

public class ProfileSleepFragment extends Fragment{

	private TextView mCountHour;
	private TextView mCountMinute;
	private TasksCompletedView mTaskView;
	//mAllTime----单位换成分钟
	private int mAllTime=0;
	private String mCountHours=null;
	private String mCountMinutes=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_sleep_fragment, container, false);
		
		mCountHour =(TextView)view.findViewById(R.id.count_down_hour);
		mCountMinute =(TextView)view.findViewById(R.id.count_down_minute);
		mTaskView = (TasksCompletedView)view.findViewById(R.id.taskprogressbar);
		return view;
	}

	/**
	 * Pads each part to two digits, e.g. 125 gives "02" and "05", and 600 gives "10" and "00".
	 */
	private void minutesToString(int totalminutes){
		int hours = totalminutes/60;
		int minutes = totalminutes%60;
		if(hours < 10 && hours >= 0){
			mCountHours = "0" + hours;
		}else{
			mCountHours = Integer.toString(hours);
		}
		
		if(minutes < 10 && minutes >= 0){
			mCountMinutes = "0"+ minutes;
		}else{
			mCountMinutes = Integer.toString(minutes);
		}
	}
	
	@Override
	public void onResume() {
		SharedPreferences pref = getActivity().getSharedPreferences(CommonUtil.getCurrentWatchAccount(),
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		long starttime = pref.getLong("starttime",0);
		long endtime =  pref.getLong("endtime",0);
		/**
		 * 睡眠所需的总时间   这个是单位秒  要和后面匹配上
		 */
		int totaltime = (int)((endtime - starttime)/1000);
		//这个也是单位秒
		int countdowntime = (int)((System.currentTimeMillis() - starttime)/1000);
		// Example: an 8-hour window is 28800 s, and one hour after starttime countdowntime is 3600
		// s.
		setAllSleepTime(countdowntime, totaltime);
		super.onResume();
	}
	
	/**
	 * 
	 * @param countdowntime 倒计时
	 * @param allsleeptime 睡眠所需要的时长
	 */
	public void setAllSleepTime(int countdowntime, int allsleeptime) {

		// Integer division drops leftover seconds, e.g. 28859 s gives 480 minutes.
		mAllTime = allsleeptime/60;// 总的睡眠时间
		int lasttime;
		//不能整除就加一
		if ((allsleeptime - countdowntime) % 60 == 0) {
			// Example: 25200 s left gives 420 minutes, and 25230 s gives 421.
			lasttime = (allsleeptime - countdowntime) / 60;
		} else {
			lasttime = (allsleeptime - countdowntime) / 60 + 1;
		}

		if (lasttime < 0){//countdowntime>allsleeptime
			lasttime = 0;
		}
		minutesToString(lasttime);
		
		if(mCountHour != null && mCountMinute != null){
			mCountHour.setText(mCountHours);
			mCountMinute.setText(mCountMinutes);
		}
		
		// Example: 120 minutes left out of 480 gives 75. With 478 of 480 left the result rounds to
		// 0 and is raised to 1, so any elapsed time shows some progress.
		int process = (int)((1 - (float)lasttime/mAllTime)*100);
		if(process == 0 ){
			if(lasttime < mAllTime){
				process = 1;
			}
		}
		if(mTaskView != null){
			mTaskView.setProgress(process);
		}
		
	}
	
	public void updateSleepTime(int left){
		// Skips updates until setAllSleepTime has set a total, which also keeps the division below
		// from using 0.
		if(mAllTime==0){
			return;
		}
		if(left < 0){
			left = 0;
		}
		minutesToString(left);
		if(mCountHour != null && mCountMinute != null){
			mCountHour.setText(mCountHours);
			mCountMinute.setText(mCountMinutes);
		}
		int process = (int)((1-(float)left/mAllTime)*100);
		if(process == 0){
			if(left < mAllTime){
				process = 1;
			}
		}
		if(mTaskView != null){
			mTaskView.setProgress(process);
		}
	}
	
}
