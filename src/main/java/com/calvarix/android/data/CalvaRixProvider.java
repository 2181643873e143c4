/*
 * Stores spots and users in SQLite and serves them through content URIs. URI_MATCHER turns each
 * URI into one of three codes. Every CRUD method switches on that code to pick a table, and for
 * spot/<id> it adds a condition on the id. Every successful write calls notifyChange on the URI it
 * was given, which reloads cursors registered in query. bulkInsert runs its repeated insert calls
 * inside one transaction. The helper creates both tables on first open, and on a version upgrade
 * it drops and recreates them, so the stored rows are lost.
 */
package com.calvarix.android.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Local store of the spots last received (table spots, one row per spot, _id = spot id) and of
 * the current user (table users, a single row). content://AUTHORITY/spots is the table,
 * content://AUTHORITY/spot/&lt;id&gt; one spot, content://AUTHORITY/users the users table.
 */
public class CalvaRixProvider extends ContentProvider {
    /**
     * The content resolver only routes to this provider if this string matches the authority the
     * provider is registered under in the manifest.
     */
    private static final String AUTHORITY = "com.calvarix.android.provider";
    private static final String DATABASE_NAME = "calvarix.db";
    /**
     * Raising this number runs onUpgrade, which deletes every stored spot and user.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_SPOTS = "spots";
    private static final String TABLE_USERS = "users";

    /**
     * These are the match codes for the three URI shapes; any other URI matches NO_MATCH and
     * reaches a default branch that throws IllegalArgumentException.
     */
    private static final int SPOTS = 1;
    private static final int SPOT_ID = 2;
    private static final int USERS = 3;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "spots", SPOTS);
        // "#" matches only a numeric segment, so spot/abc matches nothing and is rejected.
        URI_MATCHER.addURI(AUTHORITY, "spot/#", SPOT_ID);
        URI_MATCHER.addURI(AUTHORITY, "users", USERS);
    }

    /**
     * Set in onCreate; the database file is only opened on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private DatabaseHelper dbHelper;

    public static String getAuthority() {
        return AUTHORITY;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // An INTEGER PRIMARY KEY _id is SQLite's rowid, so it holds the spot id itself, and a
            // second insert with the same _id is a conflict that insert resolves by replacing.
            db.execSQL("CREATE TABLE " + TABLE_SPOTS + " ("
                    + Spot.Spots._ID + " INTEGER PRIMARY KEY,"
                    + Spot.Spots.IS_FAVORITE + " INTEGER DEFAULT 0,"
                    + Spot.Spots.SPOT_ID + " INTEGER,"
                    + Spot.Spots.NAME + " TEXT,"
                    + Spot.Spots.RANK + " REAL,"
                    + Spot.Spots.TYPE + " INTEGER,"
                    + Spot.Spots.STATUS_ID + " INTEGER,"
                    + Spot.Spots.DISTANCE + " REAL,"
                    + Spot.Spots.CURRENT_LOCAL_TIME + " TEXT,"
                    + Spot.Spots.PROVIDER + " INTEGER,"
                    + Spot.Spots.SOURCE_MSG + " TEXT,"
                    + Spot.Spots.STATUS_MSG + " TEXT,"
                    + Spot.Spots.MESSAGE + " TEXT,"
                    + Spot.Spots.LATITUDE + " REAL,"
                    + Spot.Spots.LONGITUDE + " REAL,"
                    + Spot.Spots.WIND_SPEED_LULL + " REAL,"
                    + Spot.Spots.WIND_SPEED_GUST + " REAL,"
                    + Spot.Spots.WIND_SPEED_AVG + " REAL,"
                    + Spot.Spots.WATER_TEMP + " REAL,"
                    + Spot.Spots.WAVE_HEIGHT + " REAL,"
                    + Spot.Spots.WAVE_PERIOD + " REAL,"
                    + Spot.Spots.AIR_TEMP + " REAL,"
                    + Spot.Spots.FAV_SPOT_ID + " INTEGER,"
                    + Spot.Spots.ALERT_ACTIVE + " INTEGER DEFAULT 0,"
                    + Spot.Spots.ALERT_EXISTS + " INTEGER DEFAULT 0,"
                    + Spot.Spots.UPGRADE_AVAILABLE + " INTEGER DEFAULT 0,"
                    + Spot.Spots.FAV_SORT_ORDER + " INTEGER,"
                    + Spot.Spots.REGION_ID + " INTEGER,"
                    + Spot.Spots.WIND_DIR_DEG + " INTEGER,"
                    + Spot.Spots.WIND_DIR_TXT + " TEXT,"
                    + Spot.Spots.TIMESTAMP + " TEXT,"
                    + Spot.Spots.PRESSURE + " REAL,"
                    + Spot.Spots.LAST_WIND_OBS + " INTEGER,"
                    + Spot.Spots.WIND_DESC + " TEXT,"
                    + Spot.Spots.THUMBNAIL + " BLOB"
                    + ");");
            // AUTOINCREMENT gives every insert a new _id, so insert here always adds a row; the
            // table holds one row only if callers delete or update rather than insert again.
            db.execSQL("CREATE TABLE " + TABLE_USERS + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + User.Users.USERNAME + " TEXT,"
                    + User.Users.ACCESS_LEVEL + " INTEGER,"
                    + User.Users.EMAIL + " TEXT,"
                    + User.Users.MEMBER_LEVEL_NAME + " TEXT,"
                    + User.Users.MEMBER_LEVEL + " TEXT,"
                    + User.Users.MEMBER_ID + " TEXT,"
                    + User.Users.ZIP + " TEXT,"
                    + User.Users.TOKEN + " TEXT,"
                    + User.Users.PROFILE_ID + " INTEGER,"
                    + User.Users.SHOW_ADS + " TEXT,"
                    + User.Users.SHOW_ADS_TOGGLE + " TEXT,"
                    + User.Users.DEFAULT_ADS_TOGGLE_STATE + " TEXT,"
                    + User.Users.CAN_TOGGLE_ADS + " TEXT"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SPOTS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; the database stays closed until it is
        // first used.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case SPOTS:
                return Spot.Spots.CONTENT_TYPE;
            case SPOT_ID:
                return Spot.CONTENT_TYPE;
            case USERS:
                return User.Users.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case SPOTS:
                qb.setTables(TABLE_SPOTS);
                break;
            case SPOT_ID:
                qb.setTables(TABLE_SPOTS);
                // For spot/42 this adds "_id=42", which the builder ANDs with the caller's
                // selection.
                qb.appendWhere(Spot.Spots._ID + "=" + ContentUris.parseId(uri));
                break;
            case USERS:
                qb.setTables(TABLE_USERS);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor reloads when notifyChange is called for this URI, which insert, update and
        // delete do.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * A spot with an id already stored replaces the stored row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId;
        Uri base;
        switch (URI_MATCHER.match(uri)) {
            case SPOTS:
            case SPOT_ID:
                // REPLACE deletes the old row and inserts the new one, so columns missing from
                // values fall back to their defaults, e.g. IS_FAVORITE to 0. The id in a spot/<id>
                // URI is not used here; values must carry _id.
                rowId = db.insertWithOnConflict(TABLE_SPOTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                base = Spot.CONTENT_URI;
                break;
            case USERS:
                rowId = db.insert(TABLE_USERS, null, values);
                base = User.Users.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // insert returns -1 on failure; the caller then gets null and no change is announced.
        if (rowId < 0) {
            return null;
        }
        // The URI passed in is notified, not the returned row URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(base, rowId);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        // The inner insert calls get this same database object, so all rows join this one
        // transaction.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (v != null && insert(uri, v) != null) {
                    count++;
                }
            }
            // If any insert throws, this line is skipped and endTransaction rolls back every row.
            // Null entries are skipped, and count covers only rows whose insert returned a URI.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case SPOTS:
                count = db.update(TABLE_SPOTS, values, selection, selectionArgs);
                break;
            case SPOT_ID:
                // The id from the URI is bound as the first "?" so that it lines up with idArgs.
                count = db.update(TABLE_SPOTS, values, whereWithId(uri, selection), idArgs(uri, selectionArgs));
                break;
            case USERS:
                count = db.update(TABLE_USERS, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The change is announced even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
            case SPOTS:
                // A null selection deletes every spot.
                count = db.delete(TABLE_SPOTS, selection, selectionArgs);
                break;
            case SPOT_ID:
                count = db.delete(TABLE_SPOTS, whereWithId(uri, selection), idArgs(uri, selectionArgs));
                break;
            case USERS:
                count = db.delete(TABLE_USERS, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Selection "is_favorite = ?" becomes "_id = ? AND (is_favorite = ?)". The parentheses keep an
     * OR in the caller's selection from escaping the id condition.
     */
    private static String whereWithId(Uri uri, String selection) {
        String where = Spot.Spots._ID + " = ?";
        if (selection != null && !selection.isEmpty()) {
            where += " AND (" + selection + ")";
        }
        return where;
    }

    /**
     * For spot/7 with args {"1"} the result is {"7", "1"}, which matches the order of the
     * placeholders from whereWithId.
     */
    private static String[] idArgs(Uri uri, String[] selectionArgs) {
        int extra = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[1 + extra];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }
}
