/*
 * Stand-in for cloopen's SMS gateway client CCPRestSmsSDK, written from its caller (SendSMS).
 * It makes no network call: each template message goes to a local outbox, a log line and a
 * line "to<TAB>templateId<TAB>data0,data1,..." appended to the file named by the system
 * property standin.sms.outbox (default <java.io.tmpdir>/watchcontrol-sms-outbox.txt), where
 * the user reads the code. It answers as the gateway: statusCode "000000" with the "data"
 * map when the message is delivered, "172001" (no connection) when the outbox can't be written.
 */
package com.cloopen.rest.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class CCPRestSmsSDK {

	private static final String TAG = "SmsOutbox";
	private static final String OUTBOX_PROPERTY = "standin.sms.outbox";
	private static final String DELIVERED = "000000";
	private static final String NO_CONNECTION = "172001";

	private String mServer;
	private String mAccountSid;
	private String mAppId;

	public CCPRestSmsSDK() {
	}

	public void init(String serverIp, String serverPort) {
		mServer = serverIp + ":" + serverPort;
	}

	/** The stand-in checks no credentials; the token is not kept. */
	public void setAccount(String accountSid, String accountToken) {
		mAccountSid = accountSid;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public HashMap<String, Object> sendTemplateSMS(String to, String templateId, String[] datas) {
		String line = to + "\t" + templateId + "\t" + String.join(",", datas);
		File outbox = new File(System.getProperty(OUTBOX_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "watchcontrol-sms-outbox.txt").getPath()));
		HashMap<String, Object> result = new HashMap<String, Object>();
		synchronized (CCPRestSmsSDK.class) {
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(outbox, true),
					StandardCharsets.UTF_8)) {
				writer.write(line + "\n");
			} catch (IOException e) {
				Log.e(TAG, "cannot write the outbox " + outbox, e);
				result.put("statusCode", NO_CONNECTION);
				result.put("statusMsg", e.toString());
				return result;
			}
		}
		Log.i(TAG, "SMS via " + mServer + " (account " + mAccountSid + ", app " + mAppId + "): " + line);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("outbox", outbox.getAbsolutePath());
		result.put("statusCode", DELIVERED);
		result.put("data", data);
		return result;
	}
}
