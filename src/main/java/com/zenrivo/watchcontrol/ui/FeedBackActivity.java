/*
 * Collects up to 200 characters of feedback and an optional contact phone number, and posts them
 * as a form to the server. onClick checks the text, then the phone number when the check box is
 * ticked, then the network. Only then does it disable the commit button, show a progress dialog
 * and start CommitTask. The task posts the form off the UI thread, and onPostExecute closes the
 * dialog and either finishes the screen or re-enables the button for another try.
 */
package com.zenrivo.watchcontrol.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends the user's feedback to the update server. The phone number goes with it only when the
 * check box asks to be contacted there.
 */
public class FeedBackActivity extends CommonActivity implements View.OnClickListener {
    private static final String TAG = "FeedBackActivity";
    private static final String FEEDBACK_URL = "http://update.example/OtaApi/feedback";
    private static final int FEEDBACK_MAX_LENGTH = 200;

    private EditText mFeedbackText;
    private EditText mPhoneText;
    private TextView mLimitText;
    private CheckBox mCheckBox;
    private Button mCommitButton;
    private MySafeProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        mFeedbackText = (EditText) findViewById(R.id.feedback_text);
        // The filter refuses input past 200 characters, so the counter never goes beyond 200/200.
        mFeedbackText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FEEDBACK_MAX_LENGTH) });
        mLimitText = (TextView) findViewById(R.id.limit_text);
        // The counter starts at 0/200 and afterTextChanged keeps it in step; typing "hello" shows
        // 5/200.
        mLimitText.setText(0 + "/" + FEEDBACK_MAX_LENGTH);
        mFeedbackText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mLimitText.setText(s.length() + "/" + FEEDBACK_MAX_LENGTH);
            }
        });
        mPhoneText = (EditText) findViewById(R.id.feedback_phone);
        String phone = CommonUtil.getCurrentClientPhone();
        if (phone != null && !phone.isEmpty()) {
            // Prefills the field with the account's phone number when one is known; the user can
            // still edit it.
            mPhoneText.setText(phone);
        }
        mCheckBox = (CheckBox) findViewById(R.id.feedback_checkbox);
        mCommitButton = (Button) findViewById(R.id.feedback_commit);
        mCommitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_commit:
                // Trimming means a text of only spaces counts as empty and is refused.
                String content = mFeedbackText.getText().toString().trim();
                String phone = mPhoneText.getText().toString().trim();
                if (content.isEmpty()) {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.sys_setting_feedback_isempty);
                    break;
                }
                // When contact is requested, the number must be 11 characters starting with 1:
                // "13800000000" passes, "23800000000" fails on the first digit and "1380000000" on
                // length. With the box unticked the phone is not checked at all.
                if (mCheckBox.isChecked() && (phone.length() != 11 || !phone.startsWith("1"))) {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.familymember_add_telnumber);
                    break;
                }
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    WatchControlApplication.getInstance().showCommonToast(
                            R.string.check_the_network_settings);
                    break;
                }
                // Disabling the button before the task starts stops a second tap from sending the
                // same feedback twice; it is enabled again only on failure.
                mCommitButton.setEnabled(false);
                showProgressDialog(R.string.sys_setting_feedback_committing);
                new CommitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content,
                        mCheckBox.isChecked() ? phone : "");
                break;
            default:
                break;
        }
    }

    /**
     * params: the feedback text and the phone number to be contacted at (empty for none).
     */
    class CommitTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                String account = CommonUtil.getCurrentClientAccount();
                List<NameValuePair> form = new ArrayList<NameValuePair>();
                // A missing account is sent as an empty value rather than leaving the field out.
                form.add(new BasicNameValuePair("account", account == null ? "" : account));
                form.add(new BasicNameValuePair("content", params[0]));
                form.add(new BasicNameValuePair("phone", params[1]));
                HttpPost post = new HttpPost(FEEDBACK_URL);
                // The form fields are URL-encoded as UTF-8, so non-ASCII feedback text keeps its
                // characters.
                post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
                HttpClient httpClient = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10 * 1000);
                HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10 * 1000);
                HttpResponse response = httpClient.execute(post);
                // Only HTTP 200 with ecode 1 in the JSON body counts as success; any other status,
                // a body that is not a JSON object, or any exception yields false.
                if (response.getStatusLine().getStatusCode() != 200) {
                    return false;
                }
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
                return json.getInt("ecode") == 1;
            } catch (Exception e) {
                LogWriter.e(TAG, "commit feedback failed: " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is closed on both outcomes; on success the screen finishes, so the sent
            // form is not shown again.
            closeProgressDialog();
            if (success) {
                WatchControlApplication.getInstance().showCommonToast(
                        R.string.sys_setting_feedback_commit_success);
                finish();
            } else {
                mCommitButton.setEnabled(true);
                WatchControlApplication.getInstance().showCommonToast(
                        R.string.sys_setting_feedback_commit_fail);
            }
        }
    }

    private void showProgressDialog(int resId) {
        if (mProgressDialog == null) {
            mProgressDialog = new MySafeProgressDialog(this);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(getString(resId));
        mProgressDialog.show();
    }

    private void closeProgressDialog() {
        // Dismissal is skipped while the activity is finishing; the dialog object is kept and
        // reused by the next showProgressDialog.
        if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()) {
            mProgressDialog.dismiss();
        }
    }
}
