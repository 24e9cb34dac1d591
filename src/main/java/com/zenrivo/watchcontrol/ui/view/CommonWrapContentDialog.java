/*
 * Offers the same title, content and two-button setters as CommonDialog, but uses the
 * show_recharge_watch_order_detail layout with a content view that scrolls vertically, so long
 * text stays inside the dialog. Cancel dismisses by default, confirm has no listener until one is
 * set, and neither the back key nor an outside touch closes the dialog.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;

public class CommonWrapContentDialog extends Dialog {

    private TextView mTitle;

    private TextView mCancelButton;

    private ImageView mFengGeXian;

    private TextView mConfirmButton;

    private TextView mContentTV;

    public CommonWrapContentDialog(Context context) {
        super(context, R.style.CommonDialog);

        setContentView(R.layout.show_recharge_watch_order_detail);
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
        // Scrolling is set up only if the layout provides dialog_content; the later setContextText
        // calls assume it does.
        if (null != mContentTV) {
            // ScrollingMovementMethod lets the TextView scroll its text by touch, and the enabled
            // scrollbar shows that more text lies beyond the view.
            mContentTV.setMovementMethod(ScrollingMovementMethod.getInstance());
            mContentTV.setVerticalScrollBarEnabled(true);
        }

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
     * Replaces the default dismiss, so the new listener decides whether the dialog closes. A null
     * listener keeps the dismiss behaviour.
     */
    public void setOnNegativeButtonClick(View.OnClickListener listener) {
        if (listener != null) {
            mCancelButton.setOnClickListener(listener);
        }
    }
    
    /**
     * Hides or shows the cancel button and mFengGeXian together.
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
