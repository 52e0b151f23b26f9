package kr.go.quaretix.community.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import app.net.http.LogManager;

public class ContactLookup {


	/**
	 * Counts matching phone rows, not distinct contacts, so a contact saving the number twice is
	 * counted twice.
	 */
	public static int countContactsByPhone(ContentResolver resolver, String phoneNumber){

		// define the columns I want the query to return
		String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};

		// match the number both as given and in its formatted form
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					   projection, ContactsContract.CommonDataKinds.Phone.NUMBER + "=? OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{phoneNumber, PhoneNumberUtils.formatNumber(phoneNumber)}, null);
		// if the cursor returned is valid, count the matching rows
		int count = 0;
		// A null cursor from the resolver leaves the count at zero.
		if (cursor != null){
			count = cursor.getCount();
			cursor.close();

		}

		LogManager.debug("[전화번호 => 이름 검색 결과] " + phoneNumber + " , " + count + " 개", new Exception());
		return count;

	}



}
