/*
 * Provides a reusable modal dialog from the remind_common_dialog layout, with a title, a message
 * and confirm, cancel and retry text buttons. All views are looked up once in the constructor.
 * Only cancel has a default action, which dismisses the dialog; confirm and retry do nothing until
 * a listener is supplied, and a supplied listener must call dismiss itself if the dialog should
 * close. The back button and outside taps are both disabled, so the buttons are the only way out.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;

public class RemindCommonDialog extends Dialog {

    private TextView mConfirmButton;
    private TextView mCancelButton;
    private TextView mRetryButton;
    private TextView mTitle, mContentTV;

    private ImageView mFengGeXian;

    public RemindCommonDialog(Context context) {
        super(context, R.style.CommonDialog);
        setContentView(R.layout.remind_common_dialog);
        mTitle = (TextView) this.findViewById(R.id.dialog_title);
        mCancelButton = (TextView) this.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RemindCommonDialog.this.dismiss();
            }
        });
        mFengGeXian = (ImageView) this.findViewById(R.id.fengexian);

        mRetryButton = (TextView) this.findViewById(R.id.retry_button);

        mConfirmButton = (TextView) this.findViewById(R.id.confirm_button);

        mContentTV = (TextView) this.findViewById(R.id.dialog_content);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Both setTitle overrides put the text into the layout's own title view instead of the window
     * title that Dialog would normally use.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    /**
     * A null message is ignored and the previous text stays; the int overload instead treats its
     * argument as a string resource id.
     */
    public void setContextText(String msg) {
        if (msg != null)
            mContentTV.setText(msg);
    }

    public void setContextText(int msg) {
        mContentTV.setText(msg);
    }

    public void setPositiveButtonText(int resid) {
        mConfirmButton.setText(resid);
    }

    public void setRetryButtonText(int resid) {
        mRetryButton.setText(resid);
    }

    public void setNegativeButtonText(int resid) {
        mCancelButton.setText(resid);
    }

    /**
     * A null listener is ignored instead of clearing the current one.
     */
    public void setOnPositiveButtonClick(
            android.view.View.OnClickListener positiveButtonClickListener) {
        if (positiveButtonClickListener != null)
            mConfirmButton.setOnClickListener(positiveButtonClickListener);
    }

    /**
     * A non-null listener replaces the default dismiss on cancel, so that listener has to dismiss
     * the dialog itself; null keeps the default.
     */
    public void setOnNegativeButtonClick(
            android.view.View.OnClickListener negativeButtonClickListener) {
        if (negativeButtonClickListener != null)
            mCancelButton.setOnClickListener(negativeButtonClickListener);
    }

    public void setOnRetryButtonClick(
            android.view.View.OnClickListener retryButtonClickListener) {
        if (retryButtonClickListener != null)
            mRetryButton.setOnClickListener(retryButtonClickListener);
    }
}
