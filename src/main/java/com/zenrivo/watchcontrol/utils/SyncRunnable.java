/*
 * Runs a chain of sync calls on a background thread: CommonUtil.syscAllObserveWatches,
 * sendAccountStatusChange with 1, getWatchOnLineState for the current watch jid, then
 * syscCurrentWatchInfo. It then collects the IMEI of every watch held by WatchManager. When
 * ConntectService and its DataManager both exist, it fetches attention info for those IMEIs and
 * stores it through DataBaseManager.
 */
package com.zenrivo.watchcontrol.utils;

import android.content.Context;

import com.zenrivo.watchcontrol.item.WatchInfoItem;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.provider.DataBaseManager;
import com.zenrivo.watchcontrol.service.ConntectService;

class SyncRunnable implements Runnable {
    final SyncActionCallback callback;
    private final Context context;

    SyncRunnable(SyncActionCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void run() {
        CommonUtil.syscAllObserveWatches(context);
        CommonUtil.sendAccountStatusChange(context, 1);
        CommonUtil.getWatchOnLineState(context,
                CommonUtil.getCurrentWatchJid());

        CommonUtil.syscCurrentWatchInfo(context);
        // The size is read once, and the loop reads each watch by index from a fresh getAllWatches
        // call. With zero watches the attention lookup is skipped.
        int total = WatchManager.getInstance().getAllWatches().size();
        if (total != 0) {
            String[] ids = new String[total];
            for (int i = 0; i < total; i++) {
                ids[i] = ((WatchInfoItem) WatchManager.getInstance().getAllWatches().get(i))
                        .getWatchImei();
            }
            // If the service or its DataManager is not available, the attention info is not
            // refreshed and no error is reported.
            if (ConntectService.getInstance() != null
                    && ConntectService.getInstance().getDataManager() != null) {
                DataBaseManager
                        .getInstance()
                        .setAttentionInfoList(
                                context,
                                ConntectService.getInstance().getDataManager()
                                        .getAttentionInfo(ids));
            }
        } else {
            return;
        }
    }
}
