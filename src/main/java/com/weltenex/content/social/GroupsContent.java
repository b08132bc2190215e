/*
 * Creates, joins and leaves social groups, loads their discussion topics, and sends new comments,
 * working against a remote webservice and local content-provider tables. Each remote operation
 * passes a WebserviceCallback to app.webservice.call. Its getRequestObject builds the JSON
 * request, parseResultOnBackgroundThread writes the response rows locally, and parseResult reports
 * to the caller's callback. Create and join report only after a GroupsSynchronizer sync finishes.
 * Topic refreshes store a per-group last-updated timestamp under a content id built from the group
 * id, and the next request for that group sends it back. Read methods query the local tables
 * through QueryBuilder and wrap rows in DebatGroup or DebatTopic. After a join or leave, a
 * filtered group-id set is recomputed and written back as a user object.
 */
package com.weltenex.content.social;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.entities.EntityContent;
import com.weltenex.content.sync.AsyncSyncTask;
import com.weltenex.content.sync.appdata.UsersSynchronizer;
import com.weltenex.content.sync.userdata.GroupsSynchronizer;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.database.tables.TableSocialGroups;
import com.weltenex.modules.social.ViewPostsActivity;
import com.weltenex.webservice.WebserviceCallError;
import com.weltenex.webservice.WebserviceCallback;
import com.weltenex.webservice.json.JSONTask;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsContent {
	
	/**
	 * Values of the type_id column. DEBAT is excluded from the special-groups filter set, and
	 * TEAM_PRIVATE selects the team's private group in getTeamPrivateGroup.
	 */
	public static final int GROUP_TYPE_ID_GROUP = 0;
	public static final int GROUP_TYPE_ID_DEBAT = 1;
	public static final int GROUP_TYPE_ID_TEAM_PRIVATE = 2;

	/**
	 * Builds the per-group key for the last-updated timestamp. For example, group 42 gives
	 * "social_group_42_statuses", and the same key is used when reading and when storing the
	 * timestamp.
	 */
	private static final String CONTENT_GROUP_STATUSES_FORMAT = "social_group_%d_statuses";
	/**
	 * The array key and the user-object id under which setFilteredGroupIds stores the set, giving
	 * {"groupids":[...]}.
	 */
	private static final String ARRAY_ID_FILTERED_GROUP_IDS = "groupids";
	private static final String OBJECT_ID_FILTERED_GROUP_IDS = "social.groups_filter_ids";
	private final WelteNexApplication app;
	
	public GroupsContent(WelteNexApplication app) {
		this.app = app;		
	}
	
	/**
	 * Sends userStatusGroupAdd, then inserts the returned group and its member rows locally. A
	 * sync follows, and only after it does operationCompleted receive the new id.
	 */
	public void createGroup(Context context, final String title, final boolean isPrivate, final GroupOperationCallback callback) {
		app.webservice.call(context, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int callId, Object customObjectFromCall) {
				return JSONTask.StandardRequest("userStatusGroupAdd",
						"title", title,
						"private", isPrivate);
			}
			
			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int callId, Object customObjectFromCall) {
				Long insertedId = null;

				// A null result or a server Alert writes nothing and leaves insertedId null, which
				// parseResult later casts and hands on.
				if (result != null && !result.has("Alert")) {
					// A response without "id" yields 0 here.
					final long newGroupId = result.optInt("id");
					insertedId = newGroupId;
					ContentValues cv = new ContentValues();
					cv.put("_id", newGroupId);
					cv.put("team_group_id", app.getTeamGroupId());
					cv.put("title", result.optString("title"));
					cv.put("creator_id", result.optLong("creator_id"));
					cv.put("description", "");
					cv.put("rank", 0);
					cv.put("type_id", result.optInt("type_id"));
					// Stored as true only when the key is present and its value is true; a missing
					// key counts as public.
					cv.put("private", result.has("private") && result.optBoolean("private") ? true : false);
					cv.put("timestamp_added", result.optLong("timestamp_added"));
					// For a freshly created group, the modified time is set to the added time.
					cv.put("timestamp_modified", result.optLong("timestamp_added"));
					context.getContentResolver().insert(TableSocialGroups._CONTENT_URI, cv);
					// Each array entry is a user id and becomes one membership row for the new
					// group.
					JSONArray users = result.optJSONArray("users");
					if (users != null) {
						for (int i = 0; i < users.length(); i++) {
							cv = new ContentValues();
							cv.put("group_id", newGroupId);
							cv.put("user_id", users.optLong(i));
							context.getContentResolver().insert(TableSocialGroupMembers._CONTENT_URI, cv);
						}
					}
				}

				return insertedId;
			}

			@Override
			public void parseResult(JSONObject result, final Object customObjectFromParseOnBackgroundThread, int callId, Object customObjectFromCall) {
				if (callback == null) {
					return;
				}
				// A server-side failure arrives as an Alert object; its "message" text is wrapped
				// as a remote error.
				if (result.has("Alert")) {
					String message = result.optJSONObject("Alert").optString("message");

					callback.error(WebserviceCallError.RemoteError(message));
				} else {
					// The caller is told only once the groups sync has finished. The id it
					// receives comes from the background parse step's return value.
					app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
						
						@Override
						public void syncDoneOrErrorMessage(String errorMessage) {
							if (callback == null) {
								return;
							}
							callback.operationCompleted((Long)customObjectFromParseOnBackgroundThread);
						}
					}, new GroupsSynchronizer(app));
				}
			}
			
			@Override
			public void onError(WebserviceCallError error, int callId, Object customObjectFromCall) {
				if (callback == null) {
					return;
				}
				callback.error(error);
			}
		});
	}
	
	/**
	 * Sends userStatusGroupUserAdd for the current user. On success it adds a local membership row
	 * and syncs groups. It then adds the group to the filtered set before reporting.
	 */
	public void joinGroup(Context context, final long groupId, final GroupOperationCallback callback) {
		app.webservice.call(context, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int callId, Object customObjectFromCall) {
				return JSONTask.StandardRequest("userStatusGroupUserAdd",
						"id", groupId);
			}
			
			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int callId, Object customObjectFromCall) {
				if (!result.has("Alert")) {
					// The row is inserted only when none exists for this user and group, so
					// repeated joins never duplicate the membership row.
					int count = new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
						.whereUserId(app.getUserId_2())
						.whereColumnEquals("group_id", groupId)
						.queryCount(context);
					if (count == 0) {
						ContentValues cv = new ContentValues(2);
						cv.put("group_id", groupId);
						cv.put("user_id", app.getUserId_2());
						context.getContentResolver().insert(TableSocialGroupMembers._CONTENT_URI, cv);
					}
				}
				
				return null;
			}

			@Override
			public void parseResult(JSONObject result, Object customObjectFromParseOnBackgroundThread, int callId, Object customObjectFromCall) {
				if (callback == null) {
					return;
				}
				if (result.has("Alert")) {
					String message = result.optJSONObject("Alert").optString("message");

					callback.error(WebserviceCallError.RemoteError(message));
				} else {
					app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
						
						@Override
						public void syncDoneOrErrorMessage(String errorMessage) {
							// Because getFilteredGroupIds recomputes the set from local tables,
							// the stored set is the freshly derived one plus this group.
							Set<Long> filteredIds = getFilteredGroupIds();
							filteredIds.add(groupId);
							setFilteredGroupIds(filteredIds);
							
							callback.operationCompleted(groupId);
						}
					}, new GroupsSynchronizer(app));
				}
			}
			
			@Override
			public void onError(WebserviceCallError error, int callId, Object customObjectFromCall) {
				if (callback == null) {
					return;
				}
				callback.error(error);
			}
		});
	}
	
	/**
	 * Sends userStatusGroupUserRemove and then deletes only the current user's membership row for
	 * this group. Unlike joinGroup, it reports without starting a sync.
	 */
	public void leaveGroup(Context context, final long groupId, final GroupOperationCallback callback) {
		app.webservice.call(context, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int callId, Object customObjectFromCall) {
				return JSONTask.StandardRequest("userStatusGroupUserRemove", "id", groupId);
			}
			
			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int callId, Object customObjectFromCall) {
				if (!result.has("Alert")) {
					new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
							.whereUserId(app.getUserId_2())
							.whereColumnEquals("group_id", groupId)
							.delete(context);
				}

				return null;
			}

			@Override
			public void parseResult(JSONObject result, Object customObjectFromParseOnBackgroundThread, int callId, Object customObjectFromCall) {
				if (callback == null) {
					return;
				}
				if (result.has("Alert")) {
					String message = result.optJSONObject("Alert").optString("message");
					
					callback.error(WebserviceCallError.RemoteError(message));
				} else {
					// The id is removed explicitly, because in special-groups mode the set comes
					// from the groups table and would otherwise still contain this group.
					Set<Long> filteredIds = getFilteredGroupIds();
					filteredIds.remove(groupId);
					setFilteredGroupIds(filteredIds);

					callback.operationCompleted(groupId);
				}
			}
			
			@Override
			public void onError(WebserviceCallError error, int callId, Object customObjectFromCall) {
				if (callback == null) {
					return;
				}
				callback.error(error);
			}
		});
	}

	/**
	 * Computes three counts synchronously and passes them to the callback on the calling thread.
	 * They are the groups the current user belongs to, the groups in the current team group that
	 * the user created, and the total membership rows across those created groups.
	 */
	public void getStatistics(Context context, GetStatisticsCallback callback) {
		long currentUserId = app.profileManager.getCurrentUserId();
		int myGroupCount = new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
							.whereUserId(currentUserId)
							.queryCount(context);
		Cursor c = new QueryBuilder(TableSocialGroups._CONTENT_URI)
						.whereTeamGroupId(app.getTeamGroupId())
						.select("_id")
						.whereColumnEquals("creator_id", currentUserId)
						.query(context);

		// The array is sized from the cursor count and filled in cursor order, one id per row.
		Long[] groupIdsCreatedByMe = new Long[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			groupIdsCreatedByMe[i++] = c.getLong(0);
		}
		int myGroupsCount = groupIdsCreatedByMe.length;
		c.close();

		int membersCount = 0;
		// The membership query is skipped when the user created no groups, so
		// whereColumnValueInSet never receives an empty array. For example, created groups 3 and 7
		// with 4 and 2 members give membersCount 6.
		if (myGroupsCount > 0) {
			membersCount = new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
								.ignoreNoIds()
								.whereColumnValueInSet("group_id", groupIdsCreatedByMe)
								.queryCount(context);
		}
		callback.statisticsRetrieved(myGroupCount, myGroupsCount, membersCount);
	}
	
	/**
	 * Runs one count query per group the user belongs to and sums the results. For example, groups
	 * with 5 and 3 members report (2, 8).
	 */
	public void getGroupInfo(Context context, GetGroupInfoCallback callback) {
		long[] myGroupsIds = getMyGroupIds();
		int membersCount = 0;
		for (int i = 0; i < myGroupsIds.length; i++) {
			membersCount += new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
						.select("group_id")
						.ignoreNoIds()
						.whereColumnEquals("group_id", myGroupsIds[i])
						.queryCount(context);
		}
		callback.groupsInfoRetrieved(myGroupsIds.length, membersCount);
	}
	
	/**
	 * Returns the group ids of the current user's membership rows, in cursor order, using the
	 * application as the query context.
	 */
	public long[] getMyGroupIds() {
		long myUserId = app.profileManager.getCurrentUserId();
		Cursor c = new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
							.select("group_id")
							.whereUserId(myUserId)
							.query(app);
		long[] result = new long[c.getCount()];
		int i = 0;
		while (c.moveToNext()) {
			result[i++] = c.getLong(0);
		}
		c.close();
		return result;
	}
	
	/**
	 * Looks the group up by id, restricted to the current team group. It returns null when the
	 * group is absent or belongs to another team group, and otherwise builds the result from the
	 * first row.
	 */
	public DebatGroup getGroup(long groupId) {
		DebatGroup result = null;
		Cursor c = new QueryBuilder(TableSocialGroups._CONTENT_URI)
							.select(TableSocialGroups._ALL_FIELDS)
							.whereColumnEquals("_id", groupId)
							.whereTeamGroupId(app.getTeamGroupId())
							.whereId(groupId)
							.query(app);
		Log.i("", "GET GROUP RESULTS: " + c.getCount());
		if (c.moveToFirst()) {
			result = DebatGroup.fromCursor(c);
		}
		c.close();
		return result;
	}
	
	/**
	 * Receives the number of groups the user belongs to and the summed member count across them.
	 */
	public interface GetGroupInfoCallback {
		public void groupsInfoRetrieved(int groupCount, int memberCount); 
	}
	
	/**
	 * Receives membership count, created-group count and member rows across created groups, in
	 * that order.
	 */
	public interface GetStatisticsCallback {
		public void statisticsRetrieved(int myGroupCount, int createdGroupCount, int memberCount);
	}
	
	/**
	 * Gets either the affected group id on success, or an error, which is either a transport error
	 * or a remote Alert message.
	 */
	public interface GroupOperationCallback {
		public void operationCompleted(long groupId);
		public void error(WebserviceCallError error);
	}
	
	/**
	 * An immutable snapshot of one groups-table row. Member queries run against the live tables
	 * each time they are called, so their results are never cached.
	 */
	public static class DebatGroup {
		public final long id;
		public final String title;
		public final long creatorId;
		public final String description;
		public final int rank;
		public final int typeId;
		public final boolean isPrivate;
		public final String imageUrl;
		public final long timestampAdded;
		public final long timestampModified;
		/**
		 * Boxed so that a null team_id column stays null instead of becoming a number.
		 */
		public final Long teamId;
		
		public DebatGroup(long id, String title, long creatorId, String description, int rank, int typeId, boolean isPrivate, String imageUrl, long timestampAdded, long timestampModified, Long teamId) {
			this.id = id;
			this.title = title;
			this.creatorId = creatorId;
			this.description = description;
			this.rank = rank;
			this.typeId = typeId;
			this.isPrivate = isPrivate;
			this.imageUrl = imageUrl;
			this.timestampAdded = timestampAdded;
			this.timestampModified = timestampModified;
			this.teamId = teamId;
		}
		
		public int getMemberCount(Context context) {
			return new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
					.ignoreNoIds()
					.whereColumnEquals("group_id", id)
					.queryCount(context);
		}
		
		/**
		 * True when at least one membership row links this user to this group.
		 */
		public boolean isUserMember(Context context, long userId) {
			return new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
						.whereUserId(userId)
						.whereColumnEquals("group_id", id)
						.queryCount(context) != 0;
		}
		
		/**
		 * Columns are found by name, so the cursor must select all of them, as _ALL_FIELDS does.
		 * The private column holds an int, and any nonzero value means private.
		 */
		public static DebatGroup fromCursor(Cursor c) {
			int teamIdColumnPos = c.getColumnIndex("team_id");
			return new DebatGroup(c.getLong(c.getColumnIndex("_id")), 
					  			  c.getString(c.getColumnIndex("title")),
					  			  c.getLong(c.getColumnIndex("creator_id")),
					  			  c.getString(c.getColumnIndex("description")),
					  			  c.getInt(c.getColumnIndex("rank")),
					  			  c.getInt(c.getColumnIndex("type_id")),
					  			  c.getInt(c.getColumnIndex("private")) != 0,
					  			  c.getString(c.getColumnIndex("image_url")),
					  			  c.getLong(c.getColumnIndex("timestamp_added")),
					  			  c.getLong(c.getColumnIndex("timestamp_modified")),
					  			  c.isNull(teamIdColumnPos) ? null : c.getLong(teamIdColumnPos));
		}
	}
	
	/**
	 * One stored status or comment in a group's discussion. The raw attachments JSON text is kept
	 * as-is and parsed only when first requested.
	 */
	public static class DebatTopic {
		public final long id;
		public final String text;
		public final long userId;
		public final long parentGroupId;
		/**
		 * Set to -1 for top-level topics; the parser uses that default when "parentid" is missing.
		 */
		public final long parentTopicItemId;
		public final long timestampCreated;
		public final boolean isPrivate;
		public final long teamId;
		public final String attachments;

		/**
		 * Lazily filled cache. After the first getAttachments call parses the string, later calls
		 * return the same array.
		 */
		private EntityContent.Entity[] mAttachments = null;
		
		public DebatTopic(long id, String text, long userId, 
				long parentGroupId, long parentTopicItemId,
				long timestampCreated, boolean isPrivate, long teamId, String attachments) {
			this.id = id;
			this.text = text;
			this.userId = userId;
			this.parentGroupId = parentGroupId;
			this.parentTopicItemId = parentTopicItemId;
			this.timestampCreated = timestampCreated;
			this.isPrivate = isPrivate;
			this.teamId = teamId;
			this.attachments = attachments;
		}

		public EntityContent.Entity[] getAttachments(WelteNexApplication app) {
			ensureAttachments(app);
			return mAttachments;
		}

		/**
		 * Checks only the raw string, without parsing; fromCursor turns a null column into "" so
		 * that this returns false.
		 */
		public boolean hasAttachments() {
			return !TextUtils.isEmpty(attachments);
		}

		private void ensureAttachments(WelteNexApplication app) {
			if (mAttachments == null) {
				mAttachments = AttachmentsContent.getAttachmentsFromString(app, attachments);
			}
		}

		/**
		 * A null attachments column becomes an empty string, which hasAttachments treats as no
		 * attachments.
		 */
		public static DebatTopic fromCursor(Cursor c) {
			int attachmentsColumn = c.getColumnIndex("attachments");

			return new DebatTopic(c.getLong(c.getColumnIndex("_id")),
					c.getString(c.getColumnIndex("text")),
					c.getLong(c.getColumnIndex("user_id")),
					c.getLong(c.getColumnIndex("parent_group")),
					c.getLong(c.getColumnIndex("parent_topic_item")),
					c.getLong(c.getColumnIndex("added")),
					c.getInt(c.getColumnIndex("private")) != 0,
					c.getLong(c.getColumnIndex("team_id")),
					c.isNull(attachmentsColumn) ? "" : c.getString(attachmentsColumn));
		}
	}
	
	/**
	 * topicRefreshed receives the whole array of requested ids, whatever the response contained
	 * for each.
	 */
	public interface RefreshGroupsCallback {
		public void topicRefreshed(long[] groupIds);
		public void error(WebserviceCallError error);		
	}
	
	public interface RefreshTopicCallback {
		public void topicRefreshed(long groupId);
		public void error(WebserviceCallError error);
	}
	
	public interface SendCommentCallback {
		public void commentSent();
		public void commentSendingFailed(WebserviceCallError error);
	}
	
	/**
	 * Reads the stored timestamp for this group before the call and sends it as
	 * timestamp_updated_last. Statuses are stored in the background step. A UsersSynchronizer sync
	 * then runs, and the callback fires once it ends, even when it ends with an error message.
	 */
	public void refreshTopics(Activity activity, final long groupId, final RefreshTopicCallback callback) {
		String contentId = String.format(CONTENT_GROUP_STATUSES_FORMAT, groupId);
		final long timestampUpdatedLast = app.content.getStaticContentLastUpdated(contentId);
		app.webservice.call(activity, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int callId, Object customObjectFromCall) {
				return JSONTask.StandardRequest("userStatuses", 
						"groupid", groupId, 
						"timestamp_updated_last", timestampUpdatedLast);
			}
			
			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int callId, Object customObjectFromCall) {
				parseTopicResultOnBackgroundThread(result);
				return null;
			}
			
			@Override
			public void parseResult(JSONObject result, Object customObjectFromParseOnBackgroundThread, int callId, Object customObjectFromCall) {
				app.startSyncTask(new AsyncSyncTask.SyncDoneListener() {
					
					@Override
					public void syncDoneOrErrorMessage(String errorMessage) {
						if (callback == null) {
							return;
						}
						callback.topicRefreshed(groupId);
					}
				}, new UsersSynchronizer(app));
			}
			
			@Override
			public void onError(WebserviceCallError error, int callId, Object customObjectFromCall) {
				if (callback == null) {
					return;
				}
				callback.error(error);
			}
		});
	}
	
	/**
	 * Copies the set into an array in iteration order and delegates to the array overload.
	 */
	public void refreshGroups(Activity activity, Set<Long> groupIds, final RefreshGroupsCallback callback) {
		long[] groupIdArray = new long[groupIds.size()];
		int i = 0;
		for (long id : groupIds) {
			groupIdArray[i++] = id;
		}
		refreshGroups(activity, groupIdArray, callback);
	}

	/**
	 * Refreshes several groups with a single bulk request. All timestamps are read up front on the
	 * calling thread, before the request is built.
	 */
	public void refreshGroups(Activity activity, final long[] groupIds, final RefreshGroupsCallback callback) {
		final String[] contentIds = new String[groupIds.length];
		final long[] timestampsUpdatedLast = new long[groupIds.length];

		for (int i = 0; i < groupIds.length; i++) {
			contentIds[i] = String.format(CONTENT_GROUP_STATUSES_FORMAT, groupIds[i]);
			timestampsUpdatedLast[i] = app.content.getStaticContentLastUpdated(contentIds[i]);
		}

		app.webservice.call(activity, new WebserviceCallback() {

			@Override
			public JSONObject getRequestObject(int callId, Object customObjectFromCall) {
				// Adds one userStatuses action per group, each tagged with response_key "g_<id>",
				// for example "g_12" for group 12. The response is then keyed the same way.
				JSONArray actions = new JSONArray();

				try {
					for (int i = 0; i < groupIds.length; i++) {
						JSONObject action = new JSONObject();
						action.put("action", "userStatuses");
						action.put("groupid", groupIds[i]);
						action.put("timestamp_updated_last", timestampsUpdatedLast[i]);
						action.put("response_key", "g_" + groupIds[i]);
						actions.put(action);
					}
				} catch (JSONException e) {
					app.logError(e);
				}

				return JSONTask.StandardRequest("bulk", "actions", actions);
			}

			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int callId, Object customObjectFromCall) {
				// Only keys starting with "g_" whose value is an object are parsed; every other
				// response entry is ignored.
				Iterator<?> iterator = result.keys();

				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					Object val = result.opt(key);

					if (key.startsWith("g_") && val instanceof JSONObject) {
						parseTopicResultOnBackgroundThread((JSONObject) val);
					}
				}

				return null;
			}

			@Override
			public void parseResult(JSONObject result, Object customObjectFromParseOnBackgroundThread,
					int callId, Object customObjectFromCall) {
				// No sync runs here, unlike in refreshTopics, and every requested id is reported
				// back.
				if (callback != null) {
					callback.topicRefreshed(groupIds);
				}
			}

			@Override
			public void onError(WebserviceCallError error, int callId, Object customObjectFromCall) {
				if (callback != null) {
					callback.error(error);
				}
			}
		});
	}

	/**
	 * Stores one userStatuses response. The response must contain groupid, timestamp_updated_last
	 * and statuses, or it is ignored. An empty statuses array also returns early, which leaves the
	 * stored timestamp unchanged.
	 */
	private void parseTopicResultOnBackgroundThread(JSONObject result) {
		if (result == null ||
				!(result.has("groupid") && result.has("timestamp_updated_last") && result.has("statuses"))) {
			return;
		}

		JSONArray statuses = result.optJSONArray("statuses");
		if (statuses.length() == 0) {
			return;
		}

		long groupId = result.optLong("groupid");

		long timestampUpdatedLast = result.optLong("timestamp_updated_last");
		String contentId = String.format(CONTENT_GROUP_STATUSES_FORMAT, groupId);

		ContentValues[] cvs = new ContentValues[statuses.length()];

		for (int i = 0; i < statuses.length(); i++) {
			JSONObject topic = statuses.optJSONObject(i);
			ContentValues cv = new ContentValues(10);
			// A flag key sent with every row to the provider's bulkInsert alongside the real
			// columns.
			cv.put("__sql_insert_or_replace", true);
			cv.put("_id", topic.optLong("id"));
			cv.put("parent_group", topic.optLong("groupid"));
			cv.put("parent_topic_item", topic.optLong("parentid", -1));
			cv.put("text", topic.optString("text"));
			cv.put("user_id", topic.optLong("userid"));
			cv.put("added", topic.optLong("timestamp_added"));
			// Attachments are stored as JSON array text, or null when the key is absent.
			cv.put("attachments", topic.has("attachments") ? topic.optJSONArray("attachments").toString() : null);
			boolean isPrivate = topic.optBoolean("private");
			cv.put("private", isPrivate ? 1 : 0);
			// team_id is written only for private topics.
			if (isPrivate) {
				cv.put("team_id", topic.optLong("teamid"));
			}
			cvs[i] = cv;
		}

		// The timestamp is saved only after the rows are inserted. Saving it first would let a
		// failed insert still advance the value sent with the next request.
		app.getContentResolver().bulkInsert(TableSocialDebatTopicItems._CONTENT_URI, cvs);
		app.content.setStaticContentLastUpdated(contentId, timestampUpdatedLast);
	}
	
	/**
	 * Posts a new status with userStatusAdd. A parentCommentId of -1 means a top-level comment;
	 * each attachment is sent as its entity code and id.
	 */
	public void sendComment(Activity activity, final String comment, final long groupId,
							final long parentCommentId, final boolean isPrivate, 
							final EntityContent.Entity[] attachments,
							final SendCommentCallback callback) {
		app.webservice.call(activity, new WebserviceCallback() {
			@Override
			public JSONObject getRequestObject(int callId, Object customObjectFromCall) {
				JSONObject status = new JSONObject();
				try {
					status.put("text", comment);
					status.put("groupid", groupId);
					status.put("private", isPrivate);
					
					if (parentCommentId != -1) {
						status.put("parentid", parentCommentId);
					}

					if (attachments != null && attachments.length > 0) {
						JSONArray arr = new JSONArray();
						for (EntityContent.Entity e: attachments) {
							JSONObject at = new JSONObject();
							at.put("entitycode", e.entityCode);
							at.put("entityid", e.entityId);

							arr.put(at);
						}
						status.put("attachments", arr);
					}
				} catch (Exception e) {
					app.logError(e);
				}
				return JSONTask.StandardRequest("userStatusAdd", "status", status);
			}
			
			@Override
			public Object parseResultOnBackgroundThread(JSONObject result, int callId, Object customObjectFromCall) {
				// The response goes through the same topic parser, so the new status is stored
				// locally only if the response carries groupid, timestamp_updated_last and
				// statuses.
				parseTopicResultOnBackgroundThread(result);
				return null;
			}
			
			@Override
			public void parseResult(JSONObject result, Object customObjectFromParseOnBackgroundThread, int callId, Object customObjectFromCall) {
				// A remote Alert is reported through commentSendingFailed, the same method that
				// transport errors use.
				if (result.has("Alert")) {
					String error = result.optJSONObject("Alert").optString("message");
					if (callback != null) {
						callback.commentSendingFailed(WebserviceCallError.RemoteError(error));
					}
				} else {
					if (callback != null) {
						callback.commentSent();
					}
				}
			}
			
			@Override
			public void onError(WebserviceCallError error, int callId, Object customObjectFromCall) {
				if (callback != null) {
					callback.commentSendingFailed(error);
				}
			}
		}, activity.getString(R.string.vent_venligst));
	}
	
	/**
	 * Looks up a topic by id alone and returns null when no row matches.
	 */
	public DebatTopic getDebatTopic(long id) {
		Cursor c = new QueryBuilder(TableSocialDebatTopicItems._CONTENT_URI)
							.select(TableSocialDebatTopicItems._ALL_FIELDS)
							.whereId(id)
							.query(app);
		DebatTopic result = null;
		
		if (c.moveToFirst()) {
			result = DebatTopic.fromCursor(c);
		}
		c.close();
		return result;
	}
	
	/**
	 * Filters by team id, not team group id, and returns the first private-team group found, or
	 * null when there is none.
	 */
	public DebatGroup getTeamPrivateGroup() {
		Cursor c = new QueryBuilder(TableSocialGroups._CONTENT_URI)
							.select(TableSocialGroups._ALL_FIELDS)
							.whereTeamId(app.getTeamId())
							.whereColumnEquals("type_id", GROUP_TYPE_ID_TEAM_PRIVATE)
							.query(app);
		DebatGroup result = null;
		if (c.moveToNext()) {
			result = DebatGroup.fromCursor(c);
		}
		c.close();
		return result;
	}
	
	/**
	 * Computes the set from local tables on each call and returns a new HashSet, which callers
	 * such as join and leave modify and store.
	 */
	public Set<Long> getFilteredGroupIds() {
		return getDefaultFilteredGroupIds();
	}
	
	/**
	 * The static ViewPostsActivity.specialGroups flag selects the source. When it is true, the set
	 * holds every group in the current team group except DEBAT groups. When it is false, it holds
	 * the groups the current user belongs to.
	 */
	private Set<Long> getDefaultFilteredGroupIds() {
		Log.i("speical groups: " + ViewPostsActivity.specialGroups);
		Cursor c;
		Set<Long> result;
		if (ViewPostsActivity.specialGroups) {
			c = new QueryBuilder(TableSocialGroups._CONTENT_URI)
						.select("_id")
						.whereTeamGroupId(app.getTeamGroupId())
						.whereColumnNotEquals("type_id", GROUP_TYPE_ID_DEBAT)
						.query(app);
			// Collecting into a HashSet collapses any duplicate ids in the cursor.
			result = new HashSet<Long>(c.getCount());
			
			while (c.moveToNext()) {
				result.add(c.getLong(0));
			}		
			
			c.close();
		}
		else {
			c = new QueryBuilder(TableSocialGroupMembers._CONTENT_URI)
							.select("group_id", "user_id")
							.whereColumnEquals("user_id", app.getUserId_2())
							.whereUserId(app.getUserId_2())
							.query(app);
			result = new HashSet<Long>(c.getCount());
			while (c.moveToNext()) {
				result.add(c.getLong(0));
			}
			
			c.close();
		}
		return result;
	}
	
	/**
	 * Writes the ids as {"groupids":[...]} in set iteration order; for example, {3, 9} becomes
	 * {"groupids":[3,9]}. A JSONException is logged and nothing is stored.
	 */
	public void setFilteredGroupIds(Set<Long> ids) {
		try {
			JSONArray arr = new JSONArray();
			for (long id : ids) {
				arr.put(id);
			}
			
			JSONObject obj = new JSONObject();
			obj.put(ARRAY_ID_FILTERED_GROUP_IDS, arr);
			
			app.content.putUserObject(OBJECT_ID_FILTERED_GROUP_IDS, obj);
		} catch (JSONException e) {
			app.logError(e);
		}
	}
}
