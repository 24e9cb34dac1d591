/*
 * Lets the user manage AMap offline map downloads from two views in a ViewFlipper: a flat list of
 * cities being downloaded or already downloaded, and an expandable list of provinces and their
 * cities. prepareAllCity fills ProvinceList and mCityMap once from the manager's province list,
 * and prepareDownloadCity rebuilds mDownloadList whenever something changes. Taps are routed to
 * the resolve methods, which call pause, restart, download or update on the shared
 * OfflineMapManager. Those methods set statuses on the in-memory items. The manager's onDownload
 * callback writes progress into the same items before both adapters are told to redraw.
 */
package com.zenrivo.watchcontrol.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the download listener for the offline map manager and as the click, expand and collapse
 * listener for both lists, so all status changes flow through this one instance.
 */
public class OfflineMapActivity extends CommonActivity implements
		OfflineMapManager.OfflineMapDownloadListener, View.OnClickListener,
		ExpandableListView.OnGroupCollapseListener,
		ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnChildClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Single manager shared by every download, pause and restart call. It is paused in onDestroy.
	 */
	private OfflineMapManager mOfflineManager = null;
	private List<OfflineMapProvince> mProvinceList = new ArrayList<OfflineMapProvince>();
	/**
	 * Group rows of the expandable list, indexed by group position. After prepareAllCity, index 0
	 * to 3 hold the municipalities that were found.
	 */
	List<Item> ProvinceList;
	/**
	 * Rows of the download management list, refilled in place by prepareDownloadCity so
	 * DownLoadAdapter keeps reading the same list object.
	 */
	private List<Item> mDownloadList = new ArrayList<OfflineMapActivity.Item>();
	/**
	 * Child rows per group, keyed by boxed Integer group position. getChildrenCount and getChild
	 * call get with an int position that autoboxes to these keys.
	 */
	private HashMap<Object, List<Item>> mCityMap = new HashMap<Object, List<Item>>();
	private ViewFlipper mViewFlipper;
	private ExpandableListView mAllCityListView;
	private DownLoadAdapter mDownloadAdapter;
	private ListView mDownLoadListView;
	private TextView mDownload, mAllcity;
	/**
	 * Expanded flag per group, read by getGroupView to choose the expand or collapse label.
	 */
	private boolean[] isOpen;
	private static final int HIGHLIGHT_COLOR = 0xff3298a6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offlinemap_activity);
		setCustomActionBar();
		// Passing this as the listener routes progress for every download to onDownload.
		mOfflineManager = new OfflineMapManager(this, this);
		initView();
	}

	/**
	 * Replaces the action bar title with a custom view holding the two tab buttons, the download
	 * and all-city tabs, which onClick uses to flip views.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setCustomActionBar() {
		getActionBar().setTitle("");
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.offlinemap_actionbar, null);
		getActionBar().setCustomView(v,
				new ActionBar.LayoutParams(Gravity.CENTER));
		getActionBar().setDisplayShowCustomEnabled(true);
		mDownload = (TextView) v.findViewById(R.id.download);
		mDownload.setOnClickListener(this);
		// 下载管理为初始界面，突出显示
		mDownload.setBackgroundColor(HIGHLIGHT_COLOR);
		mAllcity = (TextView) v.findViewById(R.id.allcity);
		mAllcity.setOnClickListener(this);
	}

	private void initView() {
		mViewFlipper = (ViewFlipper) findViewById(R.id.offline_viewflipper);
		mAllCityListView = (ExpandableListView) findViewById(R.id.allcity_list);
		mDownLoadListView = (ListView) findViewById(R.id.download_list);

		// Both lists must be filled before the adapters are attached, because the adapters read
		// ProvinceList, mCityMap and mDownloadList directly in getGroupCount and getCount. The tag
		// -3 marks the first load for prepareDownloadCity.
		prepareAllCity();
		prepareDownloadCity(-3, null);

		// The default arrow is hidden; getGroupView writes an expand or collapse label instead.
		mAllCityListView.setGroupIndicator(null);
		mAllCityListView.setAdapter(mAllCityAdapter);
		mAllCityListView.setOnGroupCollapseListener(this);
		mAllCityListView.setOnGroupExpandListener(this);
		mAllCityListView.setOnChildClickListener(this);

		mDownloadAdapter = new DownLoadAdapter(this);
		mDownLoadListView.setAdapter(mDownloadAdapter);
		mDownLoadListView.setOnItemClickListener(this);
	}

	/**
	 * 离线地图类OfflineMapProvince 转换成 OfflineMapCity
	 */
	public OfflineMapCity getCicy(OfflineMapProvince aMapProvince) {
		// Copies the province's name, size, progress, state and URL into a new city record, so a
		// province can be handled with city-shaped code.
		OfflineMapCity aMapCity = new OfflineMapCity();
		aMapCity.setCity(aMapProvince.getProvinceName());
		aMapCity.setSize(aMapProvince.getSize());
		aMapCity.setCompleteCode(aMapProvince.getcompleteCode());
		aMapCity.setState(aMapProvince.getState());
		aMapCity.setUrl(aMapProvince.getUrl());
		return aMapCity;
	}

	/**
	 * Builds the group and child data for the all-city view from the manager's province list.
	 * Groups are reordered so known municipalities come first, and each group's children are
	 * stored in mCityMap under its group position.
	 */
	private void prepareAllCity() {
		// 省全部的城市
		mProvinceList = mOfflineManager.getOfflineMapProvinceList();
		for (int i = 0; i < mProvinceList.size(); i++) {
			OfflineMapProvince aMapProvince = mProvinceList.get(i);
			// Provinces with exactly one city get no child list from this loop. Municipalities and
			// special regions are given empty lists in the second loop.
			if (aMapProvince.getCityList().size() != 1) {
				List<OfflineMapCity> cityList = aMapProvince.getCityList();
				List<Item> itemlist = new ArrayList<Item>();
				for (int j = 0; j < cityList.size(); j++) {
					OfflineMapCity aMapCity = new OfflineMapCity();
					aMapCity = cityList.get(j);
					long CityMapLength = aMapCity.getSize();
					String CityMapName = aMapCity.getCity();
					int CityMapComCode = aMapCity.getcompleteCode();
					int status = aMapCity.getState();
					Item item = new Item();
					item.setCompletecode(CityMapComCode);
					item.setName(CityMapName);
					item.setSize(CityMapLength);
					item.setStatus(status);
					itemlist.add(item);
				}
				// The child list is stored under the province's original index plus 4. Province 2
				// becomes key 6, leaving keys 0 to 3 for the municipalities placed at the front.
				mCityMap.put(i + 4, itemlist);
			}
		}

		ProvinceList = new ArrayList<Item>();

		for (int i = 0; i < mProvinceList.size(); i++) {
			OfflineMapProvince aMapProvince = mProvinceList.get(i);
			Item item = new Item();
			item.setCompletecode(aMapProvince.getcompleteCode());
			item.setName(aMapProvince.getProvinceName());
			item.setSize(aMapProvince.getSize());
			// Status -3 marks an ordinary province group row. Only the municipality and
			// special-region rows below take the manager's real state, since they are downloaded
			// as a whole.
			item.setStatus(-3);
			item.setCode(aMapProvince.getProvinceCode());

			// The row is first added at its original index and then, for special codes, removed
			// from that index and reinserted at its target position.
			ProvinceList.add(i, item);

			// Beijing, Shanghai, Tianjin and Chongqing are moved to group positions 0, 1, 2 and 3.
			// Each gets an empty child list under that key, so expanding them shows no cities.
			if (Integer.parseInt(aMapProvince.getProvinceCode()) == 110000) {// 首都
																				// 北京
				item.setStatus(aMapProvince.getState());
				mCityMap.put(0, new ArrayList<Item>());
				ProvinceList.remove(i);
				ProvinceList.add(0, item);
			} else if (Integer.parseInt(aMapProvince.getProvinceCode()) == 310000) {// 上海
				mCityMap.put(1, new ArrayList<Item>());
				item.setStatus(aMapProvince.getState());
				ProvinceList.remove(i);
				ProvinceList.add(1, item);
			} else if (Integer.parseInt(aMapProvince.getProvinceCode()) == 120000) {// 天津
				mCityMap.put(2, new ArrayList<Item>());
				item.setStatus(aMapProvince.getState());
				ProvinceList.remove(i);
				ProvinceList.add(2, item);
			} else if (Integer.parseInt(aMapProvince.getProvinceCode()) == 500000) {// 重庆
				mCityMap.put(3, new ArrayList<Item>());
				item.setStatus(aMapProvince.getState());
				ProvinceList.remove(i);
				ProvinceList.add(3, item);
			} else if (Integer.parseInt(aMapProvince.getProvinceCode()) == 1) {// 全国概略图（包含港澳台）
				// The nationwide overview map, code 1, is dropped from the group list and gets no
				// child list.
				ProvinceList.remove(i);
			} else if (Integer.parseInt(aMapProvince.getProvinceCode()) == 810000
					|| Integer.parseInt(aMapProvince.getProvinceCode()) == 820000) {
				item.setStatus(aMapProvince.getState());
				mCityMap.put(i, new ArrayList<Item>());
			}
		}
		// Sized after all removals and moves so it matches the final group count.
		isOpen = new boolean[ProvinceList.size()];
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pauses any download in progress when the screen goes away.
		mOfflineManager.pause();
	}

	/**
	 * Rebuilds mDownloadList from the manager, downloading cities first and then downloaded ones.
	 * tag and mName let the caller force the status shown for the city named mName before the
	 * manager's own state catches up.
	 */
	private void prepareDownloadCity(int tag, String mName) {
		List<OfflineMapCity> downloadcitylist = mOfflineManager
				.getDownloadOfflineMapCityList();
		List<OfflineMapCity> downloadingcitylist = mOfflineManager
				.getDownloadingCityList();
		// Cleared rather than replaced, because DownLoadAdapter reads this same list.
		mDownloadList.clear();

		for (int i = 0; i < downloadingcitylist.size(); i++) {
			// Adcode 1 is the nationwide overview, which is kept out of this list just as it is
			// removed from ProvinceList.
			if (Integer.parseInt(downloadingcitylist.get(i).getAdcode()) != 1) {
				Item item = new Item();
				item.setCode(downloadingcitylist.get(i).getAdcode());
				item.setCompletecode(downloadingcitylist.get(i)
						.getcompleteCode());
				item.setName(downloadingcitylist.get(i).getCity());
				item.setSize(downloadingcitylist.get(i).getSize());
				item.setStatus(downloadingcitylist.get(i).getState());
				// On first load, a state 0 with some progress is shown as paused. A city at state
				// 0 and 45% is listed with status 3.
				if (tag == -3 && item.getStatus() == 0
						&& item.getCompletecode() != 0) {
					item.setStatus(3);
				}
				// For the named city, the caller's tag wins. When onDownload reports status 0 with
				// progress, for example 30%, the row becomes -2 and shows downloading 30%.
				if (mName != null && (item.getName()).equalsIgnoreCase(mName)) {
					item.setStatus(tag);
					if (tag == 0 && item.getCompletecode() != 0)
						item.setStatus(-2);
				}
				mDownloadList.add(item);
			}
		}
		// Downloaded cities keep the manager's state, except the same status-0-with-progress
		// rewrite to -2 for the named city.
		for (int i = 0; i < downloadcitylist.size(); i++) {
			if (Integer.parseInt(downloadcitylist.get(i).getAdcode()) != 1) {
				Item item = new Item();
				item.setCode(downloadcitylist.get(i).getAdcode());
				item.setCompletecode(downloadcitylist.get(i).getcompleteCode());
				item.setName(downloadcitylist.get(i).getCity());
				item.setSize(downloadcitylist.get(i).getSize());
				item.setStatus(downloadcitylist.get(i).getState());
				if (mName != null && (item.getName()).equalsIgnoreCase(mName)) {
					if (tag == 0 && item.getCompletecode() != 0)
						item.setStatus(-2);
				}
				mDownloadList.add(item);
			}
		}
	}

	/**
	 * Progress callback from the manager. It finds the row named downName among the groups or,
	 * failing that, among each group's children, and copies status and percentage into it. It then
	 * rebuilds the download list and redraws both lists.
	 */
	@Override
	public void onDownload(int status, int completeCode, String downName) {
		Log.d("OfflineMapActivity", "stu = " + status + ",com =" + completeCode
				+ ",name =" + downName);
		// Non-zero callback statuses are stored as given. A status of 0 is stored as -2, which the
		// adapters render as downloading with a percentage.
		if (status != 0) {
			for (int k = 0; k < ProvinceList.size(); k++) {
				if ((ProvinceList.get(k).getName()).equalsIgnoreCase(downName)) {
					ProvinceList.get(k).setStatus(status);
					ProvinceList.get(k).setCompletecode(completeCode);
					break;
				} else {
					// The break here only leaves the child loop. The outer loop moves on to the
					// next group until a group name matches.
					for (int j = 0; j < mCityMap.get(k).size(); j++) {
						if ((mCityMap.get(k).get(j).getName())
								.equalsIgnoreCase(downName)) {
							mCityMap.get(k).get(j).setStatus(status);
							mCityMap.get(k).get(j)
									.setCompletecode(completeCode);
							break;
						}
					}
				}
			}
		} else {
			for (int k = 0; k < ProvinceList.size(); k++) {
				if ((ProvinceList.get(k).getName()).equalsIgnoreCase(downName)) {
					ProvinceList.get(k).setStatus(-2);
					ProvinceList.get(k).setCompletecode(completeCode);
					break;
				} else {
					for (int j = 0; j < mCityMap.get(k).size(); j++) {
						if ((mCityMap.get(k).get(j).getName())
								.equalsIgnoreCase(downName)) {
							mCityMap.get(k).get(j).setStatus(-2);
							mCityMap.get(k).get(j)
									.setCompletecode(completeCode);
							break;
						}
					}
				}
			}
		}
		// The download list is rebuilt after the group and child rows are updated, with the
		// callback's status and name, so the flat list agrees with them.
		prepareDownloadCity(status, downName);
		mDownloadAdapter.notifyDataSetChanged();
		((BaseExpandableListAdapter) mAllCityAdapter).notifyDataSetChanged();
	}

	/**
	 * True while the all-city view is showing. It keeps a repeated tap on the active tab from
	 * advancing the flipper again.
	 */
	boolean isShowAllCity = false;

	@Override
	public void onClick(View v) {
		// Each tab only flips the view and swaps the highlight when the other view is currently
		// showing.
		switch (v.getId()) {
		case R.id.download:
			if (isShowAllCity) {
				isShowAllCity = false;
				mViewFlipper.showNext();
				// 下载管理按钮突出显示
				mDownload.setBackgroundColor(HIGHLIGHT_COLOR);
				mAllcity.setBackground(null);
			}
			break;
		case R.id.allcity:
			if (!isShowAllCity) {
				isShowAllCity = true;
				mViewFlipper.showNext();
				// 全部城市按钮突出显示
				mDownload.setBackground(null);
				mAllcity.setBackgroundColor(HIGHLIGHT_COLOR);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Network availability is checked before any download action. Returning true marks the click
	 * as handled in both cases.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			WatchControlApplication.getInstance().showCommonToast(
					R.string.check_the_network_settings);
		} else {
			resloveCityPressed(groupPosition, childPosition);
		}
		return true;
	}

	/**
	 * Tapping a group both toggles its expansion and, for municipalities and special regions,
	 * starts, pauses or resumes their download.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		isOpen[groupPosition] = true;
		resloveBigCityPressed(groupPosition);
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		isOpen[groupPosition] = false;
		resloveBigCityPressed(groupPosition);
	}

	/**
	 * Acts only on groups whose code isProvinceBigCity accepts, using the group's status to pick
	 * an action. It returns true when a download was paused or successfully started.
	 */
	private boolean resloveBigCityPressed(int position) {
		boolean mbRetur = false;
		// Ordinary provinces, with status -3, fall through and only expand or collapse.
		if (isProvinceBigCity(ProvinceList.get(position).getCode())) {
			if (!NetworkUtil.isNetworkAvailable(this)) {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.check_the_network_settings);
				mbRetur = false;
			} else {
				switch (ProvinceList.get(position).getStatus()) {
				// An error or paused row is resumed. The call to restart carries no name, and the
				// row is shown as downloading (-2) right away.
				case -1:
				case 3:
					mOfflineManager.restart();
					ProvinceList.get(position).setStatus(-2);
					prepareDownloadCity(-2,
							ProvinceList.get(position).getName());
					break;
				// Downloading, unzipping or waiting rows are paused with a call that carries no
				// name and shown as paused (3). The return value is true.
				case -2:
				case 1:
				case 2:
					mOfflineManager.pause();
					ProvinceList.get(position).setStatus(3);
					prepareDownloadCity(3,
							ProvinceList.get(position).getName());
					mbRetur = true;
					break;
				// Not downloaded or paused: a new province download is requested. Only a true
				// result marks the row as downloading. Otherwise a failure toast is shown and the
				// status is left as it was.
				case 0:
				case 5:
					try {
						mbRetur = mOfflineManager
								.downloadByProvinceName(ProvinceList
										.get(position).getName());
					} catch (AMapException e) {
						e.printStackTrace();
					}
					if (mbRetur) {
						ProvinceList.get(position).setStatus(-2);
						prepareDownloadCity(-2,
								ProvinceList.get(position).getName());
					} else {
						WatchControlApplication.getInstance().showCommonToast(
								R.string.offlinemap_download_failed);
					}
					break;
				// An update is requested, but the row's status is not changed here. Later
				// onDownload callbacks carry the new state.
				case 6:
					try {
						mbRetur = mOfflineManager
								.updateOfflineMapProvinceByName((ProvinceList
										.get(position).getName()));
					} catch (AMapException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}

				// Both adapters are refreshed because the group row and the download list can both
				// have changed.
				mDownloadAdapter.notifyDataSetChanged();
				((BaseExpandableListAdapter) mAllCityAdapter)
						.notifyDataSetChanged();
			}
		}
		return mbRetur;
	}

	/**
	 * Same status-driven actions as resloveBigCityPressed, but for a single city child row, using
	 * the city-level download and update calls. Both lists are always refreshed, even when the
	 * status matched no case.
	 */
	private boolean resloveCityPressed(int groupposition, int cityposition) {
		boolean mbRetur = false;
		switch (mCityMap.get(groupposition).get(cityposition).getStatus()) {
		case -1:
		case 3:
			mOfflineManager.restart();
			mCityMap.get(groupposition).get(cityposition)
					.setStatus(-2);
			prepareDownloadCity(
					-2,
					mCityMap.get(groupposition).get(cityposition).getName());
			break;
		case -2:
		case 1:
		case 2:
			mOfflineManager.pause();
			mCityMap.get(groupposition).get(cityposition)
					.setStatus(3);
			prepareDownloadCity(
					3,
					mCityMap.get(groupposition).get(cityposition).getName());
			mbRetur = true;
			break;
		case 0:
		case 5:
			try {
				mbRetur = mOfflineManager.downloadByCityName(mCityMap
						.get(groupposition).get(cityposition).getName());
			} catch (AMapException e) {
				e.printStackTrace();
			}
			if (mbRetur) {
				mCityMap.get(groupposition).get(cityposition)
						.setStatus(-2);
				prepareDownloadCity(
						-2,
						mCityMap.get(groupposition).get(cityposition).getName());
			} else {
				WatchControlApplication.getInstance().showCommonToast(
						R.string.offlinemap_download_failed);
			}
			break;
		case 6:
			try {
				mbRetur = mOfflineManager.updateOfflineCityByName(mCityMap
						.get(groupposition).get(cityposition).getName());
			} catch (AMapException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		mDownloadAdapter.notifyDataSetChanged();
		((BaseExpandableListAdapter) mAllCityAdapter).notifyDataSetChanged();
		return mbRetur;
	}

	/**
	 * Feeds the download management list straight from mDownloadList. count, item and position are
	 * all read from that field, so the ArrayAdapter's own storage stays empty.
	 */
	class DownLoadAdapter extends ArrayAdapter<Item> {
		public DownLoadAdapter(Context context) {
			// Resource id 0 is never used, because getView inflates its own layout.
			super(context, 0);
		}

		@Override
		public int getCount() {
			return mDownloadList.size();
		}

		@Override
		public Item getItem(int position) {
			return mDownloadList.get(position);
		}

		@Override
		public int getPosition(Item item) {
			return mDownloadList.indexOf(item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused as they are. Only a missing one is inflated.
			if (convertView == null) {
				convertView = (LinearLayout) LinearLayout.inflate(
						getBaseContext(), R.layout.offlinemap_child, null);
			}

			// A new holder is built on every bind, so both views are looked up each time.
			ViewHolder holder = new ViewHolder(convertView);
			holder.cityName.setText(mDownloadList.get(position).getName()
					+ " " + getOfflineSize(mDownloadList.get(position).getSize())
					+ "MB");

			// Status 6 and -2 both show downloading with a percentage, 1 shows unzipping with a
			// percentage, and 3 and 5 both show paused. Statuses with no branch here leave the
			// label untouched.
			if (mDownloadList.get(position).getStatus() == 4) {
				holder.cityDown.setText(R.string.offlinemap_success);
			} else if (mDownloadList.get(position).getStatus() == 6) {
				holder.cityDown.setText(getString(R.string.offlinemap_downloading)
						+ mDownloadList.get(position).getCompletecode() + "%");
			} else if (mDownloadList.get(position).getStatus() == 1) {
				holder.cityDown.setText(getString(R.string.offlinemap_unzip)
						+ mDownloadList.get(position).getCompletecode() + "%");
			} else if (mDownloadList.get(position).getStatus() == 0) {
				holder.cityDown.setText(R.string.offlinemap_download);
			} else if (mDownloadList.get(position).getStatus() == -2) {
				holder.cityDown.setText(getString(R.string.offlinemap_downloading)
						+ mDownloadList.get(position).getCompletecode() + "%");
			} else if (mDownloadList.get(position).getStatus() == 3) {
				holder.cityDown.setText(R.string.offlinemap_pause);
			} else if (mDownloadList.get(position).getStatus() == 2) {
				holder.cityDown.setText(R.string.offlinemap_wait);
			} else if (mDownloadList.get(position).getStatus() == 5) {
				holder.cityDown.setText(R.string.offlinemap_pause);
			} else if (mDownloadList.get(position).getStatus() == -1) {
				holder.cityDown.setText(R.string.offlinemap_error);
			}

			return convertView;
		}

		class ViewHolder {
			TextView cityName, cityDown;

			public ViewHolder(View view) {
				cityName = (TextView) view.findViewById(R.id.city_name);
				cityDown = (TextView) view.findViewById(R.id.city_down);
			}
		}
	}

	/**
	 * Mutable row model shared by groups, children and download rows. The resolve methods and
	 * onDownload change these objects in place and then notify the adapters.
	 */
	class Item {
		/**
		 * Province code for group rows and adcode for download rows. isProvinceBigCity parses it
		 * as an integer, and child rows built in prepareAllCity leave it null.
		 */
		String code;
		String name;
		long size;
		/**
		 * Progress percentage, shown after the downloading and unzipping labels.
		 */
		int completecode;
		// -3 省份分组，-2 下载中，-1 出错，0 未下载，1 解压中，2 等待，3/5 暂停，4 完成，6 有更新
		int status;

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getCompletecode() {
			return completecode;
		}

		public void setCompletecode(int completecode) {
			this.completecode = completecode;
		}

		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}
	}

	/**
	 * Draws the all-city view. Groups come from ProvinceList, and each group's children come from
	 * mCityMap under the same group position.
	 */
	final ExpandableListAdapter mAllCityAdapter = new BaseExpandableListAdapter() {
		@Override
		public int getGroupCount() {
			return ProvinceList.size();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return ProvinceList.get(groupPosition).getName();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Depends on mCityMap holding a list for every group position, which prepareAllCity's
			// keys are meant to supply.
			return mCityMap.get(groupPosition).size();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mCityMap.get(groupPosition).get(childPosition).getName();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		// Ids are plain positions, as getGroupId and getChildId show.
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = (RelativeLayout) RelativeLayout.inflate(
						getBaseContext(), R.layout.offlinemap_group, null);
			}
			TextView group_name = (TextView) convertView
					.findViewById(R.id.group_name);
			TextView group_text = (TextView) convertView
					.findViewById(R.id.group_text);

			String size = getOfflineSize(ProvinceList.get(groupPosition).getSize()) + "MB";
			// Municipality and special-region groups show size and download state like a city row,
			// while other groups show only the name and an expand or collapse label.
			if (isProvinceBigCity(ProvinceList.get(groupPosition).getCode())) {
				group_name.setText(ProvinceList.get(groupPosition).getName()
						+ " " + size);
				if (ProvinceList.get(groupPosition).getStatus() == 4) {
					group_text.setText(R.string.offlinemap_success);
				} else if (ProvinceList.get(groupPosition).getStatus() == 1) {
					group_text.setText(getString(R.string.offlinemap_unzip)
							+ ProvinceList.get(groupPosition).getCompletecode() + "%");
				} else if (ProvinceList.get(groupPosition).getStatus() == 0) {
					// State 0 with progress above zero means a started download, so it is labelled
					// paused rather than download.
					if (ProvinceList.get(groupPosition).getCompletecode() == 0) {
						group_text.setText(R.string.offlinemap_download);
					} else {
						group_text.setText(getString(R.string.offlinemap_pause));
					}
				} else if (ProvinceList.get(groupPosition).getStatus() == -2) {
					group_text.setText(getString(R.string.offlinemap_downloading)
							+ ProvinceList.get(groupPosition).getCompletecode() + "%");
				} else if (ProvinceList.get(groupPosition).getStatus() == 3) {
					group_text.setText(R.string.offlinemap_pause);
				} else if (ProvinceList.get(groupPosition).getStatus() == 2) {
					group_text.setText(R.string.offlinemap_wait);
				} else if (ProvinceList.get(groupPosition).getStatus() == 5) {
					group_text.setText(R.string.offlinemap_pause);
				} else if (ProvinceList.get(groupPosition).getStatus() == -1) {
					group_text.setText(R.string.offlinemap_error);
				}
			} else {
				group_name.setText(ProvinceList.get(groupPosition).getName());
				// isOpen is kept up to date by onGroupExpand and onGroupCollapse.
				if (isOpen[groupPosition])// 如果打开，显示收起
				{
					group_text.setText(R.string.offlinemap_collapse);
				} else {// 如果闭合，显示展开
					group_text.setText(R.string.offlinemap_expand);
				}
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// 如果指定位置的子View已经存在了，就不再重新加载了，这样可以提高效率
			if (null == convertView) {
				convertView = (LinearLayout) LinearLayout.inflate(
						getBaseContext(), R.layout.offlinemap_child, null);
			}

			ViewHolder holder = new ViewHolder(convertView);
			holder.cityName.setText(mCityMap.get(groupPosition)
					.get(childPosition).getName()
					+ " "
					+ getOfflineSize(mCityMap.get(groupPosition).get(childPosition)
							.getSize()) + "MB");

			// Same status labels as the group rows, including paused for state 0 with non-zero
			// progress. Unlike DownLoadAdapter, status 6 has no branch here.
			if (mCityMap.get(groupPosition).get(childPosition).getStatus() == 4) {
				holder.cityDown.setText(R.string.offlinemap_success);
			} else if (mCityMap.get(groupPosition).get(childPosition)
					.getStatus() == 1) {
				holder.cityDown.setText(getString(R.string.offlinemap_unzip)
						+ mCityMap.get(groupPosition).get(childPosition)
								.getCompletecode() + "%");
			} else if (mCityMap.get(groupPosition).get(childPosition)
					.getStatus() == 0) {
				if (mCityMap.get(groupPosition).get(childPosition)
						.getCompletecode() == 0) {
					holder.cityDown.setText(R.string.offlinemap_download);
				} else {
					holder.cityDown
							.setText(getString(R.string.offlinemap_pause));
				}
			} else if (mCityMap.get(groupPosition).get(childPosition)
					.getStatus() == -2) {
				holder.cityDown
						.setText(getString(R.string.offlinemap_downloading)
								+ mCityMap.get(groupPosition).get(childPosition)
										.getCompletecode() + "%");
			} else if (mCityMap.get(groupPosition).get(childPosition)
					.getStatus() == 3) {
				holder.cityDown.setText(R.string.offlinemap_pause);
			} else if (mCityMap.get(groupPosition).get(childPosition)
					.getStatus() == 2) {
				holder.cityDown.setText(R.string.offlinemap_wait);
			} else if (mCityMap.get(groupPosition).get(childPosition)
					.getStatus() == 5) {
				holder.cityDown.setText(R.string.offlinemap_pause);
			} else if (mCityMap.get(groupPosition).get(childPosition)
					.getStatus() == -1) {
				holder.cityDown.setText(R.string.offlinemap_error);
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class ViewHolder {
			TextView cityName, cityDown;

			public ViewHolder(View view) {
				cityName = (TextView) view.findViewById(R.id.city_name);
				cityDown = (TextView) view.findViewById(R.id.city_down);
			}
		}

	};

	/**
	 * 判断是否是直辖市或特别行政区
	 */
	private boolean isProvinceBigCity(String strCode) {
		boolean mbReturn = false;
		// Integer.parseInt throws NumberFormatException on a null or non-numeric code. Only the
		// six codes below count as municipalities or special regions.
		switch (Integer.parseInt(strCode)) {
		case 110000:// 首都 北京
		case 310000:// 上海
		case 120000:// 天津
		case 500000:// 重庆
		case 810000:// 香港
		case 820000:// 澳门
			mbReturn = true;
			break;
		default:
			break;
		}
		return mbReturn;
	}
	
	/** 
	* B转换成M 
	*/ 
	private float getOfflineSize(double size) {
		// Bytes to megabytes, rounded to two decimals. 1,000,000 bytes gives 0.9537, then 95 after
		// scaling and rounding, so 0.95 is displayed.
		return Math.round((size / (1024 * 1024)) * 100) / 100.0F;
	} 

	/**
	 * The same network check as for child clicks guards every action on the download list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			WatchControlApplication.getInstance().showCommonToast(
					R.string.check_the_network_settings);
		} else {
			resloveDownloadedPressed(position);
		}
	}

	/**
	 * Status-driven actions for a tapped row in the download list. For pause and resume, the new
	 * status is mirrored by name into the matching group or child row so both views agree.
	 */
	private boolean resloveDownloadedPressed(int cityposition) {
		boolean mbRetur = false;
		switch (mDownloadList.get(cityposition).getStatus()) {
		case -1:
		case 3:
			mOfflineManager.restart();
			mDownloadList.get(cityposition).setStatus(-2);
			// The row is found by case-insensitive name, first among group rows and then among
			// each group's children.
			for (int k = 0; k < ProvinceList.size(); k++) {
				if ((ProvinceList.get(k).getName())
						.equalsIgnoreCase(mDownloadList.get(cityposition)
								.getName())) {
					ProvinceList.get(k).setStatus(-2);
					break;
				} else {
					for (int j = 0; j < mCityMap.get(k).size(); j++) {
						if ((mCityMap.get(k).get(j).getName())
								.equalsIgnoreCase(mDownloadList
										.get(cityposition).getName())) {
							mCityMap.get(k).get(j)
									.setStatus(-2);
							break;
						}
					}
				}
			}
			mDownloadAdapter.notifyDataSetChanged();
			((BaseExpandableListAdapter) mAllCityAdapter).notifyDataSetChanged();
			break;
		case -2:
		case 1:
		case 2:
			mOfflineManager.pause();
			mDownloadList.get(cityposition).setStatus(3);
			for (int k = 0; k < ProvinceList.size(); k++) {
				if ((ProvinceList.get(k).getName())
						.equalsIgnoreCase(mDownloadList.get(cityposition)
								.getName())) {
					ProvinceList.get(k).setStatus(3);
					break;
				} else {
					for (int j=0;j < mCityMap.get(k).size();j++) {
						if((mCityMap.get(k).get(j).getName()).equalsIgnoreCase(
								mDownloadList.get(cityposition).getName())) {
							mCityMap.get(k).get(j).setStatus(3);
							break;
						}
					}
				}
			}
			mDownloadAdapter.notifyDataSetChanged();
			((BaseExpandableListAdapter) mAllCityAdapter).notifyDataSetChanged();
			mbRetur = true;
			break;
		// Unlike the all-city handlers, a download or update started here changes no row status
		// and triggers no refresh. Rows change only when onDownload reports back.
		case 0:
		case 5:
			try {
				mbRetur = mOfflineManager.downloadByCityName(mDownloadList
						.get(cityposition).getName());
			} catch (AMapException e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				mbRetur = mOfflineManager.updateOfflineCityByName(mDownloadList
						.get(cityposition).getName());
			} catch (AMapException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

		return mbRetur;
	}
	
	/**
	 * Created on the thread that builds the activity, so a message with what equal to 1 redraws
	 * both adapters on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mDownloadAdapter.notifyDataSetChanged();
				((BaseExpandableListAdapter) mAllCityAdapter).notifyDataSetChanged();
				break;
				
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
