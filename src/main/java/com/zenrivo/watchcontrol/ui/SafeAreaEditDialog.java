/*
 * Shows a dialog for naming a safe area: the user types a name or taps one of six preset labels,
 * whose text is copied into the edit field with the cursor at the end. The caller sets the title
 * through the overridden setTitle methods, attaches its own confirm handler with
 * setOnPositiveButtonClick and reads the result with getContentText, while cancel only dismisses.
 */
package com.zenrivo.watchcontrol.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;

public class SafeAreaEditDialog extends Dialog implements View.OnClickListener {

    private TextView mTitle;
    private TextView mSafeAreaHome;
    private TextView mSafeAreaGrandmaHome;
    private TextView mSafeAreaGrandfatherHome;
    private TextView mSafeAreaSchool;
    private TextView mSafeAreaCrameSchool;
    private TextView mSafeAreaTeacherHome;
    private EditText mEditText;
    private TextView mCancelButton;
    private TextView mConfirmButton;

    public SafeAreaEditDialog(Context context, int layoutResID) {
        // The layout passed in must contain every id looked up below, since each found view is
        // used without a null check.
        super(context, R.style.CommonDialog);
        setContentView(layoutResID);
        mTitle = (TextView) findViewById(R.id.dialog_title);
        mSafeAreaHome = (TextView) findViewById(R.id.safe_area_name_home);
        mSafeAreaHome.setOnClickListener(this);

        mSafeAreaGrandmaHome = (TextView) findViewById(R.id.safe_area_name_grandmahome);
        mSafeAreaGrandmaHome.setOnClickListener(this);
        mSafeAreaGrandfatherHome = (TextView) findViewById(R.id.safe_area_name_grandfathehome);
        mSafeAreaGrandfatherHome.setOnClickListener(this);
        mSafeAreaSchool = (TextView) findViewById(R.id.safe_area_name_school);
        mSafeAreaSchool.setOnClickListener(this);
        mSafeAreaCrameSchool = (TextView) findViewById(R.id.safe_area_name_crammingschool);
        mSafeAreaCrameSchool.setOnClickListener(this);
        mSafeAreaTeacherHome = (TextView) findViewById(R.id.safe_area_name_teacherhome);
        mSafeAreaTeacherHome.setOnClickListener(this);

        mCancelButton = (TextView) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SafeAreaEditDialog.this.dismiss();
            }
        });

        // The confirm button gets no listener here; until setOnPositiveButtonClick is called,
        // tapping it does nothing and does not dismiss the dialog.
        mConfirmButton = (TextView) findViewById(R.id.confirm_button);
        mEditText = (EditText) findViewById(R.id.safearea_name_edit);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overrides Dialog.setTitle to write into the layout's own title view instead of the
        // window title.
        mTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public String getContentText() {
        // Returns null, not an empty string, when the field is empty, so callers must test for
        // null.
        String result = null;
        if (mEditText.getText() != null && mEditText.getText().length() > 0)
            result = mEditText.getText().toString();
        return result;
    }

    public void setContextText(String text) {
        // A null name is ignored and leaves the field unchanged; otherwise the cursor moves to the
        // end so further typing appends, e.g. "School" puts it at position 6.
        if (text != null) {
            mEditText.setText(text);
            Editable etext = mEditText.getText();
            Selection.setSelection(etext, etext.length());
        }
    }

    public void setOnPositiveButtonClick(android.view.View.OnClickListener listener) {
        // A null listener is ignored, so an earlier listener stays attached.
        if (listener != null) {
            mConfirmButton.setOnClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        // Each preset copies its own displayed text, so the offered names come from the layout's
        // strings.
        switch (v.getId()) {
            case R.id.safe_area_name_home:
                setContextText(mSafeAreaHome.getText().toString());
                break;
            case R.id.safe_area_name_grandmahome:
                setContextText(mSafeAreaGrandmaHome.getText().toString());
                break;
            case R.id.safe_area_name_grandfathehome:
                setContextText(mSafeAreaGrandfatherHome.getText().toString());
                break;
            case R.id.safe_area_name_school:
                setContextText(mSafeAreaSchool.getText().toString());
                break;
            case R.id.safe_area_name_crammingschool:
                setContextText(mSafeAreaCrameSchool.getText().toString());
                break;
            case R.id.safe_area_name_teacherhome:
                setContextText(mSafeAreaTeacherHome.getText().toString());
                break;
        }
    }
}
