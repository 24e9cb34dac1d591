/*
 * Keeps the process-wide list of observed watches and marks which one is current, through a lazily
 * created singleton. Watches are matched by IMEI, ignoring case, so adding a known IMEI replaces
 * that entry in place. getAllWatches returns the live list itself.
 */
package com.zenrivo.watchcontrol.manager;

import com.zenrivo.watchcontrol.item.WatchInfoItem;

import java.util.ArrayList;
import java.util.List;

public class WatchManager {

    private List<WatchInfoItem> mObserveWatches = new ArrayList<>();
    private WatchInfoItem mCurrentWatch;

    private static WatchManager sWatchManager = null;

    /**
     * Synchronized, so concurrent first calls create only one instance; the other methods are not
     * synchronized.
     */
    public static synchronized WatchManager getInstance() {
        if (WatchManager.sWatchManager == null) {
            WatchManager.sWatchManager = new WatchManager();
            return WatchManager.sWatchManager;
        } else {
            return WatchManager.sWatchManager;
        }
    }

    public void addWatchAccount(WatchInfoItem item) {
        if (mObserveWatches != null) {
            for (int i = 0; i < mObserveWatches.size(); i++) {
                if (mObserveWatches.get(i).getWatchImei()
                        .equalsIgnoreCase(item.getWatchImei())) {
                    mObserveWatches.remove(i);
                    mObserveWatches.add(i, item);
                    return;
                }
            }

            mObserveWatches.add(item);
        }
    }

    public WatchInfoItem getCurrentWatch() {
        return mCurrentWatch;
    }

    public void setCurrentWatch(WatchInfoItem item) {
        mCurrentWatch = item;
    }

    public List<WatchInfoItem> getAllWatches() {
        return mObserveWatches;
    }

    public void removeWatches() {
        mCurrentWatch = null;
        mObserveWatches.clear();
    }

    public void removeObserveWatches() {
        mObserveWatches.clear();
    }

    /**
     * A matched current watch is removed and cleared; then any non-empty list makes its first
     * entry current, so with an empty list an unmatched current watch stays set.
     */
    public void removeCurrentWatch() {
        if (mCurrentWatch != null && mObserveWatches != null) {

            for (int i = 0; i < mObserveWatches.size(); i++) {
                if (mObserveWatches.get(i).getWatchImei()
                        .equalsIgnoreCase(mCurrentWatch.getWatchImei())) {
                    mObserveWatches.remove(i);
                    mCurrentWatch = null;
                    break;
                }
            }
        }

        if (mObserveWatches != null && mObserveWatches.size() != 0) {
            mCurrentWatch = mObserveWatches.get(0);
        }
    }
}
