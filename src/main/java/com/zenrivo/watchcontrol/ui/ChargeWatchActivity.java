/*
 * Lets the user top up a phone number with 20, 50 or 100 and pay through the UnionPay plugin.
 * Tapping pay checks the input, shows a progress dialog and starts a worker thread that requests
 * an order id and a transaction number over HTTP GET. That thread stores the order id in shared
 * preferences and posts a message to mHandler, which runs on the main thread and starts the
 * plugin. When the plugin reports success in onActivityResult, the stored order id is read back
 * and another thread polls the status URL. The final text from that polling reaches a result
 * dialog through the handler.
 */
package com.zenrivo.watchcontrol.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.unionpay.UPPayAssistEx;
import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;
import com.zenrivo.watchcontrol.ui.view.CommonDialog;
import com.zenrivo.watchcontrol.ui.view.JsonMapTool;
import com.zenrivo.watchcontrol.ui.view.MySafeProgressDialog;
import com.zenrivo.watchcontrol.utils.CommonUtil;
import com.zenrivo.watchcontrol.utils.LogWriter;
import com.zenrivo.watchcontrol.utils.NetworkUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("ShowToast")
public class ChargeWatchActivity extends CommonActivity implements View.OnClickListener,
		Handler.Callback {
	/**
	 * What-codes for handleMessage; MSG_PROGRESS_TIMEOUT is both the delayed 30 s dialog timeout
	 * and the message sent at once from onPause.
	 */
	private static final int MSG_PROGRESS_TIMEOUT = 0;
	private static final int MSG_SHOW_PAYMENT = 1; 
	private static final int MSG_PAY_SERVER_ERROR= 2; 
	private static final int MSG_PHONE_CANNOT_PAY= 3; 
	private static final int MSG_RECHARGE_RESULT= 4; 
	
	private static final String TAG = "ChargeWatchActivity";
	/**
	 * A startPay return value that, like -1, makes doStartUnionPayPlugin offer to install the
	 * plugin.
	 */
	public static final int PLUGIN_NEED_UPGRADE = 2;
	private EditText mPayPhoneNum ;
	private TextView mPayTwenty;
	private TextView mPayFifty;
	private TextView mPayHundred;
	private Button mPayButton;
	private Context mContext;
	private CommonDialog mCommonDialog;
	
	private Handler mHandler=null;
	
	private MySafeProgressDialog mProgressDialog;
	
	/**
	 * Passed unchanged as the mode argument of UPPayAssistEx.startPay.
	 */
	private String mMode = "00";
	/**
	 * Selected amount; 0 means none is picked, which the pay button rejects, and it is set back to
	 * 0 after each request starts.
	 */
	private int mAmount = 0;
	//订单
	private String mTNUrl = "https://pay.example/charge/getTn?";
	//查询充值记录状态的url前面部分定义
	private String mStatusUrlPre = "https://pay.example/charge/chargeQuery?orderID=";
	//获取字段信息的url定义
	private String mStatusUrl = "https://pay.example/charge/appdata?";
	//记录充值查询次数
	private int mTimes = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// The handler is bound to the main looper with this activity as callback, so messages
		// posted by worker threads are handled on the UI thread.
		mHandler = new Handler(this);
		setContentView(R.layout.recharge_watch);
		initButton();
	}
	
	private void initButton() {
		mPayPhoneNum = (EditText) findViewById(R.id.phoneET);
		mPayPhoneNum.setTypeface(Typeface.SANS_SERIF);
		// Prefills the number only when a watch account exists and its phone is non-empty, with
		// the cursor placed at the end.
		if (!CommonUtil.isCurrentWatchAccountEmpty()) {
			String current_yao_yao_phone = CommonUtil.getCurrentPhoneNumber(mContext);
				if (current_yao_yao_phone != null && !current_yao_yao_phone.isEmpty()) {
					mPayPhoneNum.setText(current_yao_yao_phone);mPayPhoneNum.setSelection(current_yao_yao_phone.length());
				}
			}
		
		mPayTwenty = (TextView) findViewById(R.id.twenty_value);
		mPayTwenty.setOnClickListener(this);
		mPayFifty = (TextView) findViewById(R.id.fifty_value);
		mPayFifty.setOnClickListener(this);
		mPayHundred = (TextView) findViewById(R.id.hundred_value);
		mPayHundred.setOnClickListener(this);
		mPayButton = (Button) findViewById(R.id.pay_button);
		mPayButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Sending the timeout at once makes leaving the screen close the progress dialog,
		// re-enable the number field and clear any pending delayed timeout.
		mHandler.sendEmptyMessage(MSG_PROGRESS_TIMEOUT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.request_order_info, menu);
		return true;
	}

	@Override
	public void onClick(View which) {
		// The three amount views act as a radio group: the tapped one gets the pressed background
		// and the other two get the normal one.
		switch (which.getId()) {
		case R.id.twenty_value:
			mAmount = 20;
			mPayTwenty.setBackground(getResources().getDrawable(R.drawable.bt_watch_shoujichongzhi_money_press));
			mPayFifty.setBackground(getResources().getDrawable(R.drawable.recharge_watch));
			mPayHundred.setBackground(getResources().getDrawable(R.drawable.recharge_watch));
			break;
		case R.id.fifty_value:
			mAmount = 50;
			mPayFifty.setBackground(getResources().getDrawable(R.drawable.bt_watch_shoujichongzhi_money_press));
			mPayTwenty.setBackground(getResources().getDrawable(R.drawable.recharge_watch));
			mPayHundred.setBackground(getResources().getDrawable(R.drawable.recharge_watch));	
			break;
		case R.id.hundred_value:
			mAmount = 100;
			mPayHundred.setBackground(getResources().getDrawable(R.drawable.bt_watch_shoujichongzhi_money_press));
			mPayFifty.setBackground(getResources().getDrawable(R.drawable.recharge_watch));
			mPayTwenty.setBackground(getResources().getDrawable(R.drawable.recharge_watch));	
			break;
		case R.id.pay_button:
			String phone = mPayPhoneNum.getText().toString();
			// Checks run in order: empty number, then an 11-digit number starting with 1, then a
			// chosen amount, then network. Each failure shows a toast and stops before any
			// request, e.g. "12345" fails the length check.
			if (phone.isEmpty() || phone.equals("")) {
				WatchControlApplication.getInstance().showCommonToast(R.string.familymember_add_telnumber_empty);
				break;
			} else if (phone.length() != 11 || !phone.startsWith("1")) {
				WatchControlApplication.getInstance().showCommonToast(R.string.familymember_add_telnumber);
				break;
			}
			if (mAmount == 0) {
				WatchControlApplication.getInstance().showCommonLongToast(R.string.recharge_watch_account_cannot_null);
				break;
			}
			if(!NetworkUtil.isNetworkAvailable(mContext)){
				WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
				break;
			}
			
			// Stays disabled until a handler branch or the timeout re-enables it, so the number
			// can't change while a request is running.
			mPayPhoneNum.setEnabled(false);
			
			try {
				String withoutSpace = phone;
				showProgressDialog(getResources().getString(R.string.recharge_watch_request_charge));
				// postData only starts a thread and returns, so the background reset and mAmount =
				// 0 below run before any reply; the thread already holds its own copy of the
				// amount.
				postData(withoutSpace,mAmount);
				switch (mAmount) {
				case 20:
					mPayTwenty.setBackground(getResources().getDrawable(R.drawable.recharge_watch));
					break;

				case 50:
					mPayFifty.setBackground(getResources().getDrawable(R.drawable.recharge_watch));
					break;

				case 100:
					mPayHundred.setBackground(getResources().getDrawable(R.drawable.recharge_watch));
					break;

				default:	
					break;
				}
				mAmount = 0;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		}
	}
	
	private void showProgressDialog(String message) {
		// Reuses one dialog while it exists; closeProgressDialog drops the reference, so the next
		// call builds a new dialog.
		if (mProgressDialog == null) {
			mProgressDialog = new MySafeProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
		// Each call queues a MSG_PROGRESS_TIMEOUT 30 000 ms later, which closes whatever dialog is
		// showing at that time and re-enables the number field.
		mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_TIMEOUT, 30*1000);
	}
	
	private void closeProgressDialog() {
		// Dismisses only a showing dialog, then clears the field so showProgressDialog creates a
		// fresh one.
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Starts one worker thread for the order request and returns null at once; the result reaches
	 * the UI only through mHandler.
	 */
	public  String postData(final String mobile, final int amount  ) throws ClientProtocolException, IOException{  
        new Thread(new Runnable() {
			
			@SuppressLint("NewApi")
			public void run() {
				
				String result = null;
				String tn = null;
				String message = "";
				String urlUrl = null;
				String order_id = null;
				int ecode = -2;
				try{
					SharedPreferences mPreferences = getSharedPreferences(
					        "com.zenrivo.watchcontrol.preference", MODE_MULTI_PROCESS);
				// With IS_REDUCE_AMOUNT set, the amount is divided by 1000, so 20 is sent as
				// "0.02"; without it, Float.toString sends "20.0".
				boolean isReduce =  mPreferences.getBoolean("IS_REDUCE_AMOUNT", false);
				float fAmount = amount;
				if (isReduce) {
					fAmount = (float)amount / 1000;
				}
				// The base URL already ends in '?', so the query reads
				// "?&orderAmount=20.0&mobileNo=..." followed by the typed number.
				urlUrl = mTNUrl + "&orderAmount=" + Float.toString(fAmount) + "&mobileNo=" + mobile;
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(urlUrl);
				HttpResponse response = httpClient.execute(httpGet);
				result = EntityUtils.toString(response.getEntity());
				LogWriter.d(TAG, "result="+result);
				}catch (Exception e) {
					LogWriter.d(TAG, "error = " + e.getMessage());
					closeProgressDialog();
					e.printStackTrace();
					return;
				}
				
				// Parse errors are ignored, which leaves ecode at -2 so that no message is posted
				// below.
				try {
					JSONTokener jsonParser = new JSONTokener(result);
					JSONObject tnNumber = (JSONObject) jsonParser.nextValue();
					ecode = tnNumber.getInt("ecode");
					if (ecode == 1) {
						order_id = tnNumber.getString("orderId");
						tn = tnNumber.getString("tn");
					} else {
						message = tnNumber.getString("message");
					}
				} catch (Exception e) {
				}
				// Stores the order id for onActivityResult to poll after a successful payment; it
				// is null unless ecode was 1, and commit writes at once.
				SharedPreferences pref = getSharedPreferences("com.zenrivo.watchcontrol.preference",
						MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("orderinfo", order_id);
				editor.commit();
				// send result to handler
				Message msg = mHandler.obtainMessage();
				// ecode 1 opens the plugin with tn, 2 means the number can't be paid, and 0 or -1
				// is a server error. Any other value, including the -2 default, returns without a
				// message.
				if (ecode == 1) {
					msg.obj = tn;
					msg.what = MSG_SHOW_PAYMENT;
				} else if (ecode == 2) {
					msg.obj = message;
					msg.what = MSG_PHONE_CANNOT_PAY;
				} else if (ecode == 0 || ecode == -1) {
					LogWriter.d(TAG, "charge activity postData MSG_PAY_SERVER_ERROR");
					msg.obj = message;
					msg.what = MSG_PAY_SERVER_ERROR;
				} else {
					return;
				}
				mHandler.sendMessage(msg);
				 
			}
		}).start();
		return null;    
    }   

	
	@SuppressLint("ShowToast")
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_PROGRESS_TIMEOUT:
			closeProgressDialog();
			if (mPayPhoneNum != null) {
				mPayPhoneNum.setEnabled(true);
			}
			// Removes any other queued timeouts so earlier showProgressDialog calls don't fire
			// later.
			mHandler.removeMessages(MSG_PROGRESS_TIMEOUT);
			break;
		case MSG_SHOW_PAYMENT:
			closeProgressDialog();
			mPayPhoneNum.setEnabled(true);
			String tn = (String) msg.obj;
			doStartUnionPayPlugin(this, tn, mMode);
			break;
		case MSG_RECHARGE_RESULT:
			closeProgressDialog();
			String result = msg.obj.toString();
			boolean isShowAll;
			// arg1 carries the polling ecode; only ecode 2 shows the text in full through
			// setContextShowAll.
			if (msg.arg1 == 2) {
				isShowAll = true;
			} else {
				isShowAll = false;
			}
			CharSequence title = getResources().getString(R.string.recharge_watch_order_detail);
			showWrapComDialog(result, isShowAll,  (String) title);
			break;
		case MSG_PAY_SERVER_ERROR:
			LogWriter.d(TAG, "charge watch MSG_PAY_SERVER_ERROR");
			mPayPhoneNum.setEnabled(true);
			closeProgressDialog();
			WatchControlApplication.getInstance().showCommonToast(R.string.recharge_watch_service_error);
			break;
		case MSG_PHONE_CANNOT_PAY:
			closeProgressDialog();
			mPayPhoneNum.setEnabled(true);
			WatchControlApplication.getInstance().showCommonToast(R.string.recharge_watch_number_cannot_pay);
			break;
		default:
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}
	
	private void showWrapComDialog(String result, boolean isShowAll, String title) {
		// The old dialog reference is dropped without dismissing it, and a new dialog is built for
		// each result.
		if (mCommonDialog != null) {
			mCommonDialog = null;
		}
		mCommonDialog = new CommonDialog(mContext);
		mCommonDialog.setTitle(title);
		if (isShowAll) {
			mCommonDialog.setContextShowAll();
		}
		mCommonDialog.setContextText(result);
		mCommonDialog.setCanceledOnTouchOutside(true);
		mCommonDialog.setDialogOneButton(true);
		mCommonDialog.setOnPositiveButtonClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCommonDialog.dismiss();
			}
		});
		mCommonDialog.show();
	}
	
	/**
	 * Polls the status URL on a worker thread up to five times, 2 s apart, and returns null at
	 * once.
	 */
	public String requireOrderStatusCycle(final String order_id) throws ClientProtocolException, IOException{
		mTimes = 0;
		new Thread(new Runnable() {
			
			public void run() {
				
				String result = null;
				// mTimes is shared with this thread. It is reset before the thread starts and set
				// to 5 when a result is sent, which also ends the loop.
				while (mTimes < 5) {
					Map<String, String> pMap = new HashMap<String, String>();
					String message = "";
					int ecode = -2;
					mTimes ++;
					try {
						String urlUrl = null;
						urlUrl = mStatusUrlPre + order_id;
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet(urlUrl);
						HttpResponse response = httpClient.execute(httpGet);
						result = EntityUtils.toString(response.getEntity());
					} catch (Exception e) {
						Log.d(TAG, "error = " + e.getMessage());
						closeProgressDialog();
						e.printStackTrace();
						return;
					}
					
					try {
						JSONTokener jsonParser = new JSONTokener(result);
						JSONObject tnNumber = (JSONObject) jsonParser.nextValue();
						ecode = tnNumber.getInt("ecode");
						message = tnNumber.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					try {
						// For ecode 2, a message of "{}" gives the still-handling text. Otherwise
						// the message is parsed to a map: resultCode "000000" gives the success
						// text plus the map's message, and any other code gives the order id
						// followed by the fail text. ecode 0 and 1 both give the fail text.
						if (ecode == 2) {
							if (message.equals("{}")) {
								message = getResources().getString(R.string.recharge_watch_system_handling);
							}else {
								pMap = JsonMapTool.toDetailMap(message);
								if (pMap.get("resultCode").equals("000000")) {
									message = getResources().getString(R.string.recharge_watch_charge_success)
											+ "\n" + pMap.get("message");
								} else {
									message = order_id + getResources().getString(R.string.recharge_watch_charge_fail);
								}
							}
						} else if (ecode == 0) {
							message = getResources().getString(R.string.recharge_watch_charge_fail);
						} else if (ecode == 1) {
							message = getResources().getString(R.string.recharge_watch_charge_fail);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						closeProgressDialog();
					}
					// ecode 1 waits 2 s and retries until the fifth try. On the fifth try, or for
					// any other ecode, the message and ecode go to the handler. For example, ecode
					// 1 on all five tries sends the fail text with arg1 1, and a parse error sends
					// "" with arg1 -2 at once.
					if (ecode == 1 && mTimes != 5) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						//get result view in main thread
						Message msg = mHandler.obtainMessage();
						msg.obj = message;
						msg.arg1 = ecode;
						msg.what = MSG_RECHARGE_RESULT;
						mHandler.sendMessage(msg);
						mTimes = 5;
						break;
					}
				}
			}
		}).start();
		return null;    
    } 
	
	public void doStartUnionPayPlugin(Activity activity, String tn, String mode) {
		// A return of -1 or PLUGIN_NEED_UPGRADE opens a two-button dialog that offers to install
		// the plugin. Otherwise the payment continues in the plugin, whose outcome
		// onActivityResult reads from the pay_result extra.
		int ret = UPPayAssistEx.startPay(this, null, null, tn, mode);
		// -1: plugin not installed
		if (ret == -1 || ret == PLUGIN_NEED_UPGRADE) {
			String title = getResources().getString(R.string.recharge_watch_install_title);
			String content = getResources().getString(R.string.recharge_watch_install_content);
			if (mCommonDialog != null) {
				mCommonDialog = null;
			}
			mCommonDialog = new CommonDialog(mContext);
			mCommonDialog.setTitle(title);
			mCommonDialog.setContextText(content);
			mCommonDialog.setDialogOneButton(false);
			mCommonDialog.setOnPositiveButtonClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCommonDialog.dismiss();
					Log.i(TAG, "doStartUnionPayPlugin tn=" + tn);
					// Installs using the activity passed in; the result is only logged.
					boolean install = UPPayAssistEx.installUPPayPlugin(activity);
					Log.i(TAG, "doStartUnionPayPlugin install=" + install);
				}
			});
			mCommonDialog.show();
		}
	}


	@SuppressLint({ "NewApi", "ShowToast" })
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Ignores results without a pay_result extra. cancel and fail only show a toast; success
		// starts status polling.
		if (null == intent || !intent.getExtras().containsKey("pay_result")) {
			return;
		}
		String str = intent.getExtras().getString("pay_result");
		LogWriter.d(TAG, "pay_result =" + str);
		if (str.equalsIgnoreCase("cancel")) {
			WatchControlApplication.getInstance().showCommonToast(R.string.recharge_watch_cancel_pay);
		} else if (str.equalsIgnoreCase("fail")) {
			WatchControlApplication.getInstance().showCommonToast(R.string.recharge_watch_charge_fail);
		} else if (str.equalsIgnoreCase("success")) {
			if(!NetworkUtil.isNetworkAvailable(mContext)){
				WatchControlApplication.getInstance().showCommonToast(R.string.check_the_network_settings);
				return;
			}
			SharedPreferences mPreferences = getSharedPreferences(
			        "com.zenrivo.watchcontrol.preference", MODE_MULTI_PROCESS);
			// This is the order id written by postData. Polling starts only if it is non-empty,
			// but the progress dialog is shown either way and then closes on its 30 s timeout.
			String order_info = mPreferences.getString("orderinfo", null);
			try {
				String title = getResources().getString(R.string.recharge_watch_request_orderId_status);
				showProgressDialog(title);
				if (order_info != null && !order_info.isEmpty()) {
					requireOrderStatusCycle(order_info);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	}
}
