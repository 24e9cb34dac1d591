/*
 * Keeps the logged-in client account (phone number, account and password) in one process-wide
 * instance that is created on first use. setLoginAccount replaces the whole record only when
 * account and password are both non-empty. The single-field setters and removeCurrentAccount
 * change the record without any check.
 */
package com.zenrivo.watchcontrol.manager;

public class ClientAccountManager {
	public class ClientAccount {
		public String phonenumber;
		public String account;
		public String password;
	}
	public static final String CLIENT_ACCOUNT_PREFIX = "phone_";

	private ClientAccount mCurrentAccount = new ClientAccount();
	
	private static ClientAccountManager sAccountManager = null;
	private ClientAccountManager() {
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static ClientAccountManager getInstance() {
		if (sAccountManager == null) {
			sAccountManager = new ClientAccountManager();
		}
		return sAccountManager;
	}
	
	/**
	 * Invalid input leaves the previous record in place; for example, an empty password keeps the
	 * old login. A null phone number is accepted.
	 */
	public void setLoginAccount(String phone, String account, String password) {
		if (account != null && !account.isEmpty()
				&& password != null && !password.isEmpty()) {
			mCurrentAccount = new ClientAccount();
			mCurrentAccount.phonenumber = phone;
			mCurrentAccount.account = account;
			mCurrentAccount.password = password;
		}
	}
	
	public String getLoginAccount() {
		return mCurrentAccount.account;
	}
	
	public String getLoginPassword() {
		return mCurrentAccount.password;
	}
	
	public String getLoginPhonenumber() {
		return mCurrentAccount.phonenumber;
	}
	
	public void setLoginPhonenumber(String phoneNumber) {
		mCurrentAccount.phonenumber = phoneNumber;
	}
	
	/**
	 * Replaces the record with an empty one, so the getters return null afterwards instead of
	 * throwing.
	 */
	public void removeCurrentAccount() {
		mCurrentAccount = new ClientAccount();
	}
	
	public void setLoginPassword(String password) {
		mCurrentAccount.password = password;
	}
}
