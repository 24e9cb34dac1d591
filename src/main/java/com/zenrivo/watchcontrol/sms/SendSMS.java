/*
 * Sends a verification code as a template SMS through the cloopen REST SDK and reports failures to
 * a caller's Handler. sendSMS configures the shared CCPRestSmsSDK instance with server, account
 * and app id, then starts a MyThread so the network call runs off the calling thread. The worker
 * sends the code and logs the response. It maps the response's statusCode to one of four integer
 * codes posted as empty messages to the handler. A successful send only logs the returned data and
 * posts nothing.
 */
package com.zenrivo.watchcontrol.sms;

import android.os.Handler;
import android.util.Log;

import com.cloopen.rest.sdk.CCPRestSmsSDK;

import java.util.HashMap;
import java.util.Set;

public class SendSMS {
    private static final String TAG = "SendSMS";
    
    private static final String ACOUNT_SID = "YOUR_ACCOUNT_SID";
    private static final String AUTH_TOKEN = "YOUR_AUTH_TOKEN";  
    private static final String TEST_APP_ID = "YOUR_APP_ID";   
    private static final String WHITE_BOX_APP = "app.cloopen.com";
    private static final String SAND_BOX_APP = "sandboxapp.cloopen.com";
     
    /**
     * One SDK client serves every call; sendSMS reconfigures it each time before starting a
     * worker.
     */
    final CCPRestSmsSDK restAPI = new CCPRestSmsSDK();
    
    /**
     * Message codes posted to the caller's Handler with sendEmptyMessage, so the receiving handler
     * must switch on these same values; success has no code.
     */
    private final int SMS_SEND_FAILED = 1;
    private final int SMS_SEND_NETWORK_ERROR = 4;
    private final int SMS_SEND_MAX_LIMIT_FAILED = 5;
    private final int SMS_SEND_TIME_ERROR = 6;
    
    public SendSMS() {
        
    }
    
    /**
     * Configuration must come before start() because the worker reads restAPI as left here.
     * Returns at once, and a failure is reported later only as a handler message.
     */
    public void sendSMS(String phonenumber, String code,Handler handler) {
        restAPI.init(WHITE_BOX_APP, "8883");  
        restAPI.setAccount(ACOUNT_SID, AUTH_TOKEN);  
        restAPI.setAppId(TEST_APP_ID);
        new MyThread(phonenumber, code,handler).start();
    }
    
    class MyThread extends Thread {
        String mPhoneNumber;
        String mVerifiyCode;
        Handler mHandler;
        
        public MyThread(String phonenumber, String code,Handler handler) {
            mPhoneNumber = phonenumber;
            mVerifiyCode = code;
            mHandler = handler;
        }
        
        public void run() {
            
            // This is a blocking network call, which is why it runs in this thread. The code goes
            // in as the first template parameter, with a fixed second parameter.
            HashMap<String, Object> result = restAPI.sendTemplateSMS(mPhoneNumber,"13028" ,
                    new String[]{mVerifiyCode,"2"});
            Log.d(TAG, "send msg result = " + result);
            
            // The constant is on the left, so a missing statusCode does not throw; it falls
            // through to the final else and SMS_SEND_FAILED.
            if("000000".equals(result.get("statusCode"))){
                //正常返回输出data包体信息（map）
                HashMap<String,Object> data = (HashMap<String, Object>) result.get("data");
                Set<String> keySet = data.keySet();  
                for(String key:keySet){  
                    Object object = data.get(key);  
                    Log.d(TAG, "key = " + key + ", object = " + object);  
                }  
            }else{
                //异常返回输出错误码和错误信息
                if("172001".equals(result.get("statusCode"))) {
                    mHandler.sendEmptyMessage(SMS_SEND_NETWORK_ERROR);
                    Log.d(TAG,"error code =" + result.get("statusCode") 
                            + " ," + "error message = " + result.get("statusMsg"));
                } else if("112314".equals(result.get("statusCode"))) {
                    mHandler.sendEmptyMessage(SMS_SEND_MAX_LIMIT_FAILED);
                    Log.d(TAG,"error code =" + result.get("statusCode") 
                            + " ," + "error message = " + result.get("statusMsg"));
                } else if ("111106".equals(result.get("statusCode"))) {
                    // This branch posts its code without logging the status.
                    mHandler.sendEmptyMessage(SMS_SEND_TIME_ERROR);
                } else {
                    // Any other status code, including a missing one, ends up as the generic
                    // failure code 1.
                    mHandler.sendEmptyMessage(SMS_SEND_FAILED);
                    Log.d(TAG,"error code =" + result.get("statusCode") 
                            + " ," + "error message = " + result.get("statusMsg"));
                }
                
            }
        }
    } 
    
}
