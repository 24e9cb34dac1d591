/*
 * Shows a login form for the watch service account and checks the typed phone number and password
 * against a remote HTTP query on a background thread. The password is passed through
 * EncryptAndDecryptUtil before sending, and the integer ecode in the JSON reply decides the
 * outcome; CommonUtil then records the accepted phone number, or an empty string on rejection. A
 * progress dialog is shown for the duration, together with a 60-second MSG_TIME_OUT message. On
 * acceptance the worker thread finishes the activity; on rejection it posts MSG_SHOW_INFO, and
 * mHandler closes the dialog, removes the timeout and shows the message.
 */
package com.zenrivo.watchcontrol.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.EncryptAndDecryptUtil;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RequireAccountLoginActivity extends CommonActivity implements			View.OnClickListener {
	/**
	 * What-codes for mHandler: a message to show, or the 60-second login timeout.
	 */
	private static final int MSG_SHOW_INFO = 0;
	private static final int MSG_TIME_OUT = 1;
	private Button mLoginButton;
	private TextView mRegisterButton;
	private TextView mForgetPassword;
	private EditText mAccountEditText;
	private EditText mPasswordEditText;
	private Context mContext;
	private MySafeProgressDialog mProgressDialog;
	/**
	 * Base query address; LoginWatchService appends the URL-encoded mobileNO and mobilePwd
	 * parameters.
	 */
	private String LoginUrl = "http://www.watchservice.example/service/query/userLogin?";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watchcontrol_login);
		mContext = this;
		initViews();
	}
	
	/**
	 * The register and forget-password links are hidden, and the input hints are changed to ask
	 * for the service phone number and password.
	 */
	private void initViews() {
		mLoginButton = (Button) findViewById(R.id.btn_login);
		mLoginButton.setOnClickListener(this);
		mRegisterButton = (TextView) findViewById(R.id.register_text);
		mRegisterButton.setVisibility(View.GONE);
		mAccountEditText = (EditText) findViewById(R.id.et_account);
		mAccountEditText.setHint(R.string.query_watch_input_gome_phonenumber);
		mAccountEditText.setTypeface(Typeface.SANS_SERIF);
		mPasswordEditText = (EditText) findViewById(R.id.et_pwd);
		mPasswordEditText.setHint(R.string.query_watch_input_service_password);
		mPasswordEditText.setTypeface(Typeface.SANS_SERIF);
		mForgetPassword = (TextView) findViewById(R.id.forget_text);
		mForgetPassword.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When a watch account exists, the phone number is prefilled and the cursor is put at the
		// end of the password field.
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			String phonenumber = CommonUtil.getCurrentPhoneNumber(mContext);
			if (phonenumber!=null && (!phonenumber.isEmpty())) {
				mAccountEditText.setText(phonenumber);
				mPasswordEditText.requestFocus();
				Selection.setSelection(mPasswordEditText.getEditableText(),
						mPasswordEditText.length());
			}}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
				// Both fields must be non-empty before any network check or request.
				if (mAccountEditText.getText().toString().isEmpty() || mPasswordEditText.getText().toString().isEmpty()){
					WatchControlApplication.getInstance().showCommonToast(R.string.login_information_not_enough);
				} else {
					try {
						if (!NetworkUtil.isNetworkAvailable(mContext))
							WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
						else {
							// Showing the dialog also queues the 60-second MSG_TIME_OUT.
							showLoginProgressDialog(R.string.login_please_wait);
							String passWord = mPasswordEditText.getText().toString();
							try {
								EncryptAndDecryptUtil encrypt = new EncryptAndDecryptUtil();
								passWord = encrypt.encrypt(mPasswordEditText.getText().toString());
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							LoginWatchService(mAccountEditText.getText().toString(), passWord);
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
		default:
			break;
		}
	}
	
	/**
	 * Starts the request on a new thread and returns an empty string at once; the result reaches
	 * the screen only through finish or mHandler, so callers get nothing useful back.
	 */
	private String LoginWatchService(final String phone, final String passWord) throws ClientProtocolException, IOException{
		new Thread(new Runnable() {
			@Override
			public void run() {
				String strResult = "";
				try {
					String finalLoginUrl = LoginUrl+"mobileNO="+URLEncoder.encode(phone, "UTF-8")
							+"&mobilePwd="+URLEncoder.encode(passWord, "UTF-8");
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet get = new HttpGet(finalLoginUrl);
					HttpResponse httpResponse = httpClient.execute(get);
					strResult = EntityUtils.toString(httpResponse.getEntity());
				}catch(Exception e) {
					e.printStackTrace();
					closeLoginProgressDialog();
					return ;
				}
				
				// -4 stays when the body isn't a JSON object with an integer ecode, and then leads
				// to the generic service-error message.
				int result = -4;
				String message = "";
				try {
					JSONTokener jsonParser = new JSONTokener(strResult);
					JSONObject resjson = (JSONObject) jsonParser.nextValue();
					result = resjson.getInt("ecode");
				}catch(Exception e) {}
				
				// Codes 1 and 2 are both accepted; with ecode 2 the phone number is stored, the
				// dialog closes and the screen finishes.
				if (result == 1 || result == 2) {
					CommonUtil.SetRequireAccountLogin(mContext,phone);
					closeLoginProgressDialog();
					finish();
					mHandler.removeMessages(MSG_TIME_OUT);
					return;
				}else {
					CommonUtil.SetRequireAccountLogin(mContext,"");
					closeLoginProgressDialog();
					Message msg = mHandler.obtainMessage();
					// -2 maps to the wrong-password text and -3 to the cannot-pay text; any other
					// code, including the parse default -4, gets the service-error text.
					if (result == -2) {
						message = getResources().getString(R.string.query_watch_pwd_not_right);
					}else if (result == -3) {
						message = getResources().getString(R.string.recharge_watch_number_cannot_pay);
					}else {
						message = getResources().getString(R.string.recharge_watch_service_error);
					}
					msg.obj = message;
					msg.what = MSG_SHOW_INFO;
					mHandler.sendMessage(msg);
				}
			}
		}).start();;
		return "";
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Both cases close the dialog and remove any queued timeout, so a reply and the timeout
		// don't both show a toast.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIME_OUT:
				closeLoginProgressDialog();
				mHandler.removeMessages(MSG_TIME_OUT);
				WatchControlApplication.getInstance().showCommonToast(R.string.recharge_watch_service_error);
				break ;
				
			case MSG_SHOW_INFO:
				closeLoginProgressDialog();
				mHandler.removeMessages(MSG_TIME_OUT);
				WatchControlApplication.getInstance().showCommonToast((String)msg.obj);
				break;
				
			default: break;
			}
		}
	};
	
	
	/**
	 * The dialog is created once and reused; each call queues MSG_TIME_OUT again, so after 60 s
	 * without a reply the dialog closes and the service-error toast shows.
	 */
	private void showLoginProgressDialog(int resId) {
		if (mProgressDialog == null) {
			mProgressDialog = new MySafeProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setMessage(getString(resId));
		mProgressDialog.show();
		mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, 60*1000);
	}
	
	private void closeLoginProgressDialog() {
		// Dismisses only a dialog that is showing, so calls from both the worker thread and the
		// handler have no further effect once it is closed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
}
