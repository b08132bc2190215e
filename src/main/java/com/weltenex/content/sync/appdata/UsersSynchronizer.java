/*
 * Keeps the current partner's local user profiles current from the "loginProfiles" webservice.
 * With a single id given at construction, push downloads and upserts just that profile.
 * pullAfterBulk gathers every user id the local data refers to: friends, group members, debate
 * item authors, challenge parties, comment posters, route creators and competition entrants and
 * team members. It then decides whether a download is due and fetches all profiles in one call,
 * stamping each row with the download time. The id array is cached in userIds on first use and
 * reused for the instance's lifetime; both the staleness query and the download rely on it.
 */
package com.weltenex.content.sync.appdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableComments;
import com.weltenex.database.tables.TableCompetitionEntries;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.tables.TableRoutes;
import com.weltenex.database.tables.TableSocialChallenges;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.database.tables.TableSocialGroups;
import com.weltenex.database.tables.TableUserAccounts;
import com.weltenex.database.tables.TableUsers;
import com.selrolor.tools.DateTools;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class UsersSynchronizer extends AbstractSynchronizer
{
	public static final String CONTENT_ID = "users";
	
	/**
	 * Users that haven't been synced for this amount of time will be synced
	 */
	public static final int SECONDS_BEFORE_STALE = 60 * 60 * 2; 	// 2 hours
	
	/**
	 * Filled once by getAllUserIds and reused afterwards; the staleness query in pullAfterBulk
	 * reads it directly.
	 */
	private long[] userIds = null;
	
	/**
	 * If this is set, only this user will be synced in push
	 */
	Long idToSync;
	
	public UsersSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount userAccount,
			ContentProviderClient provider, SyncResult syncResult)
	{
		super(context, extras, userAccount, provider, syncResult);
	}
	
	public UsersSynchronizer(WelteNexApplication app)
	{
		super(app);
	}
	
	public UsersSynchronizer(WelteNexApplication app, long idToSync)
	{
		super(app);
		this.idToSync = idToSync;
	}
	
	@Override
	public SynchronizerType getType()
	{
		return SynchronizerType.Users;
	}

	@Override
	public void push(SyncResult syncResult, BulkRequest bulkRequest)
			throws RemoteException
	{
		//push for users is only meaningful when a single user is chosen
		if (idToSync != null)
		{
			try
			{
				// Stored as timestamp_downloaded, which pullAfterBulk compares against
				// SECONDS_BEFORE_STALE.
				long nowTimestamp = DateTools.nowCopenhagen().getMillis();
				
				JSONArray ids = new JSONArray();
				ids.put(idToSync);
				
				// Sends a one-element id array.
				LoginProfilesResult result = callWebserviceStream(syncResult, LoginProfilesResult.class, "loginProfiles", "ids", ids);
				// A missing result or profile list ends push without writing anything.
				if(result == null || result.profiles == null)
				{
					return;
				}
				else
				{
					// One slot per returned profile; index fills them in list order.
					ContentValues[] usersToInsert = new ContentValues[result.profiles.size()];
					int index = 0;
					for (final LoginProfilesSingleResult p : result.profiles)
					{
						ContentValues values = new ContentValues(12);
						// Insert-or-replace flag, so existing users with the same _id are
						// overwritten.
						values.put("__sql_insert_or_replace", true);
						
						values.put("_id", p.id);
						values.put("birthday", p.birthday);
						values.put("partner_id", getUserAccount().partnerId);
						
						values.put("image_url", p.image_url);
						values.put("username", p.username);
						values.put("firstname", p.firstname);
						values.put("lastname", p.lastname);
						values.put("cccid", p.cccid);
						values.put("gender", p.gender);
						values.put("display_name", p.display_name);
						values.put("timestamp_downloaded", nowTimestamp);

						usersToInsert[index++] = values;
					}
					getProvider().getContentResolver().bulkInsert(TableUsers._CONTENT_URI, usersToInsert);
				}
			}
			catch (final Throwable e)
			{
				Log.e("", "", e);
			}
		}
	}

	@Override
	public void pull(SyncResult syncResult, BulkRequest bulkRequest)
			throws RemoteException
	{}

	@Override
	public void pullAfterBulk(SyncResult syncResult)
			throws Throwable
	{
		// Called outside the try, so a RemoteException from the id queries leaves this method
		// instead of being logged.
		long[] idsArray = getAllUserIds();
		try
		{
			// With no ids there is nothing to fetch, and the static timestamp is left unchanged.
			if (idsArray.length == 0)
			{
				return;
			}
			
			long nowTimestamp = DateTools.nowCopenhagen().getMillis();
			
			// Even when shouldPull() is false, a download still happens if the content is over two
			// hours old and the stored rows are incomplete or aged.
			if (!shouldPull())
			{
				// Fresh content (younger than two hours) ends the method here.
				if(!getHelper().staticContentIsOlderThan(CONTENT_ID, SECONDS_BEFORE_STALE))
				{
					return;
				}
				else
				{
					//if already existing users aren't stale it's not time to update, but
					//the local database is still missing existing users, simply download all users immediately
					Cursor c = new QueryBuilder(TableUsers._CONTENT_URI)
													.wherePartnerId(getUserAccount().partnerId)
													.select("COUNT(*) as count",
													String.format("MIN(%s) as oldest", "timestamp_downloaded"))
													.whereColumnValueInSet("_id", userIds)
													.query(getProvider());
					
					// An aggregate query returns one row, even when no users match.
					c.moveToNext();
					int count = c.getInt(0);
					long oldestTimestamp = c.getLong(1);
					// Example: now 10,000,000 ms and oldest 2,800,000 ms give 7200 s, which is not
					// below 7200, so all profiles are downloaded.
					long ageOfOldestEntryInSeconds = (nowTimestamp - oldestTimestamp) / 1000;
					
					c.close();
					
					logDebug("UsersSynchronizer count: %d, oldest: %d, age: %d", count, oldestTimestamp, ageOfOldestEntryInSeconds);
					logDebug("%d >= %d && %d < %d", count, userIds.length, ageOfOldestEntryInSeconds, SECONDS_BEFORE_STALE);
					
					// Returns early only when every id has a row and even the oldest row is
					// younger than two hours.
					if (!(count >= userIds.length && ageOfOldestEntryInSeconds < SECONDS_BEFORE_STALE))
					{
						//some users are missing and/or some are too old
						//do nothing, download all profiles
					}
					else
					{
						return;
					}
				}
			}
			
			// Every gathered id goes into a single request.
			JSONArray ids = new JSONArray();
			for (long id : idsArray)
			{
				ids.put(id);
			}
			LoginProfilesResult result = callWebserviceStream(syncResult, LoginProfilesResult.class, "loginProfiles", "ids", ids);
			// A null result returns before the timestamp is set, so the next sync tries again.
			if(result == null)
			{
				return;
			}
			else
			{
				// A null profile list writes nothing, but it still falls through to set the
				// timestamp below.
				if (result.profiles != null)
				{
					ContentValues[] usersToInsert = new ContentValues[result.profiles.size()];
					int index = 0;
					for (final LoginProfilesSingleResult p : result.profiles)
					{
						ContentValues values = new ContentValues(12);
						values.put("__sql_insert_or_replace", true);
						
						values.put("_id", p.id);
						values.put("birthday", p.birthday);
						values.put("partner_id", getUserAccount().partnerId);
						
						values.put("image_url", p.image_url);
						values.put("username", p.username);
						values.put("firstname", p.firstname);
						values.put("lastname", p.lastname);
						values.put("cccid", p.cccid);
						values.put("gender", p.gender);
						values.put("display_name", p.display_name);
						values.put("timestamp_downloaded", nowTimestamp);

						usersToInsert[index++] = values;
					}
					getProvider().getContentResolver().bulkInsert(TableUsers._CONTENT_URI, usersToInsert);
				}
			}
		}
		catch (final Throwable e)
		{
			Log.e("", "", e);
			// Returning skips the timestamp update, so a failed download does not mark the content
			// fresh.
			return;
		}
		
		// Reached only after a download call without error (the early returns skip it), which
		// restarts the two-hour window.
		getHelper().setStaticContentLastUpdatedNow(CONTENT_ID);
	}
	
	@SuppressWarnings("unused")
	private static class LoginProfilesResult extends ContentHelper.WebserviceResult
	{
		public List<LoginProfilesSingleResult> profiles;

		@Override
		public String toString()
		{
			// Reports 0 profiles when the list is null.
			return String.format("%s (%d profiles)", this.getClass().getSimpleName(),
								 (profiles != null ? profiles.size() : 0));
		}
	}
	
	@SuppressWarnings("unused")
	private static class LoginProfilesSingleResult
	{
		/**
		 * Each field is copied into the matching users-table column in push and pullAfterBulk.
		 */
		public long id;
		public long birthday;
		public String image_url;
		public String username;
		public String firstname;
		public String lastname;
		public int cccid;
		public String gender;
		public String display_name;
	}
	
	/**
	 * Get the distinct IDs of all users that should be downloaded
	 * @throws RemoteException 
	 */
	private long[] getAllUserIds() throws RemoteException
	{
		if (userIds == null) // not locally cached
		{
			//add all user accounts
			Cursor c = new QueryBuilder(TableUserAccounts._CONTENT_URI)
							.select("user_id")
							.wherePartnerId(getUserAccount().partnerId)
							.query(getProvider());
			
			// The account user ids are not added to the result set; they only narrow the challenge
			// queries below.
			long[] userAccountIds = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++)
			{
				userAccountIds[i] = c.getLong(0);
			}
			
			//add friends
			Set<Long> ids = new HashSet<Long>();
			// Collecting into a Set drops duplicates across all the sources that follow.
			for (final long friendId : getUserAccount().loginProfile.friendIds)
			{
				ids.add(friendId);
			}
			
			//add any of the users found amongst the following
			addDistinctUserIdsFromGroupsAndTopics(ids);
			addDistinctUserIdsWithUsers(ids, userAccountIds, TableSocialChallenges._CONTENT_URI, "sender_id");
			addDistinctUserIdsWithUsers(ids, userAccountIds, TableSocialChallenges._CONTENT_URI, "receiver_id");
			addDistinctUserIdsWithPartner(ids, TableComments._CONTENT_URI, "poster_id");
			addDistinctUserIdsWithPartner(ids, TableRoutes._CONTENT_URI, "creator_id");
			addDistinctUserIdsWithPartner(ids, TableCompetitionEntries._CONTENT_URI, "user_id");
			addDistinctUserIdsWithPartner(ids, TableCompetitionTeamMembers._CONTENT_URI, "user_id");
			
			// Converts the set to an array; the order follows HashSet iteration and is
			// unspecified.
			long[] r = new long[ids.size()];
			int i = 0;
			for (Long id : ids)
			{
				r[i++] = id;
			}
			
			// Caches the result, so later calls return it without querying again.
			userIds = r;
			
			c.close();
			return r;
		}
		else // locally cached
		{
			return userIds;
		}
	}

	private void addDistinctUserIdsWithPartner(Set<Long> ids, Uri uri, String column) throws RemoteException
	{
		// Adds every distinct value of the column among the partner's rows.
		Cursor c = new QueryBuilder(uri)
						.wherePartnerId(getUserAccount().partnerId)
						.select(String.format("DISTINCT %s", column))
						.query(getProvider());
		
		while (c.moveToNext())
		{
			ids.add(c.getLong(0));
		}
		
		c.close();
	}
	
	private void addDistinctUserIdsWithUsers(Set<Long> ids, long[] userIds, Uri uri, String column) throws RemoteException
	{
		// Selects the column from rows whose user_id is one of the account ids; sender_id and
		// receiver_id are each read this way.
		Cursor c = new QueryBuilder(uri)
						.ignoreNoIds()
						.whereColumnValueInSet("user_id", userIds)
						.select(String.format("DISTINCT %s", column))
						.query(getProvider());						
		
		while (c.moveToNext())
		{
			ids.add(c.getLong(0));
		}
		
		c.close();
	}
	
	private void addDistinctUserIdsFromGroupsAndTopics(Set<Long> ids) throws RemoteException
	{
		//groups
		Cursor cursorGroups = new QueryBuilder(TableSocialGroups._CONTENT_URI)
				.whereTeamGroupId(getUserAccount().loginProfile.teamGroupId)
				.select("_id")
				.query(getProvider());
		
		// Sized to the group count; filled in cursor order.
		int[] groupIds = new int[cursorGroups.getCount()];
		for (int i = 0; cursorGroups.moveToNext(); i++)
			groupIds[i] = cursorGroups.getInt(0);
		cursorGroups.close();
		
		// Members of the team's groups.
		Cursor c = new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
						.ignoreNoIds()
						.select(String.format("DISTINCT %s", "user_id"))
						.whereColumnValueInSet("group_id", groupIds)
						.query(getProvider());
		
		while (c.moveToNext())
		{
			ids.add(c.getLong(0));
		}
		c.close();
		
		//debate topics
		c = new QueryBuilder(TableSocialDebatTopicItems._CONTENT_URI)
				.ignoreNoIds()
				.select(String.format("DISTINCT %s", "user_id"))
				.whereColumnValueInSet("parent_group", groupIds)
				.query(getProvider());
		
		while (c.moveToNext())
		{
			ids.add(c.getLong(0));
		}
		c.close();
	}
}
