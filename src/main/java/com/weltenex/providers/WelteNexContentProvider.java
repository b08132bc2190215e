/*
 * Maps content URIs onto tables and views in one SQLite database, using the baseContents registry
 * as the single source of table names, URIs, types and schema code. SetAuthority must run before
 * any URI is matched, because it alone builds sUriMatcher and fills contentInfoMapping, and each
 * match code it registers is the position of that BaseContent in baseContents. DatabaseHelper
 * creates the schema by delegating to every BaseContent and upgrades it with cumulative
 * hand-written steps followed by each BaseContent's own upgrade. Each CRUD method turns the URI
 * into an index, looks up the table, runs the SQLite call and then notifies the URIs that the
 * BaseContent lists. Inserts honour a "__sql_insert_or_replace" flag that is stripped before
 * SQLite sees it, and query reads a row limit carried inside sortOrder after VALUE_QUERY_LIMIT.
 */
package com.weltenex.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.weltenex.WelteNexApplication;
import com.weltenex.R;
import com.weltenex.analytics.Log;
import com.weltenex.database.BaseContent;
import com.weltenex.database.tables.TableActivitiesTaken;
import com.weltenex.database.tables.TableActivitiesTakenDays;
import com.weltenex.database.tables.TableActivityArticleCategories;
import com.weltenex.database.tables.TableActivityArticles;
import com.weltenex.database.tables.TableActivityBurn;
import com.weltenex.database.tables.TableComments;
import com.weltenex.database.tables.TableCompetitionEntries;
import com.weltenex.database.tables.TableCompetitionStepActivities;
import com.weltenex.database.tables.TableCompetitionTeamMembers;
import com.weltenex.database.tables.TableCompetitionTeams;
import com.weltenex.database.tables.TableCompetitionTypes;
import com.weltenex.database.tables.TableCompetitions;
import com.weltenex.database.tables.TableDiary;
import com.weltenex.database.tables.TableDidYouKnow;
import com.weltenex.database.tables.TableExerciseGuideArticles;
import com.weltenex.database.tables.TableExerciseGuideCategories;
import com.weltenex.database.tables.TableFavorites;
import com.weltenex.database.tables.TableFoodArticles;
import com.weltenex.database.tables.TableFoodCategories;
import com.weltenex.database.tables.TableFoodEaten;
import com.weltenex.database.tables.TableFoodEatenDays;
import com.weltenex.database.tables.TableGalleryImages;
import com.weltenex.database.tables.TableGeoActivityPoints;
import com.weltenex.database.tables.TableHelpTexts;
import com.weltenex.database.tables.TableLog;
import com.weltenex.database.tables.TableMailboxMessages;
import com.weltenex.database.tables.TableMailboxSupervisors;
import com.weltenex.database.tables.TableMeasurements;
import com.weltenex.database.tables.TableNews;
import com.weltenex.database.tables.TableNotifications;
import com.weltenex.database.tables.TableObjects;
import com.weltenex.database.tables.TablePartners;
import com.weltenex.database.tables.TableProfileGoalPossibilities;
import com.weltenex.database.tables.TableProfileMotivationAnswers;
import com.weltenex.database.tables.TableQuizCategories;
import com.weltenex.database.tables.TableQuizQuestionAnswers;
import com.weltenex.database.tables.TableQuizQuestions;
import com.weltenex.database.tables.TableQuizResults;
import com.weltenex.database.tables.TableQuizUserResults;
import com.weltenex.database.tables.TableQuizzes;
import com.weltenex.database.tables.TableRecipeArticles;
import com.weltenex.database.tables.TableRecipeCategories;
import com.weltenex.database.tables.TableRoutes;
import com.weltenex.database.tables.TableSettings;
import com.weltenex.database.tables.TableSmokingPattern;
import com.weltenex.database.tables.TableSmokingStatus;
import com.weltenex.database.tables.TableSocialChallenges;
import com.weltenex.database.tables.TableSocialDebatTopicItems;
import com.weltenex.database.tables.TableSocialGroupMembers;
import com.weltenex.database.tables.TableSocialGroups;
import com.weltenex.database.tables.TableStaticContentTimestamps;
import com.weltenex.database.tables.TableStatusGoals;
import com.weltenex.database.tables.TableStatusGoalsDurations;
import com.weltenex.database.tables.TableStatusGoalsPredefined;
import com.weltenex.database.tables.TableStatusGoalsPredefinedCategories;
import com.weltenex.database.tables.TableStatusReminders;
import com.weltenex.database.tables.TableTeamGroups;
import com.weltenex.database.tables.TableTeams;
import com.weltenex.database.tables.TableTestsTests;
import com.weltenex.database.tables.TableUserAccounts;
import com.weltenex.database.tables.TableUserContentTimestamps;
import com.weltenex.database.tables.TableUserObjects;
import com.weltenex.database.tables.TableUsers;
import com.weltenex.database.tables.TableVidenOmArticleCategories;
import com.weltenex.database.tables.TableVidenOmArticleGroups;
import com.weltenex.database.tables.TableVidenOmArticles;
import com.weltenex.database.tables.TableVideoCategories;
import com.weltenex.database.tables.TableVideoGroups;
import com.weltenex.database.tables.TableVideoTypes;
import com.weltenex.database.tables.TableVideos;
import com.weltenex.database.tables.TableWellbeings;
import com.weltenex.database.views.ViewCompetitionTeamScores;
import com.weltenex.database.views.ViewMailboxRecipients;
import com.weltenex.database.views.ViewSocialGroups;
import com.weltenex.database.views.ViewSocialMyGroups;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Declared abstract, so the provider can only be instantiated as a subclass.
 */
public abstract class WelteNexContentProvider extends ContentProvider
{
	private static final boolean CLEAR_DATABASE_ON_START = false;
	/**
	 * Reassigned both by onCreate, from a string resource, and by SetAuthority; only SetAuthority
	 * also pushes the authority into each BaseContent and rebuilds the URI matcher.
	 */
	public static String AUTHORITY = "com.weltenex.providers.WelteNexContentProvider";
	public static final String DATABASE_NAME = "weltenex.db";
	/**
	 * Each upgrade step in onUpgrade is guarded by oldVersion <= N, and the last is N = 35, so
	 * raising this number needs a new step guarded by the previous version.
	 */
	public static final int DATABASE_VERSION = 36;
	public static boolean DATABASE_CHANGED = false;
	
	/**
	 * Marker appended to sortOrder by callers; query cuts sortOrder at the marker and uses the
	 * remaining text as the LIMIT clause.
	 */
	public final static String VALUE_QUERY_LIMIT = "__sql_query_limit__";
	
		
	/**
	 * Null until SetAuthority runs; the codes it returns are indices into baseContents and
	 * contentInfoMapping, and NO_MATCH (-1) means no path fitted.
	 */
	private static UriMatcher sUriMatcher;
	
	/** Listing of all the content managed by the Content Provider. */
	private static final BaseContent[] baseContents = { new TableSettings(), new TablePartners(), new TableTeamGroups(), new TableUserAccounts(), new TableFavorites(), new TableMeasurements(), 
		new TableUserContentTimestamps(), new TableStaticContentTimestamps(), new TableUserObjects(), new TableHelpTexts(), new TableObjects(), new TableUsers(), new TableProfileGoalPossibilities(), new TableProfileMotivationAnswers(), 
		new TableTeams(), new TableFoodCategories(), new TableFoodArticles(), new TableFoodEaten(), new TableFoodEatenDays(), new TableActivityArticleCategories(), new TableActivityArticles(), new TableActivitiesTaken(), new TableActivitiesTakenDays(), 
		new TableActivityBurn(), new TableGeoActivityPoints(), new TableExerciseGuideCategories(), new TableExerciseGuideArticles(), new TableGalleryImages(), new TableNews(), new TableSocialDebatTopicItems(), new TableSocialGroups(), 
		new TableSocialGroupMembers(), new TableSocialChallenges(), new TableRecipeCategories(), new TableRecipeArticles(), new TableDiary(), new TableStatusGoals(), new TableStatusGoalsPredefinedCategories(), new TableStatusGoalsPredefined(), 
		new TableStatusGoalsDurations(), new TableStatusReminders(), new TableQuizCategories(), new TableQuizzes(), new TableQuizResults(), new TableQuizQuestions(), new TableQuizQuestionAnswers(), new TableQuizUserResults(), new TableTestsTests(), 
		new TableDidYouKnow(), new TableVidenOmArticleGroups(), new TableVidenOmArticleCategories(), new TableVidenOmArticles(), new TableMailboxMessages(), new TableMailboxSupervisors(), new TableWellbeings(), new TableSmokingPattern(), 
		new TableSmokingStatus(), new TableVideoTypes(), new TableVideoGroups(), new TableVideoCategories(), new TableVideos(), new TableLog(),
		new TableComments(), 
		new TableNotifications(), 
		new TableRoutes(), 
		new TableCompetitionTypes(), 
		new TableCompetitions(), 
		new TableCompetitionTeams(), 
		new TableCompetitionStepActivities(), 
		new TableCompetitionEntries(), 
		new TableCompetitionTeamMembers(), 
		
		new ViewMailboxRecipients(),new ViewCompetitionTeamScores(),	new ViewSocialGroups(), new ViewSocialMyGroups()
		};

	/**
	 * Fixed record of one BaseContent's table name, content URI and MIME type, captured when
	 * SetAuthority runs so later lookups don't call back into the BaseContent.
	 */
	private static class ContentInfo
	{
		public final String tableName;
		public final Uri contentURI;
		public final String contentType;
		public final BaseContent baseContent;

		
		public ContentInfo(String tableName, Uri uri, String type, BaseContent baseContent)
		{
			this.tableName = tableName;
			this.contentURI = uri;
			this.contentType = type;
			this.baseContent = baseContent;
		}
	}
	
	/**
	 * Needs to be in the same order as baseContents.
	 */
	private static final ContentInfo[] contentInfoMapping = new ContentInfo[baseContents.length];

	/**
	 * Copies the application database to a backup folder on external storage, for debugging.
	 * Deletes the backup if the database doesn't exist.
	 * @param context
	 */
	public static void copyDBToExternalStorage(Context context)
	{
		try
		{
			WelteNexApplication.LogVerbose("copyDBToExternalStorage()");
			
			// The source path is resolved under the device data directory and the backup under the
			// external storage root, e.g. data/<package>/databases/weltenex.db is copied to
			// dbbackup/<package>/weltenex.db.
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			// If external storage is not writable the method returns without copying or deleting
			// anything and without logging an error.
			if (sd.canWrite())
			{
				String currentDBPath = String.format("data/%s/databases/%s", context.getPackageName(), DATABASE_NAME);
				String backupDBPath = String.format("dbbackup/%s/%s", context.getPackageName(), DATABASE_NAME);
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);
				WelteNexApplication.LogVerbose("copyDBToExternalStorage(): %s, %s", currentDBPath, backupDBPath);

				if (currentDB.exists())
				{
					FileChannel src = new FileInputStream(currentDB).getChannel();
					
					// make sure directories exist
					if (!backupDB.getParentFile().exists())
						backupDB.getParentFile().mkdirs();
					
					// make sure file exists
					if (!backupDB.exists())
						backupDB.createNewFile();

					// Opening a FileOutputStream without append truncates any earlier backup, so a
					// smaller database leaves no stale tail bytes behind.
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					// Copies src.size() bytes starting at position 0 of the destination, taking
					// the size at the moment of the call.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					WelteNexApplication.LogVerbose("copyDBToExternalStorage(): copied");
				}
				else if (backupDB.exists())
				{
					WelteNexApplication.LogVerbose("copyDBToExternalStorage(): %s doesn't exist. Deleting %s", currentDBPath, backupDBPath);
					// With no live database, an existing backup is removed so the folder does not
					// keep a copy of a database that is gone.
					backupDB.delete();
				}
			}
		} catch (Exception e)
		{
			// Every exception, including I/O and permission failures, is logged and swallowed, so
			// callers never see this method throw.
			WelteNexApplication.LogError(e);
		}
	}

	
	/**
	 * Holds the provider's single helper in a static field so code outside the provider can reach
	 * the same database object.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Assigned by the enclosing provider's onCreate, not by this class.
		 */
		private static DatabaseHelper instance;
		/**
		 * Kept so getWritableDatabase can delete the database file when it meets a newer on-disk
		 * version.
		 */
		private final Context mContext;
		
		/**
		 * Returns null until the provider's onCreate has run.
		 */
		public static DatabaseHelper getInstance()
		{
			return instance;
		}
		
		public DatabaseHelper(Context context)
		{
			// SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file on
			// first open and calls onCreate, onUpgrade or onDowngrade accordingly.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
            mContext = context;
		}

		/**
		 * Each BaseContent creates its own table or view, in baseContents order, with the four
		 * views created last.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			for (BaseContent baseContent : baseContents)
			{
				baseContent.onCreate(db);
			}
		}
		
		/**
		 * SQLite keeps foreign-key enforcement off per connection by default, so it has to be
		 * switched on each time a writable connection opens.
		 */
		@Override
		public void onOpen(SQLiteDatabase db)
		{
			super.onOpen(db);

			if (!db.isReadOnly())
			{
				// Enable foreign key constraints
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}

		/**
		 * Steps are cumulative: every block whose bound is at least oldVersion runs, in file
		 * order, e.g. upgrading from 29 runs the blocks for 29, 30, 32, 33, 34 and 35, then every
		 * BaseContent.onUpgrade. SQLiteOpenHelper runs this inside a transaction and only calls
		 * onOpen afterwards, so foreign keys are still off during these table rebuilds.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// A stored version newer than the code cannot be migrated; getWritableDatabase catches
			// this exception and recreates the database instead.
			if (oldVersion > newVersion)
			{
				throw new SQLiteDowngradeException();
			}
    		
			WelteNexApplication.LogInfo("Upgrading database from version %d to version %d", oldVersion, newVersion);
			
      		// Databases at version 18 or earlier have no competition step activities table, so it
      		// is created from that class's own SQL.
      		if ((oldVersion<=(18))){
      			db.execSQL(TableCompetitionStepActivities._SQL_CREATE);
      		}
			Log.i("","SQL SMOKESTOP UPGRADE: "+oldVersion);
      		
			 // The failure is caught and logged, so a column that already exists does not stop the
			 // remaining steps.
			 if ((oldVersion<=(20))){
					 try {
						db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", "smoking_statuses", "timestamp_goal_started")); 
       			Log.i("","SQL SMOKESTOP UPGRADE");
					}
					 catch (Exception ex)
			            {
			            	Log.e("","SQL SMOKESTOP UPGRADE: "+ex.toString(),ex);
			            }
			 
			 }
			 
			 // All statements share one try, so if an early one fails, the later ones in this
			 // block are skipped while the rest of the upgrade still runs.
			 if ((oldVersion<=(21))){
					 try {
						db.execSQL("ALTER TABLE activities_taken ADD COLUMN timestamp_start_of_activity INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE activities_taken ADD COLUMN timestamp_end_of_activity INTEGER DEFAULT -1");
						db.execSQL("ALTER TABLE activities_taken ADD COLUMN is_registered_from_tracker INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE activities_taken ADD COLUMN confidence_level REAL DEFAULT 0");
						db.execSQL("ALTER TABLE activities_taken ADD COLUMN speed_km_pr_hours_from_geo REAL DEFAULT 0");
						db.execSQL("ALTER TABLE activities_taken ADD COLUMN steps INTEGER DEFAULT 0");
						db.execSQL("ALTER TABLE activities_taken ADD COLUMN geo_distance_taken REAL");
						
						db.execSQL("ALTER TABLE activity_articles ADD COLUMN is_hidden_from_self_reporting INTEGER DEFAULT 0");
       					
						// This table already includes activity_parents_remote_id, so on databases
						// coming from 21 or earlier the step for 30 adds that column again and its
						// duplicate-column error is caught there.
						db.execSQL("CREATE TABLE geo_activity_points (" +
	               			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
	               			"latitude DOUBLE," +
	    					"longitude DOUBLE," +
	    					"accuracy DOUBLE," +
	    					"speed DOUBLE," +
	    					"timestamp_for_geo INTEGER," +
	    					"activity_parent_guess INTEGER," +
	    					"activity_parents_remote_id INTEGER DEFAULT -1" +
	    					");"
	    				);
						
	               }catch(Exception ex){
	            	   Log.e("","SQL ACTIVITIES UPGRADE: "+ex.toString(),ex);
	    			}				
			 }
			 
			 // From here on, steps other than the one for 30 have no try/catch: a failing
			 // statement propagates out of onUpgrade, the enclosing transaction rolls back, and
			 // the stored version is left unchanged.
			 if ((oldVersion<=(23))){
				 db.execSQL("ALTER TABLE food_articles ADD COLUMN is_item_hidden INTEGER DEFAULT 0");
			 }
			 
			 if ((oldVersion<=(24))){
				 db.execSQL("ALTER TABLE activity_articles ADD COLUMN is_item_hidden INTEGER DEFAULT 0");
			 }
			 
			 if ((oldVersion<=(26))){
				 db.execSQL("ALTER TABLE quizzes ADD COLUMN article_title TEXT");
				 db.execSQL("ALTER TABLE quizzes ADD COLUMN article_text TEXT");
				 db.execSQL("ALTER TABLE quizzes ADD COLUMN article_image_title TEXT");
				 db.execSQL("ALTER TABLE quizzes ADD COLUMN article_image_url TEXT");
			 }
			 
			 if ((oldVersion<=(27))){
				 db.execSQL("ALTER TABLE quiz_questions ADD COLUMN image_connected_to_question TEXT");
			 }
			 
			 if ((oldVersion<=(28))){
				 db.execSQL("ALTER TABLE activity_articles ADD COLUMN type_of_activity INTEGER DEFAULT 0");
				 db.execSQL("ALTER TABLE activity_articles ADD COLUMN text_to_activity TEXT");
				 db.execSQL("ALTER TABLE activity_articles ADD COLUMN VIDEO_URL TEXT");
				 db.execSQL("ALTER TABLE activity_articles ADD COLUMN VIDEO_THUMB_URL TEXT");
				 db.execSQL("ALTER TABLE activity_articles ADD COLUMN MINUTES_PER_REP REAL");
     					
				 db.execSQL("ALTER TABLE activity_article_categories ADD COLUMN activity_category_type INTEGER DEFAULT 0");
				 
				 db.execSQL("ALTER TABLE activities_taken ADD COLUMN repetitions INTEGER DEFAULT -1");
   					
			 }
			 
			  // Rebuilds both tables with the schema from _SQL_CREATE_TEMP: create the TEMP table,
			  // copy rows, drop the old table, then rename. SELECT * requires the old and new
			  // tables to have the same column count, matched by position.
			  if ((oldVersion<=(29))){
		                db.execSQL(TableActivitiesTaken._SQL_CREATE_TEMP);
		                db.execSQL("INSERT INTO activities_takenTEMP SELECT * FROM activities_taken");
		                db.execSQL("DROP TABLE activities_taken");
		                db.execSQL("ALTER TABLE activities_takenTEMP RENAME TO activities_taken");
		            
		                db.execSQL(TableActivitiesTakenDays._SQL_CREATE_TEMP);
		                db.execSQL("INSERT INTO activities_taken_daysTEMP SELECT * FROM activities_taken_days");
		                db.execSQL("DROP TABLE activities_taken_days");
		                db.execSQL("ALTER TABLE activities_taken_daysTEMP RENAME TO activities_taken_days");
			 }
			 
			 if ((oldVersion<=(30))){
				 try{
					 // Needed for databases created between versions 22 and 30; for older ones the
					 // column already exists and the error is logged.
					 db.execSQL("ALTER TABLE geo_activity_points ADD COLUMN activity_parents_remote_id INTEGER DEFAULT -1");
				 }catch(Exception ex){
					 Log.e("","",ex);
				 }
				 try{//Copy old guessed parent id to remote field
					 // Distinct, grouped query on activity_parent_guess, so each guessed parent id
					 // is read once, e.g. points guessed 5, 5 and 7 give two rows, 5 and 7.
					 Cursor cur = db.query(true,"geo_activity_points", new String[]{"activity_parent_guess"},null,null,"activity_parent_guess",null,null,null);
					 // Because the tracker starts at -1, a guessed parent of -1 is never
					 // processed.
					 long lastActivityParentGuess = -1;//assume none are -1
					 if(cur.moveToFirst()) {
					   do{
					   long activityParentGuess = cur.getLong(0);
					   if(activityParentGuess != lastActivityParentGuess){
						   lastActivityParentGuess = activityParentGuess;
						   //Find out what remote id the activity point we have just READ HAS
						   Cursor activityWithId = db.query("activities_taken",new String[]{"_id","list_id"},"_id = ?",new String[]{activityParentGuess+""},null,null,null);
						   // Looks up the activity whose local _id equals the guess; when it
						   // exists, its list_id is written to every point carrying that guess.
						   if(activityWithId.moveToFirst())
						   {
							   long activity_remote_id = activityWithId.getLong(1);
							   ContentValues cv = new ContentValues();
							   cv.put("activity_parents_remote_id", activity_remote_id);              
							   db.update("geo_activity_points", cv, "activity_parent_guess = ?",new String[]{activityParentGuess+""});
						   }
						   // When no activity matches, the points keep the column default of -1.
						   activityWithId.close();
					   }
					   }while(cur.moveToNext());
				     }
					cur.close();
				 }catch(Exception ex){
					 // Any failure ends the backfill where it stands, leaving the remaining points
					 // at -1, and the upgrade continues.
					 Log.e("","",ex);
				 }
			 }
			 
			 if ((oldVersion<=(32))){
   					
				 db.execSQL("ALTER TABLE activity_articles ADD COLUMN autotracker_namefield TEXT");
					
			 }
			 
			 if ((oldVersion<=(33))){
				 db.execSQL("ALTER TABLE news ADD COLUMN HAS_BEEN_WATCHED INTEGER DEFAULT 0");
			 }
			 
			 if ((oldVersion<=(34))){
				 db.execSQL("ALTER TABLE quizzes ADD COLUMN rank_priority INTEGER DEFAULT 0");
			 }
			 
			 if ((oldVersion<=(35))){
				 db.execSQL("ALTER TABLE quiz_categories ADD COLUMN rank INTEGER DEFAULT 0");
			 }
			 
				// Runs after the hand-written steps, so each BaseContent sees the columns they
				// added; every one receives the same old and new versions.
				for (BaseContent baseContent : baseContents)
				{
					baseContent.onUpgrade(db, oldVersion, newVersion);
				}
				
			
		}

		/**
		 * Called when doing a downgrade.
		 * <p/>
		 * Actual step performed by the method is just call the same method as when upgrading
		 *
		 * @param db Database instance to upgrade.
		 * @param oldVersion The previous version of the database.
		 * @param newVersion The updated version of the database.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
  			// Because oldVersion is greater than newVersion here, onUpgrade throws
  			// SQLiteDowngradeException before running any step.
  			onUpgrade(db, oldVersion, newVersion);
		}
		
		/**
		 * Synchronized, so only one thread at a time can open the database or recover from a
		 * downgrade.
		 */
		@Override
		public synchronized SQLiteDatabase getWritableDatabase()
		{
			SQLiteDatabase db;
			
			try
			{
				db = super.getWritableDatabase();
			}
			catch (SQLiteDowngradeException e)
			{
				WelteNexApplication.LogWarn("Tried to downgrade database. Clearing existing instead");
				
				// Deleting the file makes the next open find no database, so onCreate builds a
				// fresh schema at DATABASE_VERSION; all stored data is lost.
				mContext.deleteDatabase(DATABASE_NAME);
				db = super.getWritableDatabase();
			}
			
			return db;
		}
		
		/**
		 * Custom exception used when attempting to downgrade the database. Will be caught and fixed by creating new database instead of upgrading/downgrading.
		 */
		private static class SQLiteDowngradeException extends SQLiteException
		{
			private static final long serialVersionUID = 1L;
		}
	}
	
	/**
	 * Only constructs the helper, and no database is opened until the first get...Database call.
	 * It does not build the URI matcher, so SetAuthority must still be called before any request
	 * arrives.
	 */
	@Override
	public boolean onCreate()
	{
		WelteNexApplication.LogDebug("ContentProvider.onCreate(), CLEAR_DATABASE: %s, DEBUG: %s", CLEAR_DATABASE_ON_START, false);

		// Create and setup database helper
		DatabaseHelper.instance = new DatabaseHelper(getContext());
		
		AUTHORITY = getContext().getString(R.string.content_provider_authority);
		// An empty authority resource stops provider startup with a RuntimeException.
		if (TextUtils.isEmpty(AUTHORITY))
			throw new RuntimeException("String resource 'content_provider_authority' not set!");
		
		return true;
	}
	
	@Override
	public String getType(Uri uri)
	{
		// Only exact table paths are registered, so a URI with an appended id such as .../users/5
		// returns -1 here and is rejected.
		int urlCode = sUriMatcher.match(uri);
		if (urlCode == -1)
			throw new IllegalArgumentException("Unknown URI " + uri);
		
		if (urlCode >= contentInfoMapping.length)
			throw new IllegalArgumentException("Unknown URI 2" + uri);
		
		return contentInfoMapping[urlCode].contentType;
	}

	/**
	 * The projection, selection and selectionArgs are passed to SQLite unchanged, and no GROUP BY
	 * or HAVING clause is used.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();
		int urlCode = sUriMatcher.match(uri);

		if (urlCode >= contentInfoMapping.length)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// check if VALUE_QUERY_LIMIT is in sortOrder string
		int indexOfLimitString = sortOrder != null ? sortOrder.indexOf(VALUE_QUERY_LIMIT) : -1;
		// Example: "name ASC __sql_query_limit__10" gives queryLimit "10" and sortOrder "name ASC
		// "; a sortOrder of just "__sql_query_limit__5" gives limit "5" and sortOrder null.
		String queryLimit = null;
		if (sortOrder != null && indexOfLimitString != -1)
		{
			queryLimit = sortOrder.substring(indexOfLimitString + VALUE_QUERY_LIMIT.length());
			
			if (indexOfLimitString > 0)
				sortOrder = sortOrder.substring(0, indexOfLimitString);
			else
				sortOrder = null;
		}
	
		Cursor c = db.query(contentInfoMapping[urlCode].tableName, projection, selection, selectionArgs, null, null, sortOrder, queryLimit);
		// The cursor observes this URI and its descendants, so it is notified for id-appended URIs
		// too, and for any URI a BaseContent lists that falls at or below it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		int urlCode = sUriMatcher.match(uri);
		
		if (urlCode >= contentInfoMapping.length)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// Notifications go only to the BaseContent's listed URIs, not to the request URI itself,
		// and are sent only when at least one row was deleted.
		int count = db.delete(contentInfoMapping[urlCode].tableName, where, whereArgs);
		if (count > 0)
        {
        	// Notify changes listeners
        	for (Uri u : contentInfoMapping[urlCode].baseContent.getOnChangeNotifyUris())
        	{
        		getContext().getContentResolver().notifyChange(u, null);
        	}
        }

        return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		if (sUriMatcher.match(uri) == -1)
			throw new IllegalArgumentException("Unknown URI " + uri);
		
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		int urlCode = sUriMatcher.match(uri);

		if (urlCode >= contentInfoMapping.length)
			throw new SQLException("No match - Failed to insert row into " + uri);
			
		
		ContentInfo ci = contentInfoMapping[urlCode];
		
		long rowId;
		// The flag has to be read before clearSqlParameters removes it from the values that go to
		// SQLite.
		boolean useInsertOrReplace = useInsertOrReplace(values);
		values = clearSqlParameters(values);
		if (useInsertOrReplace)
		{
			// replace deletes any row that conflicts on a unique or primary key and inserts the
			// new one; like insert, it reports failure by returning -1 rather than throwing.
			rowId = db.replace(ci.tableName, null, values);
		}
		else
		{
			rowId = db.insert(ci.tableName, null, values);
		}
		
        // A failed insert returns -1, which sends no notifications and makes the method return
        // null.
        if (rowId > 0)
        {
            Uri returnUri = ContentUris.withAppendedId(ci.contentURI, rowId);
            
            // Notify changes listeners
            getContext().getContentResolver().notifyChange(returnUri, null);
            
        	for (Uri u : contentInfoMapping[urlCode].baseContent.getOnChangeNotifyUris())
        	{
        		getContext().getContentResolver().notifyChange(u, null);
        	}

            return returnUri;
        }

        return null;
	}
	
	/**
	 * All rows run in one transaction, and the ...OrThrow calls throw on the first failing row, so
	 * the finally block ends the transaction without marking it successful and the rows written
	 * since the last commit are rolled back. Notifications are then skipped, because the exception
	 * propagates.
	 */
	@Override
	public synchronized int bulkInsert(Uri uri, ContentValues[] values)
	{
		if (sUriMatcher.match(uri) == -1)
			throw new IllegalArgumentException("Unknown URI " + uri);
		
		SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();
		int urlCode = sUriMatcher.match(uri);

		if (urlCode >= contentInfoMapping.length)
			throw new SQLException("No match - Failed to insert rows into " + uri);

		ContentInfo ci = contentInfoMapping[urlCode];
		
        int numInserted = 0;

        database.beginTransaction();
        try
        {
            for (ContentValues cv : values)
            {
        		long newID;
        		boolean useInsertOrReplace = useInsertOrReplace(cv);
        		cv = clearSqlParameters(cv);
        		if (useInsertOrReplace)
        		{
        			newID = database.replaceOrThrow(ci.tableName, null, cv);
        		}
        		else
        		{
        			newID = database.insertOrThrow(ci.tableName, null, cv);
        		}
        		
                if (newID == -1)
                    throw new SQLException("Failed to insert row into " + uri);
                
                numInserted++;
                
                // When another thread is waiting, this commits the work done so far and starts a
                // new transaction, so a later failure only rolls back the rows inserted since that
                // point.
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();

            // The request URI is notified only when rows were supplied, while the BaseContent's
            // URIs below are notified even for an empty array.
            if (values.length > 0)
            {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } finally
        {
            // Guards against ending a transaction that is no longer open on this connection.
            if (database.inTransaction())
                database.endTransaction();
        }
        
    	for (Uri u : contentInfoMapping[urlCode].baseContent.getOnChangeNotifyUris())
    	{
    		getContext().getContentResolver().notifyChange(u, null);
    	}
		
        return numInserted;
	}
	
	/**
	 * Takes alternating (Uri, ContentValues[]) arguments, e.g. (uriA, three rows, uriB, two rows)
	 * returns 5. An odd count or wrong types fail at the cast or index, and each pair commits in
	 * its own transaction, so pairs already done stay written if a later pair fails.
	 */
	public synchronized int multiBulkInsert(Object... objects)
	{
        int numInserted = 0;

		for (int i = 0; i < objects.length; i+=2)
		{
			Uri uri = (Uri) objects[i];
			ContentValues[] values = (ContentValues[]) objects[i+1];
			
			if (sUriMatcher.match(uri) == -1)
				throw new IllegalArgumentException("Unknown URI " + uri);
			
			SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();
			int urlCode = sUriMatcher.match(uri);

			// Unlike bulkInsert, a code outside the mapping is skipped silently and the loop moves
			// on to the next pair.
			if (urlCode >= contentInfoMapping.length)
				continue;
			
			ContentInfo ci = contentInfoMapping[urlCode];

	        database.beginTransaction();
	        try
	        {
	            for (ContentValues cv : values)
	            {
	        		long newID;
	        		boolean useInsertOrReplace = useInsertOrReplace(cv);
	        		cv = clearSqlParameters(cv);
	        		if (useInsertOrReplace)
	        		{
	        			newID = database.replaceOrThrow(ci.tableName, null, cv);
	        		}
	        		else
	        		{
	        			newID = database.insertOrThrow(ci.tableName, null, cv);
	        		}
	        		
	                if (newID == -1)
	                    throw new SQLException("Failed to insert row into " + uri);
	                
	                numInserted++;
	                
	                database.yieldIfContendedSafely();
	            }
	            database.setTransactionSuccessful();
	
	            if (values.length > 0)
	            {
	                getContext().getContentResolver().notifyChange(uri, null);
	            }
	        } finally
	        {
	            if (database.inTransaction())
	                database.endTransaction();
	        }
	        
	    	for (Uri u : contentInfoMapping[urlCode].baseContent.getOnChangeNotifyUris())
	    	{
	    		getContext().getContentResolver().notifyChange(u, null);
	    	}
		}
		
        return numInserted;
	}

	@Override
	public int update(Uri uri, ContentValues originalValues, String where, String[] whereArgs)
	{
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		int urlCode = sUriMatcher.match(uri);
		
		// Content values must not contain values which the SQLiteDatabase considers invalid.
		ContentValues valueCopy = new ContentValues(originalValues);
		valueCopy = clearSqlParameters(valueCopy);

		if (urlCode >= contentInfoMapping.length)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// Notifications follow the same rule as delete: only listed URIs, and only when at least
		// one row changed.
		int count = db.update(contentInfoMapping[urlCode].tableName, valueCopy, where, whereArgs);
		if (count > 0)
        {
        	// Notify changes listeners
        	for (Uri u : contentInfoMapping[urlCode].baseContent.getOnChangeNotifyUris())
        	{
        		getContext().getContentResolver().notifyChange(u, null);
        	}
        }

		return count;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
	{
		// The helper caches one database object, so the insert, update and delete calls made by
		// each operation reuse this connection and nest inside this transaction.
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		db.beginTransaction();
		
		int numOperations = operations.size();
		ContentProviderResult[] results = new ContentProviderResult[numOperations];
		
		boolean success = false;

		WelteNexApplication.LogVerbose("ContentProvider applyBatch started (%d)", numOperations);
		
		try
		{
			for (int i = 0; i < numOperations; i++)
			{
				ContentProviderOperation op = operations.get(i);
				// Passing the results collected so far lets later operations use back-references
				// to the ids or counts of earlier ones.
				results[i] = op.apply(this, results, i);
			}
		    	
			success = true;
			db.setTransactionSuccessful();
		} catch (OperationApplicationException e)
		{
			WelteNexApplication.LogError(e);
			throw e;
		} finally
		{
			// If any operation throws, setTransactionSuccessful is never reached, so ending the
			// transaction rolls back every operation in the batch.
			db.endTransaction();
		}
		
		WelteNexApplication.LogVerbose("ContentProvider applyBatch ended (%d), success: %s", numOperations, success);
		return results;
	}
	
	/**
	 * True only when the key is present and its value converts to Boolean true.
	 */
	private boolean useInsertOrReplace(ContentValues values)
	{
		return values.containsKey("__sql_insert_or_replace") && values.getAsBoolean("__sql_insert_or_replace");
	}
	
	/**
	 * Returns the caller's own instance when the flag is absent; otherwise returns a copy without
	 * the flag, so SQLite never receives it as a column and the caller's values keep it.
	 */
	private ContentValues clearSqlParameters(ContentValues values)
	{
		ContentValues returnValues = values;
		
		if (values.containsKey("__sql_insert_or_replace"))
		{
			// Content values must not contain values which the SQLiteDatabase considers invalid.
			returnValues = new ContentValues(values);
			returnValues.remove("__sql_insert_or_replace");
		}
		
		return returnValues;
	}
	
	/**
	 * Linear scan with exact Uri equality, so a URI with an appended id or query returns null;
	 * entries stay null until SetAuthority has filled the mapping.
	 */
	public static String getTableName(Uri uri)
	{
		for (ContentInfo ci : contentInfoMapping)
		{
			if (ci.contentURI.equals(uri))
				return ci.tableName;
		}

		return null;
	}
	
	/**
	 * Replaces the matcher and every mapping entry, so it can be called again with a different
	 * authority; each BaseContent gets the authority first, so the URI, path and type read below
	 * reflect it.
	 */
	public static void SetAuthority(String authority)
	{
		AUTHORITY = authority;
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		int index = 0;
		for (BaseContent baseContent : baseContents)
		{
			baseContent.setAuthority(authority);
			sUriMatcher.addURI(AUTHORITY, baseContent.getContentUri().getLastPathSegment(), index);
			contentInfoMapping[index++] = new ContentInfo(baseContent.getTableName(), baseContent.getContentUri(), baseContent.getContentType(), baseContent);
		}
	}
}
