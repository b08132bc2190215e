/*
 * Pulls a user's competition data (competition types, competitions, teams with their members,
 * entries and step activities) from a web service into local provider tables. pull() decides
 * whether a sync is due and queues one list request per content kind on a shared BulkRequest,
 * passing the last update timestamp recorded for that kind. Each queued request carries its own
 * callback, which parses the JsonReader reply with Gson, deletes local rows of the partner whose
 * ids the reply no longer lists, bulk-inserts the returned rows as insert-or-replace, and records
 * the reply's timestamp_updated_last. Team, entry and step-activity handling sits in methods that
 * take the entry point, partner and user as parameters. push() sends nothing.
 */
package com.weltenex.content.sync.userdata;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.weltenex.WelteNexApplication;
import com.weltenex.analytics.Log;
import com.weltenex.config.ApplicationConfiguration;
import com.weltenex.content.QueryBuilder;
import com.weltenex.content.UserAccountContent;
import com.weltenex.content.sync.AbstractSynchronizer;
import com.weltenex.content.sync.BulkRequest;
import com.weltenex.content.sync.ContentHelper;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.database.tables.TableCompetitionEntries;
import com.weltenex.database.tables.TableCompetitionStepActivities;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.tables.TableCompetitionTeams;
import com.weltenex.database.tables.TableCompetitionTypes;
import com.weltenex.database.tables.TableCompetitions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * User specific data.
 */
public class CompetitionSynchronizer extends AbstractSynchronizer {

    /**
     * Keys under which the helper stores each content kind's last update timestamp; pull() reads
     * them and the callbacks write them.
     */
    public final static String CONTENT_ID_COMPETITION_TYPES = "competition_types";
    public final static String CONTENT_ID_COMPETITIONS = "competitions";
    public final static String CONTENT_ID_COMPETITION_ENTRIES = "competition_entries";
    public final static String CONTENT_ID_COMPETITION_TEAMS = "competition_teams";
    public final static String CONTENT_ID_COMPETITION_STEP_ACTIVITIES = "competition_step_activities";

    /**
     * Configuration key read once per instance; when it is absent the synchronizer counts as
     * disabled.
     */
    public static final String CONFIG_ENABLED = "sync.competition.enabled";
    /**
     * 60 * 60 * 3 = 10800 seconds, so a content kind last updated more than three hours ago makes
     * pull() run even if no pull was requested.
     */
    private static final int SECONDS_BEFORE_STALE = 60 * 60 * 3;

    /**
     * Reads the flag with false as the default, so nothing is pulled unless the configuration
     * turns it on.
     */
    private static boolean isEnabled() {
        return ApplicationConfiguration.getBoolean(CONFIG_ENABLED, false);
    }

    /**
     * Captured in each constructor, so a configuration change only takes effect for instances
     * created afterwards.
     */
    private boolean mIsEnabled;

    /**
     * Constructor used for a sync run, with the account, provider client and SyncResult passed
     * through to the base class.
     */
    public CompetitionSynchronizer(Context context, Bundle extras, UserAccountContent.UserAccount account, ContentProviderClient provider,
                                   SyncResult syncResult) {
        super(context, extras, account, provider, syncResult);
        mIsEnabled = isEnabled();
    }

    /**
     * Constructor built from the application object; it reads the enabled flag the same way as the
     * sync constructor.
     */
    public CompetitionSynchronizer(WelteNexApplication app) {
        super(app);
        mIsEnabled = isEnabled();
    }

    /**
     * Competition data flows only from server to device, so this override returns without adding
     * anything to the bulk request.
     */
    @Override
    public void push(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
        return;
    }

    /**
     * Only queues requests; the local tables change later, inside the callbacks, when each reply
     * is handled.
     */
    @Override
    public void pull(SyncResult syncResult, BulkRequest bulkRequest) throws RemoteException {
        // Disabled instances queue nothing, so neither the tables nor the stored timestamps
        // change.
        if (!mIsEnabled) {
            return;
        }
        // Stop if this was not requested (manually or automated)
        if (!shouldPull()
                && !getHelper().userContentIsOlderThan(CONTENT_ID_COMPETITION_TYPES, SECONDS_BEFORE_STALE)
                && !getHelper().userContentIsOlderThan(CONTENT_ID_COMPETITIONS, SECONDS_BEFORE_STALE)
                && !getHelper().userContentIsOlderThan(CONTENT_ID_COMPETITION_TEAMS, SECONDS_BEFORE_STALE)
                && !getHelper().userContentIsOlderThan(CONTENT_ID_COMPETITION_ENTRIES, SECONDS_BEFORE_STALE)
                && !getHelper().userContentIsOlderThan(CONTENT_ID_COMPETITION_STEP_ACTIVITIES, SECONDS_BEFORE_STALE)) {
            // The request goes ahead if a pull was asked for or if any single kind is stale.
            // Example: types updated 4 hours ago and everything else 1 hour ago still queues all
            // five requests, not just the types request.
            return;
        }

        // register data received callbacks
        bulkRequest.addRequest(this, "competitionType",
                new Object[] {
                        "operation", "list",
                        "timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID_COMPETITION_TYPES)
                },
                pullCompetitionTypesCallback);
        // Each request sends its own kind's last update timestamp, so the stored values decide
        // what every reply contains.
        bulkRequest.addRequest(this, "competition",
                new Object[] {
                        "operation", "list",
                        "timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID_COMPETITIONS)
                },
                pullCompetitionsCallback);
        bulkRequest.addRequest(this, "competitionTeam",
                new Object[] {
                        "operation", "list",
                        "timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID_COMPETITION_TEAMS)
                },
                pullCompetitionTeamsCallback);
        bulkRequest.addRequest(this, "competitionEntry",
                new Object[] {
                        "operation", "list",
                        "timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID_COMPETITION_ENTRIES)
                },
                pullCompetitionEntriesCallback);
        bulkRequest.addRequest(this, "competitionActivity",
                new Object[] {
                        "operation", "list",
                        "timestamp_updated_last", getHelper().getUserContentLastUpdated(CONTENT_ID_COMPETITION_STEP_ACTIVITIES)
                },
                pullCompetitionActivitiesCallback);
    }

    /**
     * Handles the competitionType reply: it maps each type to a row of TableCompetitionTypes and
     * replaces the partner's local set with it.
     */
    private BulkRequest.BulkResultReceivedCallback pullCompetitionTypesCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
            // Gson fills the result from the stream. A null result or a missing types list leaves
            // the table and the stored timestamp as they were.
            CompetitionTypeListResult data = getHelper().getGsonObject(reader, CompetitionTypeListResult.class);

            // check result
            if (data == null || data.types == null) {
                return;
            }

            // insert or update contents
            ContentValues[] contentValues = new ContentValues[data.types.size()];
            // Fills the array in reply order; its size equals the list size, so every slot is set
            // before the bulk insert.
            int i = 0;
            for (CompetitionTypeListResult.CompetitionType type : data.types) {
                ContentValues item = new ContentValues(10);
                // Flag passed to the provider with the row values so that a row with an existing
                // _id is replaced rather than rejected.
                item.put("__sql_insert_or_replace", true);

                item.put("_id", type.id);
                item.put("partner_id", type.partnerid);
                item.put("team_group_id", type.teamgroupid);
                item.put("type", type.type);
                item.put("title", type.title);
                item.put("value_label", type.value_title);
                item.put("value_unit", type.value_unit);
                item.put("timestamp_created", type.timestamp_created);
                item.put("timestamp_modified", type.timestamp_modified);

                // JSON field value_title goes to column value_label, and type holds the JSON
                // machine_name.
                contentValues[i++] = item;

            }

            // Remove user entries not in result
            new QueryBuilder(TableCompetitionTypes._CONTENT_URI)
                    .wherePartnerId(getUserAccount().partnerId)
                    .whereColumnValueNotInSet("_id", data.ids.toArray(new Long[data.ids.size()]))
                    .delete(getProvider());

            // store results locally
            getProvider().getContentResolver().bulkInsert(TableCompetitionTypes._CONTENT_URI, contentValues);
            // The timestamp is stored last, after the delete of rows missing from ids and the
            // insert. If either step throws, the old timestamp stays and the next pull asks for
            // the same range again.
            getHelper().setUserContentLastUpdated(CONTENT_ID_COMPETITION_TYPES, data.timestamp_updated_last);
        }
    };

    /**
     * Handles the competition reply the same way as types, writing to TableCompetitions.
     */
    private BulkRequest.BulkResultReceivedCallback pullCompetitionsCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
            CompetitionListResult data = getHelper().getGsonObject(reader, CompetitionListResult.class);

            // check result
            if (data == null || data.competitions == null) {
                return;
            }

            // insert or update contents
            ContentValues[] contentValues = new ContentValues[data.competitions.size()];
            int i = 0;
            // The loop variable is a competition, despite its name.
            for (CompetitionListResult.Competition type : data.competitions) {
                ContentValues item = new ContentValues(17);
                item.put("__sql_insert_or_replace", true);

                item.put("_id", type.id);
                item.put("partner_id", type.partnerid);
                item.put("team_group_id", type.teamgroupid);
                item.put("type_id", type.type_id);
                item.put("title", type.title);
                item.put("text", type.text);
                item.put("prize", type.prize);
                item.put("image_url", type.image_url);
                item.put("timestamp_start", type.timestamp_start);
                item.put("timestamp_end", type.timestamp_end);
                item.put("value_end", type.value_end);
                // Booleans are stored as 1 or 0; timestamp_end and value_end are boxed and may be
                // null when the reply omits them.
                item.put("started", type.started ? 1 : 0);
                item.put("closed", type.closed ? 1 : 0);
                item.put("timestamp_created", type.timestamp_created);
                item.put("timestamp_modified", type.timestamp_modified);
                // The route is stored as one JSON string made from the GPS location list; without
                // locations the column gets null.
                item.put("route_points",
                        (type.gps_locations != null ? getHelper().getJsonString(type.gps_locations) : null));

                contentValues[i++] = item;
            }

            // Remove user entries not in result
            new QueryBuilder(TableCompetitions._CONTENT_URI)
                    .wherePartnerId(getUserAccount().partnerId)
                    .whereColumnValueNotInSet("_id", data.ids.toArray(new Long[data.ids.size()]))
                    .delete(getProvider());

            // store results locally
            getProvider().getContentResolver().bulkInsert(TableCompetitions._CONTENT_URI, contentValues);
            // Same order as for types: first delete rows whose _id is missing from ids, then
            // insert, then store the timestamp.
            getHelper().setUserContentLastUpdated(CONTENT_ID_COMPETITIONS, data.timestamp_updated_last);
        }
    };


    /**
     * Delegates to the static team handler, passing the account's team group id as the group that
     * scopes the member deletion.
     */
    private BulkRequest.BulkResultReceivedCallback pullCompetitionTeamsCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {

            // get result
            CompetitionTeamListResult data = getHelper().getGsonObject(reader, CompetitionTeamListResult.class);

            // insert or update
            onCompetitionTeamListResultReceived(getHelper().entryPoint, data, getUserAccount().partnerId,
                    getUserAccount().teamGroupId, getUserAccount().id);
        }
    };

    /**
     * Parsing and storing run inside a catch-all, so a failure in the entries step is logged here
     * instead of reaching the bulk request, and the entries timestamp stays unchanged.
     */
    private BulkRequest.BulkResultReceivedCallback pullCompetitionEntriesCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
            try {
                // get result
                System.gc();
                // A collection is requested just before parsing, since the entries reply is
                // handled with an explicit OutOfMemoryError catch below.
                CompetitionEntryListResult data = getHelper().getGsonObject(reader, CompetitionEntryListResult.class);

                // insert or update
                onCompetitionEntryListResultReceived(getHelper().entryPoint, data, getUserAccount().partnerId, getUserAccount().id);
            } catch (OutOfMemoryError err) {
                // After running out of memory the partly built result is no longer referenced, so
                // another collection is requested before logging.
                System.gc();
                Log.e("", "", err);
            } catch (Throwable ex) {
                // Any other failure, including a RemoteException from the provider, is logged and
                // dropped here.
                Log.e("", "", ex);
            }
        }
    };

    /**
     * Handles the competitionActivity reply; unlike the other kinds, step activity rows carry no
     * partner field, so the account's partner id is stored on each row.
     */
    private BulkRequest.BulkResultReceivedCallback pullCompetitionActivitiesCallback = new BulkRequest.BulkResultReceivedCallback() {
        @Override
        public void onResultReceived(JSONObject requestObject, Object tag, JsonReader reader) throws RemoteException {
            CompetitionActivityListResult data = getHelper().getGsonObject(reader, CompetitionActivityListResult.class);
            onCompetitionStepActivitiesListResultReceived(getHelper().entryPoint, data, getUserAccount().partnerId, getUserAccount().id);
        }

        // Writes through the given entry point and records the timestamp through the static
        // ContentHelper call for the given user.
        private void onCompetitionStepActivitiesListResultReceived(QueryBuilder.ContentEntryPoint contentProvider, CompetitionActivityListResult data,
                                                                   int partnerId, long userId) throws RemoteException {
            // check result
            if (data == null || data.activities == null) {
                // A null result or a missing list is logged and leaves both the table and the
                // stored timestamp unchanged.
                Log.i("", "no activities in sync");
                return;
            }
            // insert or update contents
            ContentValues[] contentValues = new ContentValues[data.activities.size()];
            int i = 0;
            for (CompetitionActivityListResult.StepActivity type : data.activities) {
                ContentValues item = new ContentValues();
                item.put("__sql_insert_or_replace", true);

                // This table is keyed by activity_ID instead of _id, and the delete below matches
                // on that column.
                item.put("activity_ID", type.id);
                item.put("name", type.name);
                item.put("steps_per_minute", type.steps_per_minute);
                item.put("partner_id", partnerId);
                item.put("timestamp_created", type.timestamp_created);
                item.put("timestamp_modified", type.timestamp_modified);

                contentValues[i++] = item;
            }

            // Remove user entries not in result
            new QueryBuilder(TableCompetitionStepActivities._CONTENT_URI)
                    .wherePartnerId(partnerId)
                    .whereColumnValueNotInSet("activity_ID", data.ids.toArray(new Long[data.ids.size()]))
                    .delete(contentProvider);

            // store results locally
            contentProvider.bulkInsert(TableCompetitionStepActivities._CONTENT_URI, contentValues);
            // Stores the timestamp only after the delete and insert have both returned.
            ContentHelper.setUserContentLastUpdated(contentProvider, userId, CONTENT_ID_COMPETITION_STEP_ACTIVITIES, data.timestamp_updated_last);
        }
    };


    /**
     * Writes TableCompetitionTeams from the team list and fully rewrites the member rows of every
     * team in the reply. This is public and static, so callers must supply the entry point,
     * partner id, team group id and user id themselves.
     */
    public static void onCompetitionTeamListResultReceived(QueryBuilder.ContentEntryPoint contentProvider, CompetitionTeamListResult data, int partnerId,
                                                           long groupId, long userId)  throws RemoteException {
        // check result
        if (data == null || data.teams == null) {
            return;
        }

        // map to result to entities
        ContentValues[] teamContentValues = new ContentValues[data.teams.size()];
        // Member rows are counted only while looping, so they go into a growable list.
        List<ContentValues> userContentValues = new ArrayList<ContentValues>();
        int i = 0;
        // Collects the ids of teams in this reply; their member rows are deleted and then written
        // again from user_ids.
        Set<Long> ids = new HashSet<Long>();
        for (CompetitionTeamListResult.Team type : data.teams) {
            // Example: team 7 with user_ids [3, 5] gets two member rows. If user 4 was stored for
            // team 7 before, that row goes away because the delete removes all of team 7's member
            // rows in this partner and group.
            ids.add(type.id);

            // map team to content
            ContentValues teamItem = new ContentValues(8);
            teamItem.put("__sql_insert_or_replace", true);

            teamItem.put("_id", type.id);
            teamItem.put("partner_id", type.partnerid);
            teamItem.put("team_group_id", type.teamgroupid);
            teamItem.put("competition_id", type.competition_id);
            teamItem.put("title", type.title);
            teamItem.put("captain_id", type.captain_id);
            teamItem.put("score_team", type.score_team);
            teamItem.put("timestamp_created", type.timestamp_created);
            teamItem.put("timestamp_modified", type.timestamp_modified);

            teamContentValues[i++] = teamItem;

            // Each member row copies the team's partner, group and competition ids, and team_id
            // links it to the team.
            for(Long user_id : type.user_ids) {
                ContentValues userItem = new ContentValues(8);
                userItem.put("__sql_insert_or_replace", true);

                userItem.put("partner_id", type.partnerid);
                userItem.put("team_group_id", type.teamgroupid);
                userItem.put("competition_id", type.competition_id);
                userItem.put("team_id", type.id);
                userItem.put("user_id", user_id);

                userContentValues.add(userItem);
            }
        }

        // Remove user entries not in result
        if(ids.size() > 0)
            new QueryBuilder(TableCompetitionTeamMembers._CONTENT_URI)
                    .wherePartnerId(partnerId)
                    .whereTeamGroupId(groupId)
                    .whereColumnValueInSet("team_id", ids.toArray(new Long[ids.size()]))
                    .delete(contentProvider);
        // Member deletion is skipped when the reply has no teams. The team delete below still runs
        // and removes the partner's teams missing from data.ids.
        new QueryBuilder(TableCompetitionTeams._CONTENT_URI)
                .wherePartnerId(partnerId)
                .whereColumnValueNotInSet("_id", data.ids.toArray(new Long[data.ids.size()]))
                .delete(contentProvider);

        // store results locally
        contentProvider.bulkInsert(TableCompetitionTeams._CONTENT_URI, teamContentValues);
        // Member rows are inserted after the teams and after the member delete, so only the
        // members from this reply remain for the returned teams.
        contentProvider.bulkInsert(TableCompetitionTeamMembers._CONTENT_URI, userContentValues.toArray(new ContentValues[userContentValues.size()]));
        // Stored last, so an exception in any earlier delete or insert leaves the teams timestamp
        // unchanged.
        ContentHelper.setUserContentLastUpdated(contentProvider, userId, CONTENT_ID_COMPETITION_TEAMS, data.timestamp_updated_last);
    }

    /**
     * Public static handler for an entry list, writing TableCompetitionEntries through the given
     * entry point.
     */
    public static void onCompetitionEntryListResultReceived(QueryBuilder.ContentEntryPoint contentProvider, CompetitionEntryListResult data, int partnerId,
                                                            long userId) throws RemoteException {
        // check result
        if (data == null || data.entries == null) {
            return;
        }

        // insert or update contents
        ContentValues[] contentValues = new ContentValues[data.entries.size()];
        int i = 0;
        for (CompetitionEntryListResult.Entry type : data.entries) {
            ContentValues item = new ContentValues();
            item.put("__sql_insert_or_replace", true);

            item.put("_id", type.id);
            item.put("partner_id", type.partnerid);
            item.put("team_group_id", type.teamgroupid);
            item.put("competition_id", type.competition_id);
            item.put("team_id", type.team_id);
            item.put("user_id", type.user_id);
            // JSON field timestamp_earned is stored in column timestamp_entry.
            item.put("timestamp_entry", type.timestamp_earned);
            item.put("value", type.value);
            item.put("timestamp_created", type.timestamp_created);
            item.put("timestamp_modified", type.timestamp_modified);

            contentValues[i++] = item;
        }

        // Remove user entries not in result
        new QueryBuilder(TableCompetitionEntries._CONTENT_URI)
                .wherePartnerId(partnerId)
                .whereColumnValueNotInSet("_id", data.ids.toArray(new Long[data.ids.size()]))
                .delete(contentProvider);

        // store results locally
        contentProvider.bulkInsert(TableCompetitionEntries._CONTENT_URI, contentValues);
        // The entries timestamp is stored only after the delete and the insert have returned.
        ContentHelper.setUserContentLastUpdated(contentProvider, userId, CONTENT_ID_COMPETITION_ENTRIES, data.timestamp_updated_last);
    }

    /**
     * Reply shape for competition types: ids lists every id to keep locally, and types holds the
     * rows to write.
     */
    private static class CompetitionTypeListResult extends ContentHelper.WebserviceResult {
        public List<Long> ids;
        public List<CompetitionType> types;
        public static class CompetitionType {
            public int id;
            public int partnerid;
            public int teamgroupid;
            /**
             * Filled from the JSON field machine_name rather than a field named type.
             */
            @SerializedName("machine_name")
            public String type;
            public String title;
            public String value_title;
            public String value_unit;
            public long timestamp_created;
            public long timestamp_modified;
        }
    }

    /**
     * Reply shape for competitions; ids decides which local competitions stay, and competitions
     * holds the rows to write.
     */
    public static class CompetitionListResult extends ContentHelper.WebserviceResult {
        public List<Long> ids;
        public List<Competition> competitions;
        public static class Competition {
            public long id;
            public int partnerid;
            public int teamgroupid;
            public int type_id;
            public String title;
            public String text;
            public String prize;
            public String image_url;
            public long timestamp_start;
            /**
             * Boxed types, so a missing JSON value stays null and is stored as null.
             */
            public Long timestamp_end;
            public Double value_end;
            public boolean started;
            public boolean closed;
            public long timestamp_created;
            public long timestamp_modified;

            /**
             * Converted to a JSON string for the route_points column, not stored as separate rows.
             */
            public List<GPSLocation> gps_locations;
            public static class GPSLocation {
                public double latitude;
                public double longitude;
                public String name;
            }
        }
    }

    /**
     * Reply shape for teams, each carrying its member user ids.
     */
    public static class CompetitionTeamListResult extends ContentHelper.WebserviceResult {
        public List<Long> ids;
        public List<Team> teams;
        public static class Team {
            public long id;
            public int partnerid;
            public int teamgroupid;

            public long competition_id;
            public String title;
            public long captain_id;
            public double score_team;

            public long timestamp_created;
            public long timestamp_modified;

            /**
             * Read in the loop with no null check; each id becomes one member row.
             */
            public List<Long> user_ids;
        }
    }

    /**
     * Reply shape for competition entries, with ids listing the entries to keep.
     */
    public static class CompetitionEntryListResult extends ContentHelper.WebserviceResult {
        public List<Long> ids;
        public List<Entry> entries;
        public static class Entry {
            public long id;
            public int partnerid;
            public int teamgroupid;
            public long competition_id;
            public long team_id;
            public long user_id;

            /**
             * Stored under the column timestamp_entry.
             */
            public long timestamp_earned;
            public int value;

            public long timestamp_created;
            public long timestamp_modified;
        }
    }

    /**
     * Reply shape for step activities; ids is matched against activity_ID.
     */
    public static class CompetitionActivityListResult extends ContentHelper.WebserviceResult {
        public List<Long> ids;
        public List<StepActivity> activities;
        public static class StepActivity {
            public long id;
            public String name;
            public int steps_per_minute;
            public long timestamp_created;
            /**
             * Declared as a String, unlike timestamp_created, and stored as the text the reply
             * contained.
             */
            public String timestamp_modified;
        }
    }

    /**
     * Type tag that identifies this synchronizer as the competitions one.
     */
    @Override
    public SynchronizerType getType() {
        return SynchronizerType.Competitions;
    }

}
