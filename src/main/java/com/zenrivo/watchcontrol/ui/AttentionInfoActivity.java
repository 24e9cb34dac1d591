/*
 * Lists the stored attention records for the user. Each resume with a current watch account starts
 * a database load stamped with the time it began. A load's result is applied only if its stamp
 * still equals mAyscTaskTime, so a slower, older load cannot overwrite a newer one. Results are
 * copied into mInfoList, the list the adapter holds.
 */
package com.zenrivo.watchcontrol.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.item.AttentionInfoItem;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.ui.view.AttentionInfoAdapter;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class AttentionInfoActivity extends CommonActivity {
    private Context mContext;
    private AttentionInfoAdapter myAdapter;
    private List<AttentionInfoItem> mInfoList;
    /**
     * Start time of the newest load; stays 0 until the first resume that has a watch account.
     */
    private long mAyscTaskTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attentioninfo_main);
        ListView mListView = (ListView) findViewById(R.id.attentioninfo_list);
        mInfoList = new ArrayList<AttentionInfoItem>();
        // The adapter keeps this list reference, so results are written into it in place rather
        // than assigned as a new list.
        myAdapter = new AttentionInfoAdapter(this, mInfoList);
        mContext = this;
        mListView.setEmptyView(findViewById(R.id.emptytext));
        mListView.setAdapter(myAdapter);
    }

    @Override
    protected void onResume() {
        // Without a current watch account no load starts and the list keeps what it showed before.
        if (!CommonUtil.isCurrentWatchAccountEmpty()) {
            mAyscTaskTime = System.currentTimeMillis();
            new loadAttentionInfos(mAyscTaskTime).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        super.onResume();
    }

    /**
     * Load task that remembers its start stamp for comparison with mAyscTaskTime.
     */
    class loadAttentionInfos extends AsyncTask<Void, Void, List<AttentionInfoItem>> {
        private long creattime = 0;

        public loadAttentionInfos(long time) {
            creattime = time;
        }

        @Override
        protected List<AttentionInfoItem> doInBackground(Void... params) {
            List<AttentionInfoItem> lists = DataBaseManager.getInstance().getAllAttentionInfo(
                    mContext);
            // A newer load has started; drop this result
            if (creattime != mAyscTaskTime) {
                lists = null;
            }
            return lists;
        }


        @Override
        protected void onPostExecute(List<AttentionInfoItem> lists) {
            // Checked again on the UI thread because a newer load may start after doInBackground
            // returns: a load stamped 1000 that completes after one stamped 1500 has begun is
            // dropped.
            if (mAyscTaskTime == creattime) {
                mInfoList.clear();
                if (lists != null) {
                    for (int i = 0; i < lists.size(); i++) {
                        // Each record is copied field by field into a new item rather than adding
                        // the returned objects.
                        AttentionInfoItem item = new AttentionInfoItem();
                        item.setWatchid(lists.get(i).getWatchid());
                        item.setAttentiontime(lists.get(i).getAttentiontime());
                        item.setAttentiontype(lists.get(i).getAttentiontype());
                        item.setAttentioncontent(lists.get(i).getAttentioncontent());
                        item.setAttentioncontentTwo(lists.get(i).getAttentioncontentTwo());
                        mInfoList.add(item);
                    }
                }
                myAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(lists);
        }

    }

}
