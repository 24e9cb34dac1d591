/*
 * Parses a JSON reply into flat string maps and builds a localized recharge-detail text from it.
 * toMap reads one level of a JSON object as strings, and toDetailMap calls it again on nested
 * objects held as strings (responseHeader, then payApplyLog). The result always holds resultCode,
 * and also holds "message" when the code is "000000".
 */
package com.zenrivo.watchcontrol.ui.view;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.WatchControlApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapTool {
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String,String> toMap(String jsonString) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonString);
		 Map<String,String> result = new HashMap<String,String>();
	    Iterator iterator = jsonObject.keys();
	    String key = null;
	    String value = null;
	    while (iterator.hasNext()) {
	        key = (String) iterator.next();
	        // getString turns non-string values into text, so a nested object comes back as JSON
	        // that toMap can parse again.
	        value = jsonObject.getString(key);
            result.put(key, value);
	    }
	    return result;
	}
	public static Map<String,String> toDetailMap(String jsonString) throws JSONException {
		 Map<String,String> result = new HashMap<String,String>();
		 Map<String,String> responseMap=toMap(jsonString);
		 String responseHeader=responseMap.get("responseHeader");
		 Map<String,String> responseHeaderMap=toMap(responseHeader);
		 // resultCode must exist, because equalsIgnoreCase is called on it with no null check.
		 String resultCode=responseHeaderMap.get("resultCode");
		 String resultMessage=responseHeaderMap.get("resultMessage");
		 result.put("resultCode", resultCode);
	// Any other code returns a map holding only resultCode.
	if(resultCode.equalsIgnoreCase("000000")){
		 String payApplyLog=responseMap.get("payApplyLog");
		 Map<String,String> payApplyLogMap=toMap(payApplyLog);
		String chargeAmount=payApplyLogMap.get("chargeAmount");
		String serviceNum=payApplyLogMap.get("serviceNum");
		String payOrgSerial=payApplyLogMap.get("payOrgSerial");
		String applyId=payApplyLogMap.get("applyId");
		String chargeDate=payApplyLogMap.get("chargeDate");
		// Values shorter than two characters are kept whole; a 16-character date becomes 14
		// characters.
		if(chargeDate!=null&&chargeDate.length()>=2){
			chargeDate=chargeDate.substring(0,chargeDate.length()-2);  
		} 
		// scale the raw amount down by 1000; an unparseable amount is shown as received
		try {
			// For example, "5000" becomes "5.0".
			chargeAmount=String.valueOf(Float.parseFloat(chargeAmount)/1000.0F);
		} catch (NumberFormatException e) {
		}
		String message=getStringData(R.string.recharge_watch_payorgserial)+"\n"+payOrgSerial+" \n"
				+getStringData(R.string.recharge_watch_applyid)+"\n"+applyId+" \n"
				+getStringData(R.string.recharge_watch_servicenum)+serviceNum+" \n"
				+getStringData(R.string.recharge_watch_chargeamount)+chargeAmount+getStringData(R.string.recharge_watch_will_pay_yuan)+"\n"
				+getStringData(R.string.recharge_watch_chargedate)+chargeDate;
		result.put("message", message);
	}
	    return result;
	}
	private static String getStringData(int resid){
		// WatchControlApplication.getInstance() must already be set up, since every label is read
		// through it.
		String data=WatchControlApplication.getInstance().getResources().getString(resid);
		return data;
	}
	

}
