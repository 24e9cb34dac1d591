/*
 * Common base for the feature managers: it keeps the service and the local sender name, and its
 * constructor registers the new instance with PackManager under that name as the pack and unpack
 * handler.
 */
package com.zenrivo.watchcontrol.manager;

import com.zenrivo.watchcontrol.service.ConntectService;

public abstract class BaseManager implements PackManager.PackAndUnpackMethod {

	public ConntectService mService;
	public String mSender;
	
	public BaseManager(ConntectService service, String localName) {
		super();
		this.mSender = localName;
		this.mService = service;
		PackManager.getInstance(service).setPackAndUnpackMethod(localName, this);
	}

	public abstract void receiveData(PackManager.PackItem item);
	
	/**
	 * Returns the text between the first and second "=", so "imei=123" gives "123"; a piece with
	 * nothing after its "=", or with no "=" at all, gives null.
	 */
	public String getValue(String contentString) {
		String value = null;
		if (contentString != null) {
			String temp[] = contentString.split("=");
			if (temp != null && temp.length > 1) {
				value = temp[1];
			}
		}

		return value;
	}
	

}
