/*
 * Lists the fence areas stored for the current watch account and keeps the list in step with the
 * fence manager taken from ConntectService. The manager's listener is set in onResume and cleared
 * in onDestroy. Its callbacks only post messages, and the Handler either reads the whole list
 * again from DataBaseManager or swaps one modified row in place. A tap opens ShowSafeAreaDetails,
 * a long press offers delete or modify, and the menu opens ElectronicFenceMapLocation to add an
 * area. Deletes are sent from a worker thread, and the row leaves the list only after the manager
 * reports them.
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
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.item.ElectronicFenceItem;
import com.zenrivo.watchcontrol.manager.DataManager;
import com.zenrivo.watchcontrol.manager.ElectronicFenceManager;
import com.zenrivo.watchcontrol.muccontact.SafeArea;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.service.ConntectService;
import com.zenrivo.watchcontrol.service.DataControlListener;
import com.zenrivo.watchcontrol.ui.view.CommonDialog;
import com.zenrivo.watchcontrol.ui.view.CommonTwoListDialog;
import com.zenrivo.watchcontrol.ui.view.ElectronicFenceAdapter;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.GeoFenceUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.List;

/**
 * The current watch's safe areas as stored in the database. A tap shows one on the map, a long
 * press offers delete and modify, and the menu adds one. The list is read again whenever the
 * fence manager reports a change the server or watch sent.
 */
public class ElectronicFenceActivity extends CommonActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static final int MSG_REFRESH_LIST = 0;
    private static final int MSG_MODIFY_ITEM = 1;
    /**
     * Adding is refused once the list holds this many; with 5 rows the add item only shows a
     * toast.
     */
    private static final int MAX_SAFE_AREA = 5;

    private ListView mListView;
    private TextView mEmptyText;
    private ElectronicFenceAdapter mAdapter;
    /**
     * Replaced, not edited, on every refresh; the adapter gets the new list through
     * setElectronicFence, and the click handlers index this list by position.
     */
    private List<ElectronicFenceItem> mList;
    /**
     * Null when ConntectService has no running instance; the screen then shows the stored list but
     * gets no live updates.
     */
    private ElectronicFenceManager mEFManager;
    private Context mContext;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_LIST:
                    refreshList();
                    break;
                case MSG_MODIFY_ITEM:
                    // The manager reports a change before its database write has run, so the
                    // changed area replaces the row with the old name here instead of a re-read.
                    ElectronicFenceItem fence = (ElectronicFenceItem) msg.obj;
                    String oldName = msg.getData().getString(GeoFenceUtil.ELECTRONICFENCE_OLDNAME_KEY);
                    // A row is found by its old name; when none matches, the message changes
                    // nothing and the list waits for the next full refresh.
                    for (int i = 0; i < mList.size(); i++) {
                        if (mList.get(i).getEFName().equals(oldName)) {
                            // The setter is converted to a nickname for display before the fence
                            // replaces the row.
                            fence.setEFSetter(CommonUtil.getSetterNickName(mContext, fence.getEFSetter()));
                            mList.set(i, fence);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electronic_railings_list);
        mContext = this;
        mListView = (ListView) findViewById(R.id.ef_list);
        mEmptyText = (TextView) findViewById(R.id.emptytext);
        mList = DataBaseManager.getInstance().getElectronicFenceData(mContext,
                CommonUtil.getCurrentWatchAccount());
        mAdapter = new ElectronicFenceAdapter(mContext, mList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        if (ConntectService.getInstance() != null) {
            mEFManager = (ElectronicFenceManager) ConntectService.getInstance().getSerivce("2",
                    "electronicservice");
        }
        showList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mEFManager != null) {
            // Registered on each resume, so updates that arrive while the screen is in front reach
            // this list; onDestroy clears it.
            mEFManager.setReceiveElectronicListener(new MyListener());
        }
        // Reads the database again so changes stored while another screen was in front appear on
        // return.
        refreshList();
    }

    @Override
    protected void onDestroy() {
        if (mEFManager != null) {
            mEFManager.setReceiveElectronicListener(null);
        }
        super.onDestroy();
    }

    private void refreshList() {
        mList = DataBaseManager.getInstance().getElectronicFenceData(mContext,
                CommonUtil.getCurrentWatchAccount());
        mAdapter.setElectronicFence(mList);
        mAdapter.notifyDataSetChanged();
        // showList chooses between the empty text and the list from the new size.
        showList();
    }

    private void showList() {
        if (mList.size() == 0) {
            mEmptyText.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mEmptyText.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.electronic_fence_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                if (mList.size() >= MAX_SAFE_AREA) {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.safe_area_reached_maximum);
                } else {
                    startActivity(new Intent(this, ElectronicFenceMapLocation.class));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index mList, which refreshList keeps as the adapter's own list.
        ElectronicFenceItem item = mList.get(position);
        Intent intent = new Intent(this, ShowSafeAreaDetails.class);
        putFenceExtras(intent, item);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final ElectronicFenceItem item = mList.get(position);
        final CommonTwoListDialog dialog = new CommonTwoListDialog(mContext);
        dialog.setTitle(item.getEFName());
        dialog.setFirstText(R.string.electronic_fence_delete_title);
        dialog.setSecondText(R.string.electronic_fence_modify_title);
        dialog.setOnFirstTextClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDeleteDialog(item);
            }
        });
        dialog.setOnSecondTextClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, ElectronicFenceMapLocation.class);
                putFenceExtras(intent, item);
                // The modify mark travels with the extras through the map screen, which copies
                // them all on to SetEFInfoActivity.
                intent.putExtra("modify", true);
                startActivity(intent);
            }
        });
        // The dialog is skipped if the activity is already finishing.
        if (!isFinishing()) {
            dialog.show();
        }
        // Returning true consumes the long press so no ordinary click follows.
        return true;
    }

    /**
     * The extras ShowSafeAreaDetails and ElectronicFenceMapLocation read for an existing area.
     */
    private void putFenceExtras(Intent intent, ElectronicFenceItem item) {
        // The data extra holds the area's centre and radius in one string, which the map screen
        // parses back through GeoFenceData.
        intent.putExtra(GeoFenceUtil.ELECTRONICFENCE_DATA_KEY, item.getEFData());
        intent.putExtra(GeoFenceUtil.ELECTRONICFENCE_ADDRESS_KEY, item.getEFAddress());
        intent.putExtra(GeoFenceUtil.ELECTRONICFENCE_NAME_KEY, item.getEFName());
        intent.putExtra(GeoFenceUtil.ELECTRONICFENCE_ENTERTIME_KEY, item.getEfEnterTime());
        intent.putExtra(GeoFenceUtil.ELECTRONICFENCE_EXITTIME_KEY, item.getEFExitTime());
        intent.putExtra(GeoFenceUtil.ELECTRONICFENCE_EFFECTIVEDATE_KEY, item.getEFEffectiveData());
    }

    private void showDeleteDialog(final ElectronicFenceItem item) {
        final CommonDialog dialog = new CommonDialog(mContext);
        dialog.setTitle(R.string.electronic_fence_delete_title);
        dialog.setContextText(R.string.electronic_fence_delete);
        dialog.setOnPositiveButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Checked before anything is sent, since a delete needs the server; the dialog is
                // already gone either way.
                if (!NetworkUtil.isNetworkAvailable(mContext)
                        || !DataManager.getInstance(getApplicationContext()).isLogedIn()) {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.check_the_network_settings);
                    return;
                }
                // Only the type and the name are sent for a delete; the row goes when the
                // server confirms it with a delete response.
                final SafeArea.Item delItem = new SafeArea.Item();
                delItem.setType("del");
                delItem.setEFName(item.getEFName());
                // setSafeArea runs off the main thread; a false result shows a failure toast, and
                // after a true one the list waits for onDelElectronicSuccess to refresh it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!DataManager.getInstance(getApplicationContext()).setSafeArea(
                                CommonUtil.getCurrentWatchAccount(), delItem)) {
                            WatchControlApplication.getInstance().showCommonToast(
                                    R.string.delete_efence_failed);
                        }
                    }
                }).start();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    class MyListener implements DataControlListener.ElectronicControlListener {

        @Override
        public void onSyncElectronic(List<ElectronicFenceItem> list) {
            // Sync, add and delete all lead to a full read from the database; only a modify
            // carries the new row itself.
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        }

        @Override
        public void onModifyElectronicSuccess(boolean flag, ElectronicFenceItem fence,
                String fenceid) {
            // The fence goes in msg.obj and the old name in the message's data Bundle, under the
            // key the handler reads back.
            Message msg = mHandler.obtainMessage(MSG_MODIFY_ITEM, fence);
            msg.getData().putString(GeoFenceUtil.ELECTRONICFENCE_OLDNAME_KEY, fenceid);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onDelElectronicSuccess(boolean flag, String fenceid) {
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        }

        @Override
        public void onAddElectronicSuccess(boolean flag, ElectronicFenceItem fence) {
            mHandler.sendEmptyMessage(MSG_REFRESH_LIST);
        }
    }
}
