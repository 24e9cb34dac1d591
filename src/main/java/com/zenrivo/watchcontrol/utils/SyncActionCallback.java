/*
 * After a successful DataManager action, starts a new background thread running SyncRunnable with
 * the stored context; a failure starts nothing.
 */
package com.zenrivo.watchcontrol.utils;

import android.content.Context;

import com.zenrivo.watchcontrol.manager.DataManager;

class SyncActionCallback implements DataManager.ActionCallBack {
    private final Context context;

    SyncActionCallback(Context context) {
        this.context = context;
    }

    @Override
    public void actionSuccess(Object result) {
        new Thread(new SyncRunnable(this, context)).start();
    }

    @Override
    public void actionFail(String errorReson) {
    }

}
