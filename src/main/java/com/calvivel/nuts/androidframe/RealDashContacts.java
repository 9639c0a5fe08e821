/*
 * Reads the device's contacts into strings and places phone calls, asking for the matching runtime
 * permission at most once per process for each. getAllContacts walks the contacts in display-name
 * order and, for each one that has a phone number, looks up its first number. phoneCall places the
 * call on the UI thread only when CALL_PHONE is already granted.
 */
package com.calvivel.nuts.androidframe;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

//=================================================================================

@SuppressWarnings("unused")
public class RealDashContacts 
{
	final private static String TAG = "NUTS-CONTACTS";
	private static int LOG = 1;
    private static String[] permissions = { Manifest.permission.READ_CONTACTS};
	/**
	 * Static flags keep each permission request to one per process, even if the user declines.
	 */
	private static boolean askedContactsPermission;
	private static boolean askedPhoneCallPermission;

	//---------------------------------------------------------------------------
	public static boolean checkPermissions()
	{
		// Returns the state from before any request, so a call that triggers the request still
		// returns false.
		final boolean permissionsOK = NutsActivityContainer.hasPermissions(permissions);
		if (permissionsOK == false)
		{
			if (askedContactsPermission == false)
			{
				NutsActivityContainer.requestAppPermissions(false, permissions);
				askedContactsPermission = true;
			}
		}
		return permissionsOK;
	}

	//---------------------------------------------------------------------------
	public static String[] getAllContacts()
	{
		Context ctx = NutsActivityContainer.getActivity();
		// The result is ignored and the query runs anyway; any exception ends in the empty catch,
		// returning null or a partly filled array.
		checkPermissions();

		String[] result = null;
		try
		{
			ContentResolver cr = ctx.getContentResolver();
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
			if (cur.getCount() > 0) 
			{
				// One slot per contact, including contacts without a phone number.
				result = new String[cur.getCount()];
				int r = 0;
				while (cur.moveToNext())
				{
					String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					String name = "";
					String phoneNumber = "";
					String photoThumbUri = "";
					// Contacts without a phone number keep all three empty strings and become
					// ",,,,".
					if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
					{
						name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						photoThumbUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
						// Only the first row of this query is used, so a contact with several
						// numbers yields one.
						Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?",new String[]{id}, null);
						if (pCur != null && pCur.moveToNext()) 
						{
							phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						}
						if (pCur != null)
							pCur.close();
					}
					// For example, name Ann, number 5551234 and no thumbnail: getString returns
					// null, which concatenates as text, giving "Ann,,5551234,,null".
					result[r++] = name + ",," + phoneNumber + ",," + photoThumbUri;
				}
			}
			cur.close();
		}
		catch(Exception e)
		{
			
		}
		return result;
	}
	
	public static void phoneCall(final String phoneNumber)
	{
		// This local permissions array shadows the static READ_CONTACTS list.
		final NutsAndroidActivity a = NutsActivityContainer.getActivity();
		final String[] permissions = { Manifest.permission.CALL_PHONE};
		final boolean permissionsOK = NutsActivityContainer.hasPermissions(permissions);
		if (permissionsOK == false)
		{
			// When the permission is not granted, this call only makes the one-time request and
			// places no call; the caller must call again after the grant.
			if (askedPhoneCallPermission == false)
			{
				NutsActivityContainer.requestAppPermissions(false, permissions);
				askedPhoneCallPermission = true;
			}
		}
        else
        {
    		a.runOnUiThread(new Runnable() 
    		{
    			@Override
    			public void run() 
    			{
    				try
    				{
    					// ACTION_CALL dials directly rather than opening the dialer; any failure
    					// is dropped silently.
    					Intent callIntent = new Intent(Intent.ACTION_CALL);
    					callIntent.setData(Uri.parse("tel:" + phoneNumber));
    					a.startActivity(callIntent);
    				}
    				catch(Exception e)
    				{
    				}
    			}
    		});
     	}
	}
	
}
