/*
 * Dialog with a title and two tappable rows from the family_dialog layout. The first text and
 * listener belong to the del row, the second to the mod row. Listeners are set on the row layouts,
 * so a tap anywhere on a row counts. Nothing here dismisses the dialog after a row tap, so the
 * listeners have to close it.
 */
package com.zenrivo.watchcontrol.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;

public class CommonTwoListDialog extends Dialog {

    private TextView mTitle;

    private TextView mFirstText;

    private TextView mSecondText;

    private LinearLayout mDelLinear, mModLinear;

    public CommonTwoListDialog(Context context) {
        super(context, R.style.CommonDialog);
        setContentView(R.layout.family_dialog);

        mTitle = (TextView) findViewById(R.id.dialog_title);
        mDelLinear = (LinearLayout) findViewById(R.id.family_linear_del);
        mModLinear = (LinearLayout) findViewById(R.id.family_linear_mod);
        mFirstText = (TextView) findViewById(R.id.family_dialog_del);
        mSecondText = (TextView) findViewById(R.id.family_dialog_mod);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public void setSecondText(CharSequence modText) {
        mSecondText.setText(modText);
    }

    public void setSecondText(int modTextId) {
        mSecondText.setText(modTextId);
    }

    public void setFirstText(CharSequence DelText) {
        mFirstText.setText(DelText);
    }

    public void setFirstText(int DelTextId) {
        mFirstText.setText(DelTextId);
    }

    /**
     * A null listener is ignored and any earlier listener stays.
     */
    public void setOnFirstTextClick(View.OnClickListener listener) {
        if (listener != null) {
            mDelLinear.setOnClickListener(listener);
        }
    }

    public void setOnSecondTextClick(View.OnClickListener listener) {
        if (listener != null) {
            mModLinear.setOnClickListener(listener);
        }
    }
}
