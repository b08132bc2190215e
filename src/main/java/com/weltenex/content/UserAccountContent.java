package com.weltenex.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weltenex.LoginProfile;
import com.weltenex.WelteNexApplication;
import com.weltenex.auth.AccountAuthenticator;
import com.weltenex.database.tables.TablePartners;
import com.weltenex.database.tables.TableTeamGroups;
import com.weltenex.database.tables.TableUserAccounts;

import org.json.JSONObject;

/** Handles saving of user accounts to the database and stores the LoginProfile. */
public class UserAccountContent {
	private final Context mContext;
	private final AccountManager mAccountManager;

	public UserAccountContent(Context context) {
		mContext = context;
		mAccountManager = AccountManager.get(mContext);
	}

	/** Stores the user account in the database. If it already exists, update it.
	 * The system-wide account is neither renamed nor created. */
	public void storeUserAccount(Context context, UserAccount account) {
		ensurePartnerRowExists(account.loginProfile.partner);
		ensureTeamGroupRowExists(account.loginProfile.teamGroupId, account.loginProfile.partner.id);
		
		long userId = account.id;
		ContentValues values = new ContentValues(4);
		values.put("username", account.username);
		values.put("hashed_password",
				account.hashedPassword);
		values.put("partner_id", account.loginProfile.partner.id);
		values.put("login_profile_json",
				account.loginProfile.raw.toString());
		
		int affectedRows = new QueryBuilder(
				TableUserAccounts._CONTENT_URI).whereUserId(Long.valueOf(userId)).update(
				context, values);
		if (affectedRows == 0) {
			values.put("user_id", userId);
			context.getContentResolver().insert(
					TableUserAccounts._CONTENT_URI, values);
		}
	}
	
	/** If the partner doesn't exist, create it in the partners table */
	private void ensurePartnerRowExists(LoginProfile.Partner partner) {
		ContentValues values = new ContentValues(3);
		values.put("name", partner.name);
		values.put("private", partner.isPrivate ? 1 : 0);
		int affectedRows = new QueryBuilder(TablePartners._CONTENT_URI).whereId(partner.id).update(mContext, values);
		if (affectedRows == 0) {
			values.put("_id", partner.id);
			mContext.getContentResolver().insert(TablePartners._CONTENT_URI, values);
		}
	}

	/** If the teamgroup doesn't exist, create it in the teamgroups table */
	private void ensureTeamGroupRowExists(long teamgroupid, int partnerid) {
		ContentValues values = new ContentValues(3);
		values.put("partner_id", partnerid);
		int affectedRows = new QueryBuilder(TableTeamGroups._CONTENT_URI).whereId(Long.valueOf(teamgroupid)).update(mContext, values);
		if (affectedRows == 0) {
			values.put("_id", teamgroupid);
			mContext.getContentResolver().insert(TableTeamGroups._CONTENT_URI, values);
		}
	}

	/** Remove the user account from the database and remove the system-wide account */
	public void removeUserAccount(Context context, UserAccount userAccount) {
		new QueryBuilder(TableUserAccounts._CONTENT_URI).whereUserId(
				userAccount.id).delete(context);
		mAccountManager.removeAccount(userAccount.account, null, null);
	}

	private UserAccount getUserAccountBlocking(Context context,
			String selection, String[] selectionArgs) {
		Cursor c = new QueryBuilder(TableUserAccounts._CONTENT_URI).select(
				TableUserAccounts._ALL_FIELDS).ignoreNoIds()
				.addSelection(selection, selectionArgs).query(context);
		if (c.moveToNext()) {
			final long userId = c.getLong(c
					.getColumnIndex("user_id"));
			final String username = c.getString(c
					.getColumnIndex("username"));
			final String hashedPassword = c.getString(c
					.getColumnIndex("hashed_password"));
			final String loginProfileJson = c
					.getString(c.getColumnIndex("login_profile_json"));

			try {
				final JSONObject profileObject = new JSONObject(
						loginProfileJson);
				LoginProfile loginProfile = new LoginProfile(profileObject,
						hashedPassword);
				Account account = findAccountWithName(username);
				if (account != null) {
					c.close();
					return new UserAccount(userId,
							username, hashedPassword, account, loginProfile);
				}
			} catch (Exception e) {
				if (!c.isClosed()) {
					c.close();
				}
				WelteNexApplication.LogError(e);
			}
		}

		if (!c.isClosed()) {
			c.close();
		}

		return null;
	}

	/** Search for an account by username in the system-wide accounts.
	 * If it is found, return it, otherwise return null. */
	private Account findAccountWithName(String name) {
		for (Account account : mAccountManager
				.getAccountsByType(AccountAuthenticator.ACCOUNT_TYPE)) {
			if (account.name.equals(name)) {
				return account;
			}
		}

		return null;
	}
	
	/** Return the user that is stored on the device and which has the given id - or user id. */
	public UserAccount getUserAccountBlocking(Context context, long userId) {
		return getUserAccountBlocking(context,
				String.format("%s=?", "user_id"),
				new String[] { Long.toString(userId) });
	}

	/** Return the user that is stored on the device and which has the username */
	public UserAccount getUserAccountBlocking(Context context, String username) {
		return getUserAccountBlocking(context,
				String.format("%s=?", "username"),
				new String[] { username });
	}
	
	public static class UserAccount {
		public final long id, teamGroupId;
		public final int partnerId;
		public final String username, hashedPassword;
		public Account account;
		public final LoginProfile loginProfile;

		public UserAccount(long id, String username, String hashedPassword, Account account, LoginProfile loginProfile) {
			this.id = id;
			this.partnerId = loginProfile.partner.id;
			this.teamGroupId = loginProfile.teamGroupId;
			this.username = username;
			this.hashedPassword = hashedPassword;
			this.account = account;
			this.loginProfile = loginProfile;
		}
		
		@Override
		public String toString() {
			return String.format("UserAccount<%d,%s>", id, username);
		}
	}
}
