/*
 * Holds a user account and builds it from several sources: a database Cursor read in a fixed
 * column order, a JSON response carrying tokens and an optional nested user object, and two
 * lighter JSON forms with fewer keys. The JSON parsers set password to null or leave it unset, and
 * they return null with a log line on any missing key. fromCursor has no error handling.
 * hashPassword is a standalone helper that produces a salted PBKDF2 string.
 */
package com.melvera.redkangaroo.teacher.model;

import android.database.Cursor;
import android.util.Log;

import com.melvera.redkangaroo.teacher.util.Md5Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserAccount {
	public int rowId;
	public int accountType;
	public String token;
	public String userId;
	public String password;
	public String userName;
	public String nickname;
	public String headPortrait;
	public int gender;
	public int born;
	public String mailAddress;
	public String province;
	public String city;
	public String district;
	public GiftCard2 extraInfo;

	/**
	 * Filled only by fromJsonFull, from the zstoken key; fromCursor does not read it.
	 */
	public String zsToken;

	/**
	 * Read from cursor column 14; the JSON parsers leave it at 0.
	 */
	public int status;

	// extra fields from database
	public String extraText1;
	public String extraText2;
	public long extraLong1;
	public long extraLong2;
	public String extraText3;
	public String extraText4;
	public String extraText5;
	public String extraText6;
	public long extraLong3;
	public long extraLong4;
	public String extraText7;
	public String extraText8;
	public String extraText9;
	public long extraLong5;
	public long extraLong6;
	public String extraText10;

	@Override
	public String toString() {
		// Null when fromJsonFull got no user object, since userName is then never set.
		return userName;
	}

	public static final UserAccount fromCursor(Cursor cursor) {
		// Columns are read by position, from row id at 0 through extraText10 at 30, so the query
		// must select exactly these 31 columns in this order; any reordering shifts every field
		// without an error.
		final int offset = 0;
		UserAccount account = new UserAccount();
		account.rowId = cursor.getInt(offset);
		account.token = cursor.getString(offset + 1);
		account.accountType = cursor.getInt(offset + 2);
		account.userId = cursor.getString(offset + 3);
		account.password = cursor.getString(offset + 4);
		account.userName = cursor.getString(offset + 5);
		account.nickname = cursor.getString(offset + 6);
		account.headPortrait = cursor.getString(offset + 7);
		account.gender = cursor.getInt(offset + 8);
		account.born = cursor.getInt(offset + 9);
		account.mailAddress = cursor.getString(offset + 10);
		account.province = cursor.getString(offset + 11);
		account.city = cursor.getString(offset + 12);
		account.district = cursor.getString(offset + 13);
		account.status = cursor.getInt(offset + 14);
		account.extraText1 = cursor.getString(offset + 15);
		account.extraText2 = cursor.getString(offset + 16);
		account.extraLong1 = cursor.getInt(offset + 17);
		account.extraLong2 = cursor.getInt(offset + 18);
		account.extraText3 = cursor.getString(offset + 19);
		account.extraText4 = cursor.getString(offset + 20);
		account.extraText5 = cursor.getString(offset + 21);
		account.extraText6 = cursor.getString(offset + 22);
		account.extraLong3 = cursor.getInt(offset + 23);
		account.extraLong4 = cursor.getInt(offset + 24);
		account.extraText7 = cursor.getString(offset + 25);
		account.extraText8 = cursor.getString(offset + 26);
		account.extraText9 = cursor.getString(offset + 27);
		account.extraLong5 = cursor.getInt(offset + 28);
		account.extraLong6 = cursor.getInt(offset + 29);
		account.extraText10 = cursor.getString(offset + 30);
		return account;
	}

	/**
	 * What the user row keeps of a password: a random salt and the PBKDF2 hash of the password
	 * with it, each as hex, joined by ":". The password itself is not stored.
	 */
	public static final String hashPassword(String password) {
		// A fresh 16-byte salt on each call means hashing the same password twice gives different
		// strings, so checking a password needs the stored salt before the colon.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		try {
			// PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key length gives a 32-byte
			// hash.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Md5Utils.hex(salt) + ":" + Md5Utils.hex(hash);
		} catch (GeneralSecurityException e) {
			// The checked exception is wrapped as unchecked, so a missing PBKDF2 provider surfaces
			// as an IllegalStateException at the call site.
			throw new IllegalStateException(e);
		}
	}

	public static final UserAccount fromJsonFull(JSONObject jsonResponse) {
		UserAccount account = new UserAccount();
		try {
			// token and zstoken are required at the top level; a missing one returns null even
			// when the user object is complete.
			account.token = jsonResponse.getString("token");
			account.zsToken = jsonResponse.getString("zstoken");
			// Accounts from this parser are tagged with account type 1; fromJsonBasic and
			// fromJsonMinimal leave accountType at 0.
			account.accountType = 1;
			// Without a user key the result carries only the tokens and the account type, with
			// userId and userName left null.
			if (jsonResponse.has("user")) {
				JSONObject jsonUser = jsonResponse.getJSONObject("user");
				account.userId = jsonUser.getString("id");
				account.password = null;
				account.userName = jsonUser.getString("name");
				account.nickname = jsonUser.getString("nickname");
				account.headPortrait = jsonUser.getString("headPortrait");
				account.gender = jsonUser.getInt("gender");
				account.born = jsonUser.getInt("born");
				account.mailAddress = jsonUser.getString("mailaddress");
				account.province = jsonUser.getString("province");
				account.city = jsonUser.getString("city");
				account.district = jsonUser.getString("district");
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parser user: " + e.getMessage());
			account = null;
		}
		return account;
	}

	/**
	 * Reads the same user keys as the nested object in fromJsonFull, but from the top level; no
	 * tokens are set.
	 */
	public static final UserAccount fromJsonBasic(JSONObject object) {
		UserAccount account = new UserAccount();
		try {
			account.userId = object.getString("id");
			account.password = null;
			account.userName = object.getString("name");
			account.nickname = object.getString("nickname");
			account.headPortrait = object.getString("headPortrait");
			account.gender = object.getInt("gender");
			account.born = object.getInt("born");
			account.mailAddress = object.getString("mailaddress");
			account.province = object.getString("province");
			account.city = object.getString("city");
			account.district = object.getString("district");
		} catch (JSONException e) {
			Log.e("rk", "can not parser user: " + e.getMessage());
			account = null;
		}
		return account;
	}

	/**
	 * Needs only id and name; every other field keeps its default, including a null password.
	 */
	public static final UserAccount fromJsonMinimal(JSONObject object) {
		UserAccount account = new UserAccount();
		try {
			account.userId = object.getString("id");
			account.userName = object.getString("name");
		} catch (JSONException e) {
			Log.e("rk", "can not parser user: " + e.getMessage());
			account = null;
		}
		return account;
	}
}
