/*
 * Reads the device contacts through the ContentResolver into lists of maps keyed family_name and
 * family_number. One method matches phone rows by number prefix, and the other walks every contact
 * and takes only its first number. Both return an empty list, not null, when nothing is found, and
 * close their cursors before returning.
 */
package com.zenrivo.watchcontrol.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneBookUtil {
	
	public static List<Map<String, String>> getContactNameByPhoneNumber(Context context, String phoneNo) {
		String[] projection = {Phone.DISPLAY_NAME, Phone.NUMBER};
		List<Map<String, String>> phoneBook = new ArrayList<Map<String, String>>();
		
        // LIKE with a trailing % makes this a prefix match on data1, so "138" matches
        // "13800001111". Any % or _ inside phoneNo also acts as a wildcard.
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,projection, "data1 LIKE ?", new String[] {phoneNo + "%"}, null);
        if (cursor == null||cursor.getCount() == 0) {
				if(cursor!=null){
					cursor.close();
				}
                return phoneBook;
        } 
        
        // The do-while needs at least one row, which the count check above guarantees. Every
        // matching row becomes one map, so a contact with several matching numbers appears several
        // times.
        cursor.moveToFirst();
        do {
        	Map<String, String> familybook = new HashMap<String, String>();
        	
	        int nameFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
	        String name = cursor.getString(nameFieldColumnIndex);                    
	        String num = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
	        
			familybook.put("family_name", name);
			familybook.put("family_number", num);
	        
			phoneBook.add(familybook);
		} while (cursor.moveToNext());
        if(cursor!=null){
			cursor.close();
		}

		return phoneBook;
	}
	
	/**
	 * 获取手机通讯录信息
	 * @param context
	 * @return
	 */
	public static List<Map<String, String>> getPhoneBook(Context context) {
		ContentResolver resolver = context.getContentResolver();   

		// 获取所有联系人
		Cursor pCur = resolver.query(Contacts.CONTENT_URI,null,null,null,null);
		List<Map<String, String>> phoneBook = new ArrayList<Map<String, String>>();
		if (pCur == null || pCur.getCount() == 0) {
			if (pCur != null) {
				pCur.close();
			}
			return phoneBook;
		}
		pCur.moveToFirst();
		//这些都是所有联系人的字段
		int c_idIdx = pCur.getColumnIndex(Contacts._ID);
		int hasPhoneNumberIdx = pCur.getColumnIndex(Contacts.HAS_PHONE_NUMBER);
		int c_displayNameIdx = pCur.getColumnIndex(Contacts.DISPLAY_NAME);
		// A contact with no display name, or with no phone rows, is skipped.
		do {
			//得到单个联系人的各个字段
			String contactId = pCur.getString(c_idIdx);
			String disPlayName = pCur.getString(c_displayNameIdx);
			// In a do-while, continue jumps to the moveToNext condition, so skipped contacts still
			// advance the cursor.
			if (disPlayName == null || disPlayName.isEmpty()) {
				continue;
			}
			
			int hasPhone = pCur.getInt(hasPhoneNumberIdx); //判断是否有手机号
			if(hasPhone>0) {
				// The contact id is concatenated into the selection as a number, and a second
				// cursor is opened for each contact that has phones.
				Cursor pCur2 = resolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);
				if (pCur2 == null || pCur2.getCount() == 0) {
					if (pCur2 != null) {
						pCur2.close();
					}
					continue;
				}
				pCur2.moveToFirst();
				// Only the first phone row is read, so contacts with several numbers contribute
				// one entry, and an empty or null number drops the contact entirely.
				String phoneNumber = pCur2.getString(pCur2.getColumnIndex(Phone.NUMBER));//只取第一个号码
				if (phoneNumber != null && !phoneNumber.isEmpty()) {
					Map<String, String> familybook = new HashMap<String, String>();
					familybook.put("family_number", phoneNumber);
					familybook.put("family_name", disPlayName);
					
					phoneBook.add(familybook);
				}
				pCur2.close();
		    }
		} while (pCur.moveToNext());
		if(pCur != null){
			//关闭游标
			pCur.close();
		}
		return phoneBook;
	}
}
