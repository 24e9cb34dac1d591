/*
 * Reusable dialog with a title, content text and confirm/cancel buttons, built on the
 * common_dialog layout. The constructor binds every view and turns off cancelling by the back key
 * or an outside touch, so only a button closes it. By default cancel dismisses and confirm does
 * nothing until setOnPositiveButtonClick gives it a listener. Setters change the texts, the
 * listeners, the button count and the content height.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;

public class CommonDialog extends Dialog {

    private TextView mTitle;

    private TextView mCancelButton;

    private ImageView mFengGeXian;

    private TextView mConfirmButton;

    private TextView mContentTV;

    private LinearLayout mLinearLayout;

    public CommonDialog(Context context) {
        super(context, R.style.CommonDialog);

        setContentView(R.layout.common_dialog);
        mTitle = (TextView) findViewById(R.id.dialog_title);
        mCancelButton = (TextView) findViewById(R.id.cancel_button);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        mFengGeXian = (ImageView) findViewById(R.id.fengexian);
        mConfirmButton = (TextView) findViewById(R.id.confirm_button);
        mContentTV = (TextView) findViewById(R.id.dialog_content);
        mLinearLayout = (LinearLayout) findViewById(R.id.dialog_layout);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    /**
     * A null string is ignored and the previous text stays.
     */
    public void setContextText(String text) {
        if (text != null) {
            mContentTV.setText(text);
        }
    }

    /**
     * Switches both the container and the content view to WRAP_CONTENT height, so the full text
     * shows instead of the layout's fixed height. Nothing changes if either view was not found.
     */
    public void setContextShowAll() {
        if (mLinearLayout != null && mContentTV != null) {
            ViewGroup.LayoutParams layout = mLinearLayout.getLayoutParams();
            layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mLinearLayout.setLayoutParams(layout);
            ViewGroup.LayoutParams lp = mContentTV.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mContentTV.setLayoutParams(lp);
        }
    }

    public void setContextText(int res) {
        mContentTV.setText(res);
    }

    public void setPositiveButtonText(int res) {
        mConfirmButton.setText(res);
    }

    public void setNegativeButtonText(int res) {
        mCancelButton.setText(res);
    }

    public void setOnPositiveButtonClick(View.OnClickListener listener) {
        if (listener != null) {
            mConfirmButton.setOnClickListener(listener);
        }
    }

    /**
     * Replaces the default dismiss listener, so the given listener must dismiss the dialog itself
     * if it should close. A null listener is ignored and dismiss stays.
     */
    public void setOnNegativeButtonClick(View.OnClickListener listener) {
        if (listener != null) {
            mCancelButton.setOnClickListener(listener);
        }
    }
    
    /**
     * One-button mode hides the cancel button together with the mFengGeXian image; false makes
     * both visible again.
     */
    public void setDialogOneButton(boolean isOneButton) {
        if (isOneButton) {
            mCancelButton.setVisibility(View.GONE);
            mFengGeXian.setVisibility(View.GONE);
        } else {
            mCancelButton.setVisibility(View.VISIBLE);
            mFengGeXian.setVisibility(View.VISIBLE);
        }
    }
}
