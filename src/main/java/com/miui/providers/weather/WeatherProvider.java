/*
 * Serves weather data and downloaded city lookup data to other apps through content URIs, backed
 * by two SQLite files. weather.db holds forecasts, air quality, alerts, raw payloads, selected
 * cities and widgets; dlcity.db holds city metadata plus city name tables created on demand. Each
 * of query, insert, bulkInsert, update and delete maps the URI through the shared UriMatcher to a
 * database, a table and, for item URIs, a filter taken from the last path segment. URIs that
 * contain dlcityname_ but match no pattern use their quoted first path segment as the table name.
 * Writes that change rows notify content URIs so cursors registered by query can refresh, and the
 * cached insert statements are the reason insert is synchronized.
 */
package com.miui.providers.weather;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import miui.provider.Weather;

/**
 * This is a weather information provider
 */
public class WeatherProvider extends ContentProvider {
    /**
     * Fully qualified class name, used as the log tag by the provider and by both nested helpers.
     */
    private static final String TAG = WeatherProvider.class.getName();
    /**
     * Opens weather.db, which serves every URI except the city metadata and city name ones.
     */
    private SQLiteOpenHelper mOpenHelper;
    /**
     * Opens dlcity.db, which holds dlcitymetadata and the dlcityname_ tables.
     */
    private DLCityDBHelper mDLCityDBHelper;
    /**
     * Maps incoming URIs to the codes below. A URI under neither authority, or with an unknown
     * path, yields NO_MATCH, and each method then takes its default branch.
     */
    private static final UriMatcher s_urlMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    /**
     * Match codes only need to be distinct. Their values carry no order, and each operation
     * handles only the codes listed in its own switch.
     */
    private static final int WEATHER = 1;
    private static final int DAILY_WEATHER = 2;
    private static final int DLCITYMETADATA_ID = 12;
    private static final int DLCITYMETADATA = 11;
    private static final int SELECTED_CITY_ROOT = 7;
    private static final int SELECTED_CITY = 8;
    private static final int WIDGET_ROOT = 9;
    private static final int WIDGET = 10;
    private static final int DAILY_WEATHER_LIST = 15;
    private static final int AQI = 16;
    private static final int AQI_CITY = 17;
    private static final int ALERT = 18;
    private static final int ALERT_CITY = 19;
    private static final int RAWINFO = 20;
    private static final int ALL_WEATHER = 21;

    static {
        // A * matches exactly one path segment, so daily_weather and daily_weather/abc get
        // separate codes. The aqi and alert paths use the weatherinfo authority; the rest use
        // weather.
        s_urlMatcher.addURI("weather", "weather", WEATHER);
        s_urlMatcher.addURI("weather", "daily_weather/*", DAILY_WEATHER);
        s_urlMatcher.addURI("weather", "daily_weather", DAILY_WEATHER_LIST);
        s_urlMatcher.addURI("weather", "selected_city", SELECTED_CITY_ROOT);
        s_urlMatcher.addURI("weather", "selected_city/*", SELECTED_CITY);
        s_urlMatcher.addURI("weather", "widget", WIDGET_ROOT);
        s_urlMatcher.addURI("weather", "widget/*", WIDGET);
        s_urlMatcher.addURI("weather", "dlcitymetadata", DLCITYMETADATA);
        s_urlMatcher.addURI("weather", "dlcitymetadata/*", DLCITYMETADATA_ID);
        s_urlMatcher.addURI("weatherinfo", "aqi", AQI);
        s_urlMatcher.addURI("weatherinfo", "aqi/*", AQI_CITY);
        s_urlMatcher.addURI("weatherinfo", "alert", ALERT);
        s_urlMatcher.addURI("weatherinfo", "alert/*", ALERT_CITY);
        s_urlMatcher.addURI("weather", "raw", RAWINFO);
        s_urlMatcher.addURI("weather", "all_weather", ALL_WEATHER);
    }

    /**
     * Initialize content provider
     *
     * @return boolean true if the provider was successfully loaded, false
     *         otherwise
     */
    @Override
    public boolean onCreate() {
        // Constructing the helpers does not open either file. SQLiteOpenHelper creates or upgrades
        // a database only on the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        mDLCityDBHelper = new DLCityDBHelper(getContext());
        // Asks the update receiver to start its service unless the receiver's static flag is
        // already set. The intent names the receiver class explicitly, so only that receiver gets
        // startService.
        if (!ReceiverUpdateWeather.sIsStarted) {
            Intent intent = new Intent();
            intent.setClass(getContext(), ReceiverUpdateWeather.class);
            intent.setAction("startService");
            getContext().sendBroadcast(intent);
        }
        // Returns true whether or not the broadcast was sent, since no step above reports failure.
        return true;
    }

    /**
     * Reports MIME types only for the weather, daily weather item, selected city and widget URIs.
     * Any other code yields null, including aqi, alert, raw, all_weather, daily_weather, the city
     * metadata URIs and unmatched URIs.
     */
    @Override
    public String getType(Uri uri) {
        String ret = null;
        switch (s_urlMatcher.match(uri)) {
            case WEATHER: {
                ret = "vnd.android.cursor.dir/weather_weather";
                break;
            }
            case DAILY_WEATHER: {
                ret = "vnd.android.cursor.item/weather_daily_weather";
                break;
            }
            case SELECTED_CITY_ROOT: {
                ret = "vnd.android.cursor.dir/weather_selected_city";
                break;
            }
            case SELECTED_CITY: {
                ret = "vnd.android.cursor.item/weather_selected_city";
                break;
            }
            case WIDGET_ROOT: {
                ret = "vnd.android.cursor.dir/weather_widget";
                break;
            }
            case WIDGET: {
                ret = "vnd.android.cursor.item/weather_widget";
                break;
            }
            default: {
                break;
            }
        }
        return ret;
    }

    /**
     * Handles query requests for the given URI.
     * 
     * @param url The URI to query. This will be the full URI sent by the
     *            client;
     * @param projectionIn The list of columns to put into the cursor. If null
     *            all columns are included.
     * @param selection A selection criteria to apply when filtering rows. If
     *            null then all rows are included.
     * @param selectionArgs You may include ?s in selection, which will be
     *            replaced by the values from selectionArgs, in order that they
     *            appear in the selection.
     * @param sort How the rows in the cursor should be sorted. If null then the
     *            provider is free to define the sort order.
     * @return a Cursor, or null if the URI is not supported
     */
    @Override
    public Cursor query(final Uri url, final String[] projectionIn, final String selection,
            final String[] selectionArgs, String sort) {
        // Each case picks the database and table and may add a fixed WHERE part. The builder ANDs
        // that part with the caller's selection, so a caller can narrow an item URI but cannot
        // widen it.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = null;
        switch (s_urlMatcher.match(url)) {
            case WEATHER: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("weather");
                // The plain weather URI shows the forecast for the first selected city with a
                // non-numeric posID. If no city qualifies, cityId is null, String.valueOf turns it
                // into the text null, and that text is escaped and compared as a literal.
                String cityId = getFirstSelectedCity();
                qb.appendWhere("city_id=");
                qb.appendWhereEscapeString(String.valueOf(cityId));
                // Rows with day 0 or below are left out of the daily lists here and in the other
                // daily cases. They remain visible only through all_weather.
                qb.appendWhere(" and day > 0");
                // The caller's sort is replaced, so daily rows come back in ascending day order.
                sort = "day ASC";
                break;
            }
            case DAILY_WEATHER: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("weather");
                // Only the part before the first colon is the city id. For a last segment of abc:1
                // the filter uses abc; a segment with no colon is used whole.
                String[] cityIdParts = url.getLastPathSegment().split(":");
                String cityId = cityIdParts[0];
                qb.appendWhere("city_id=");
                qb.appendWhereEscapeString(cityId);
                qb.appendWhere(" and day > 0");
                sort = "day ASC";
                break;
            }
            case SELECTED_CITY_ROOT: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("selectedcity");
                break;
            }
            case SELECTED_CITY: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("selectedcity");
                qb.appendWhere("_id=");
                // The segment is matched against _id, the rowid alias that insert appends to the
                // selected city URI it returns.
                qb.appendWhereEscapeString(url.getLastPathSegment());
                break;
            }
            case WIDGET_ROOT: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("widget");
                break;
            }
            case WIDGET: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("widget");
                qb.appendWhere("_id=");
                // The segment is matched against _id, which for this table also equals the row id
                // returned by insert.
                qb.appendWhereEscapeString(url.getLastPathSegment());
                break;
            }
            case DLCITYMETADATA: {
                db = mDLCityDBHelper.getReadableDatabase();
                qb.setTables("dlcitymetadata");
                break;
            }
            case DLCITYMETADATA_ID: {
                db = mDLCityDBHelper.getReadableDatabase();
                qb.setTables("dlcitymetadata");
                // City metadata is keyed by pid, not by a row id, so the last segment must be a
                // pid.
                qb.appendWhere("pid=");
                qb.appendWhereEscapeString(url.getLastPathSegment());
                break;
            }
            case DAILY_WEATHER_LIST: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("weather");
                qb.appendWhere("day > 0");
                sort = "day ASC";
                break;
            }
            case AQI: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("aqiinfo");
                break;
            }
            case AQI_CITY: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("aqiinfo");
                // Rows are filtered by city_id. The alert table can hold several rows per city,
                // one per detail text.
                qb.appendWhere("city_id = ");
                qb.appendWhereEscapeString(url.getLastPathSegment());
                break;
            }
            case ALERT: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("alertinfo");
                break;
            }
            case ALERT_CITY: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("alertinfo");
                qb.appendWhere("city_id = ");
                qb.appendWhereEscapeString(url.getLastPathSegment());
                break;
            }
            case RAWINFO: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("raw");
                break;
            }
            // Returns weather rows for every city, with no day filter and with the caller's own
            // sort.
            case ALL_WEATHER: {
                db = mOpenHelper.getReadableDatabase();
                qb.setTables("weather");
                break;
            }
            default: {
                // Any URI whose text contains dlcityname_ anywhere lands here, but the table name
                // comes from the first path segment. For a path dlcityname_x/p1, the table is
                // dlcityname_x and p1 filters pid.
                if (url.toString().contains("dlcityname_")) {
                    List<String> paths = url.getPathSegments();
                    if(paths != null && paths.size() > 0) {
                        String tableName = quoteIdentifier(paths.get(0));
                        // A writable handle is needed because the table is created on demand. A
                        // query on a city name table that was never filled therefore returns an
                        // empty cursor instead of a no-such-table error.
                        db = mDLCityDBHelper.getWritableDatabase();
                        String cn_table_sql = "CREATE TABLE IF NOT EXISTS " + tableName
                                + " (pid VARCHAR(50) PRIMARY KEY , searchKeys VARCHAR(200) , name VARCHAR(50)  ,belongings VARCHAR(100))";
                        db.execSQL(cn_table_sql);
                        qb.setTables(tableName);
                        // A second segment selects one pid; any further segments are ignored.
                        if(paths.size() > 1) {
                            qb.appendWhere("pid=");
                            qb.appendWhereEscapeString(paths.get(1));
                        }
                    }
                    break;
                }
                // Unmatched URIs without dlcityname_ get a null cursor instead of an exception.
                return null;
            }
        }
        // Group-by and having are null. The sort is the caller's unless a case above replaced it.
        Cursor ret = qb.query(db, projectionIn, selection, selectionArgs, null,
                null, sort);
        // Ties this cursor to the query URI, so it receives the change notifications that the
        // write methods send for their content URIs.
        ret.setNotificationUri(getContext().getContentResolver(), url);
        return ret;
    }

    /**
     * @param url The content:// URL of the insertion request.
     * @param initialValues The rows to add to the database.
     * @return The number of rows handled.
     */
    @Override
    public int bulkInsert(Uri url, ContentValues[] initialValues) {
        // Every batched path writes to dlcity.db, so the writable handle is taken before the URI
        // is checked.
        String table = null;
        int uriType = s_urlMatcher.match(url);
        SQLiteDatabase sqlDB = mDLCityDBHelper.getWritableDatabase();
        int numInserted;
        // Only dlcitymetadata and dlcityname_ tables take the batched path. Other URIs go to the
        // ContentProvider default, which calls insert once for each element.
        switch (uriType) {
            case DLCITYMETADATA:
                table = "dlcitymetadata";
                break;
            default: {
                // The city name table is created if missing before rows go in, using the same
                // schema as query and insert.
                if (url.toString().contains("dlcityname_")) {
                    List<String> paths = url.getPathSegments();
                    if(paths != null && paths.size() > 0) {
                        table = quoteIdentifier(paths.get(0));
                        String cn_table_sql = "CREATE TABLE IF NOT EXISTS " + table
                                + " (pid VARCHAR(50) PRIMARY KEY , searchKeys VARCHAR(200) , name VARCHAR(50)  ,belongings VARCHAR(100))";
                        sqlDB.execSQL(cn_table_sql);
                    }
                    break;
                }
                return super.bulkInsert(url, initialValues);
            }
        }
        // One transaction wraps the whole batch, so the rows commit together at endTransaction. If
        // any insert throws, setTransactionSuccessful is not reached and the whole batch rolls
        // back.
        try {
            sqlDB.beginTransaction();
            for (ContentValues cv : initialValues) {
                // CONFLICT_REPLACE lets a row whose pid is already stored overwrite that row, so
                // reloading the same batch does not fail on the primary key.
                sqlDB.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            sqlDB.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(url, null);
            // The count is the array length, not the number of rows the database confirmed. An
            // empty array writes nothing and returns 0.
            numInserted = initialValues.length;
        } finally {
            sqlDB.endTransaction();
        }
        return numInserted;
    }

    /**
     * @param url The content:// URL of the insertion request.
     * @param initialValues A set of column_name/value pairs to add to the
     *            database.
     * @return The URI of the inserted row, or null if nothing was inserted.
     * @throws UnsupportedOperationException if the URL is not supported.
     */
    @Override
    public synchronized Uri insert(Uri url, ContentValues initialValues) {
        // Stays null when an insert is ignored or yields no row id, so callers must handle a null
        // URI.
        Uri ret = null;
        SQLiteDatabase db;
        switch (s_urlMatcher.match(url)) {
            case SELECTED_CITY_ROOT: {
                db = mOpenHelper.getWritableDatabase();
                // The statement is compiled once and cached in a field. Concurrent calls would
                // overwrite each other's bindings; the synchronized method prevents that.
                if (null == mInsertSelectedCity) {
                    mInsertSelectedCity = db
                            .compileStatement("INSERT OR IGNORE INTO selectedcity"
                                    + "(posID,name,en_name,tw_name,flag,position) VALUES (?,?,?,?,?,?)");
                }
                // A statement keeps its bindings between executions, so every parameter is bound
                // on each call. Missing strings bind as SQL NULL, and a missing flag or position
                // binds as 0, so no value from an earlier call carries over.
                bindString(mInsertSelectedCity, 1, initialValues.getAsString("posID"));
                bindString(mInsertSelectedCity, 2, initialValues.getAsString("name"));
                bindString(mInsertSelectedCity, 3, initialValues.getAsString("en_name"));
                bindString(mInsertSelectedCity, 4, initialValues.getAsString("tw_name"));
                bindLong(mInsertSelectedCity, 5, initialValues.getAsLong("flag"), 0L);
                bindLong(mInsertSelectedCity, 6, initialValues.getAsLong("position"), 0L);
                // executeInsert returns the new row id, or -1 when OR IGNORE skips the row, so
                // only a positive id produces a URI. Because _id is INTEGER PRIMARY KEY, this id
                // equals _id.
                long rowID = mInsertSelectedCity.executeInsert();
                if (rowID > 0) {
                    ret = ContentUris.withAppendedId(
                            Weather.SelectedCity.CONTENT_URI, rowID);
                    // Observers of LocalWeather are notified along with the city list, as they are
                    // for every selected city change in update and delete.
                    getContext().getContentResolver().notifyChange(
                            Weather.SelectedCity.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(
                            Weather.LocalWeather.CONTENT_URI, null);
                }
                Log.d(TAG, "inserted " + initialValues.toString()
                        + " rowID = " + rowID);
                break;
            }
            case WIDGET_ROOT: {
                db = mOpenHelper.getWritableDatabase();
                // Uses the same caching scheme as the selected city statement; type_id and
                // widget_id default to 0 when absent.
                if (null == mInsertWidget) {
                    mInsertWidget = db
                            .compileStatement("INSERT OR IGNORE INTO widget"
                                    + "(posID,type_id,widget_id) VALUES (?,?,?)");
                }
                bindString(mInsertWidget, 1, initialValues.getAsString("posID"));
                bindLong(mInsertWidget, 2, initialValues.getAsLong("type_id"), 0L);
                bindLong(mInsertWidget, 3, initialValues.getAsLong("widget_id"), 0L);
                long rowID = mInsertWidget.executeInsert();
                if (rowID > 0) {
                    ret = ContentUris.withAppendedId(
                            Weather.Widget.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(
                            Weather.Widget.CONTENT_URI, null);
                }
                Log.d(TAG, "inserted " + initialValues.toString()
                        + " rowID = " + rowID);
                break;
            }
            case DLCITYMETADATA: {
                db = mDLCityDBHelper.getWritableDatabase();
                // INSERT OR REPLACE overwrites a pid that is already stored instead of keeping it.
                // The returned id is SQLite's rowid, because pid is not an integer key.
                if (null == mInsertCityMetaData) {
                    mInsertCityMetaData = db
                            .compileStatement("INSERT OR REPLACE INTO dlcitymetadata"
                                    + "(pid,altitude,areaCode,phoneCode,longitude,latitude) VALUES (?,?,?,?,?,?)");
                }
                // Indexes follow the statement's column list, not the table's column order, so
                // phoneCode is 4 and latitude is 6.
                bindString(mInsertCityMetaData, 1, initialValues.getAsString("pid"));
                bindString(mInsertCityMetaData, 2, initialValues.getAsString("altitude"));
                bindString(mInsertCityMetaData, 3, initialValues.getAsString("areaCode"));
                bindString(mInsertCityMetaData, 4, initialValues.getAsString("phoneCode"));
                bindString(mInsertCityMetaData, 5, initialValues.getAsString("longitude"));
                bindString(mInsertCityMetaData, 6, initialValues.getAsString("latitude"));
                long rowID = mInsertCityMetaData.executeInsert();
                if (rowID > 0) {
                    ret = ContentUris.withAppendedId(
                            Weather.DLCityMetaData.CONTENT_URI, rowID);
                    getContext().getContentResolver().notifyChange(
                            Weather.DLCityMetaData.CONTENT_URI, null);
                }
                break;
            }
            case AQI: {
                db = mOpenHelper.getWritableDatabase();
                // The ContentValues go in as given. REPLACE on the city_id key keeps one AQI row
                // per city: the latest one written.
                long rowId = db.insertWithOnConflict("aqiinfo", null,
                        initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    ret = ContentUris.withAppendedId(Weather.AQIInfo.CONTENT_URI,
                            rowId);
                    getContext().getContentResolver().notifyChange(Weather.AQIInfo.CONTENT_URI, null);
                }
                break;
            }
            case ALERT: {
                db = mOpenHelper.getWritableDatabase();
                // IGNORE on the (city_id, detail) key keeps an alert that is already stored. The
                // call then returns -1, so no URI is returned and no one is notified.
                long rowId = db.insertWithOnConflict("alertinfo", null,
                        initialValues, SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    ret = ContentUris.withAppendedId(
                            Weather.AlertInfo.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(
                            Weather.AlertInfo.CONTENT_URI, null);
                }
                break;
            }
            case RAWINFO: {
                db = mOpenHelper.getWritableDatabase();
                // raw holds one payload per city_id, and a newer insert replaces it.
                long rowId = db.insertWithOnConflict("raw", null,
                        initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    ret = ContentUris.withAppendedId(
                            Weather.RawInfo.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(
                            Weather.RawInfo.CONTENT_URI, null);
                }
                break;
            }
            case ALL_WEATHER: {
                db = mOpenHelper.getWritableDatabase();
                // REPLACE on (city_id, day) overwrites that city's row for that day. Rows with day
                // 0 or below are stored but hidden from the daily queries.
                long rowId = db.insertWithOnConflict("weather", null,
                        initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    ret = ContentUris.withAppendedId(
                            Weather.WeatherBaseColumns.CONTENT_URI, rowId);
                    // One weather row triggers three notifications, so observers of the base,
                    // daily list and local weather URIs all refresh.
                    getContext().getContentResolver().notifyChange(
                                    Weather.WeatherBaseColumns.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(
                            Weather.DailyWeather.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(
                            Weather.LocalWeather.CONTENT_URI, null);
                }
                Log.d(TAG, "inserted " + initialValues.toString()
                        + " rowID = " + rowId);
                break;
            }
            default: {
                // Uses the same dlcityname_ routing as query: the first path segment is quoted,
                // used as the table, and created first if missing.
                if (url.toString().contains("dlcityname_")) {
                    db = mDLCityDBHelper.getWritableDatabase();
                    List<String> paths = url.getPathSegments();
                    if(paths != null && paths.size() > 0) {
                        String tableName = quoteIdentifier(paths.get(0));
                        String cn_table_sql = "CREATE TABLE IF NOT EXISTS " + tableName
                                + " (pid VARCHAR(50) PRIMARY KEY , searchKeys VARCHAR(200) , name VARCHAR(50)  ,belongings VARCHAR(100))";
                        db.execSQL(cn_table_sql);

                        // Unlike the cached statements, this one is compiled on each call because
                        // the table name varies, and it is closed right after use.
                        SQLiteStatement insertCityName = db
                                .compileStatement("INSERT OR REPLACE INTO " + tableName
                                        + "(pid,searchKeys,belongings,name) VALUES (?,?,?,?)");

                        // Indexes follow the statement's column list: searchKeys is 2, belongings
                        // is 3 and name is 4.
                        bindString(insertCityName, 1, initialValues.getAsString("pid"));
                        bindString(insertCityName, 2, initialValues.getAsString("searchKeys"));
                        bindString(insertCityName, 3, initialValues.getAsString("belongings"));
                        bindString(insertCityName, 4, initialValues.getAsString("name"));
                        long rowID = insertCityName.executeInsert();
                        insertCityName.close();
                        if (rowID > 0) {
                            // The returned URI is built on the city metadata base URI plus the
                            // rowid, while observers are notified on the request URI.
                            ret = ContentUris.withAppendedId(
                                    Weather.DLCityMetaData.CONTENT_URI, rowID);
                            getContext().getContentResolver().notifyChange(
                                    url, null);
                        }
                    }
                    break;
                }
                // A dlcityname_ URI with no path segments inserts nothing and returns null. Any
                // other unhandled URI throws, including item URIs such as selected_city/5 and the
                // daily weather URIs.
                throw new UnsupportedOperationException(
                        "Cannot insert that URL: " + url);
            }
        }
        return ret;
    }

    /**
     * Deletes records(s) from the provider.
     * 
     * @param url The full URI to query, including a row ID (if a specific
     *            record is requested).
     * @param where An optional restriction to apply to rows when deleting.
     * @param whereArgs could include ?s
     * @return The number of rows deleted.
     * @throws UnsupportedOperationException if a city name URL has no table
     */
    @Override
    public int delete(final Uri url, final String where,
            final String[] whereArgs) {
        // count stays 0 for URIs that no case handles, so those deletes return 0 without throwing.
        // Only a dlcityname_ URI with no path segment throws.
        int count = 0;
        SQLiteDatabase db;
        switch (s_urlMatcher.match(url)) {
            case SELECTED_CITY_ROOT: {
                // Root URIs pass the caller's where straight through, so a null where deletes
                // every row in the table.
                count = mOpenHelper.getWritableDatabase().delete(
                        "selectedcity", where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            Weather.SelectedCity.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(
                            Weather.LocalWeather.CONTENT_URI, null);
                }
                break;
            }
            case SELECTED_CITY: {
                db = mOpenHelper.getWritableDatabase();
                // Selected city items are deleted by the posID in the last segment, not by the _id
                // that the item query uses. The caller's where is ignored.
                count = db.delete("selectedcity",
                        "posID=?",
                        new String[] {
                            url.getLastPathSegment()
                        });
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            Weather.SelectedCity.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(
                            Weather.LocalWeather.CONTENT_URI, null);
                }
                break;
            }
            case WIDGET_ROOT: {
                count = mOpenHelper.getWritableDatabase().delete("widget",
                        where, whereArgs);
                if (count > 0) {
                    getContext()
                            .getContentResolver()
                            .notifyChange(Weather.Widget.CONTENT_URI,
                                    null);
                }
                break;
            }
            case WIDGET: {
                db = mOpenHelper.getWritableDatabase();
                // Widget items are deleted by _id and also ignore the caller's where.
                count = db.delete("widget",
                        "_id=?",
                        new String[] {
                            url.getLastPathSegment()
                        });
                if (count > 0) {
                    getContext()
                            .getContentResolver()
                            .notifyChange(Weather.Widget.CONTENT_URI,
                                    null);
                }
                break;
            }
            case DLCITYMETADATA: {
                count = mDLCityDBHelper.getWritableDatabase().delete(
                        "dlcitymetadata", where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            Weather.DLCityMetaData.CONTENT_URI, null);
                }
                break;
            }
            case DLCITYMETADATA_ID: {
                // A single city is deleted by the pid in the last segment, within the caller's
                // where clause if one is given.
                count = mDLCityDBHelper.getWritableDatabase().delete("dlcitymetadata",
                        DatabaseUtils.concatenateWhere(where, "pid=?"),
                        DatabaseUtils.appendSelectionArgs(whereArgs,
                                new String[] { url.getLastPathSegment() }));
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            Weather.DLCityMetaData.CONTENT_URI, null);
                }
                break;
            }
            // AQI, alert, raw and all-weather deletes act on the whole table through the caller's
            // where. Their per-city URIs have no case here and delete nothing.
            case AQI: {
                count = mOpenHelper.getWritableDatabase().delete(
                        "aqiinfo", where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            Weather.AQIInfo.CONTENT_URI, null);
                }
                break;
            }
            case ALERT: {
                count = mOpenHelper.getWritableDatabase().delete(
                        "alertinfo", where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            Weather.AlertInfo.CONTENT_URI, null);
                }
                break;
            }
            case RAWINFO: {
                count = mOpenHelper.getWritableDatabase().delete(
                        "raw", where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            Weather.RawInfo.CONTENT_URI, null);
                }
                break;
            }
            case ALL_WEATHER: {
                count = mOpenHelper.getWritableDatabase().delete(
                        "weather", where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            Weather.WeatherBaseColumns.CONTENT_URI, null);
                }
                break;
            }
            default: {
                // The quoted first segment is the table. Unlike query and insert, no table is
                // created here, so deleting from a city name table that does not exist surfaces
                // SQLite's no-such-table error.
                if (url.toString().contains("dlcityname_")) {
                    db = mDLCityDBHelper.getWritableDatabase();
                    List<String> paths = url.getPathSegments();
                    if(paths != null && paths.size() > 0) {
                        String tableName = quoteIdentifier(paths.get(0));
                        count = db.delete(tableName, where, whereArgs);
                        if (count > 0) {
                            getContext().getContentResolver().notifyChange(url, null);
                        }
                    } else {
                        throw new UnsupportedOperationException("Cannot Del that URL: " + url);
                    }
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Updates records in the provider.
     */
    @Override
    public int update(final Uri url, final ContentValues values,
            final String where, final String[] whereArgs) {
        // count stays 0 for URIs not listed, so updates through the AQI, alert, raw, all-weather
        // or daily URIs change nothing and return 0.
        int count = 0;
        SQLiteDatabase db;
        switch (s_urlMatcher.match(url)) {
            case SELECTED_CITY_ROOT: {
                // Root URIs apply values to every row the caller's where matches, or to every row
                // when where is null.
                count = mOpenHelper.getWritableDatabase().update("selectedcity",
                        values, where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            Weather.SelectedCity.CONTENT_URI, null);
                    getContext().getContentResolver().notifyChange(
                            Weather.LocalWeather.CONTENT_URI, null);
                }
                break;
            }
            case SELECTED_CITY: {
                db = mOpenHelper.getWritableDatabase();
                // Item URIs reject any caller where or selection args, because the last segment
                // fixes the row. Even an empty args array is non-null and throws.
                if ((null == where) && (null == whereArgs)) {
                    // Matched by posID, as in delete.
                    count = db.update(
                            "selectedcity",
                            values,
                            "posID=?", new String[] {
                                url.getLastPathSegment()
                            });
                    if (count > 0) {
                        getContext()
                                .getContentResolver()
                                .notifyChange(Weather.SelectedCity.CONTENT_URI,
                                        null);
                        getContext()
                                .getContentResolver().notifyChange(
                                    Weather.LocalWeather.CONTENT_URI,
                                    null);
                    }
                } else {
                    throw new UnsupportedOperationException("Cannot update URL "
                            + url + " with a where clause");
                }
                break;
            }
            case WIDGET_ROOT: {
                count = mOpenHelper.getWritableDatabase().update("widget",
                        values, where, whereArgs);
                if (count > 0) {
                    getContext()
                            .getContentResolver()
                            .notifyChange(Weather.Widget.CONTENT_URI,
                                    null);
                }
                break;
            }
            case WIDGET: {
                db = mOpenHelper.getWritableDatabase();
                if ((null == where) && (null == whereArgs)) {
                    // Widget items are matched by _id.
                    count = db.update(
                            "widget",
                            values,
                            "_id=?",
                            new String[] {
                                url.getLastPathSegment()
                            });
                    if (count > 0) {
                        getContext()
                                .getContentResolver()
                                .notifyChange(Weather.Widget.CONTENT_URI,
                                        null);
                    }
                } else {
                    throw new UnsupportedOperationException("Cannot update URL "
                            + url + " with a where clause");
                }
                break;
            }
            // Only the root metadata URI is handled. An item URI such as dlcitymetadata/p1 falls
            // to default and updates nothing.
            case DLCITYMETADATA: {
                count = mDLCityDBHelper.getWritableDatabase().update(
                        "dlcitymetadata", values, where, whereArgs);
                if (count > 0) {
                    getContext().getContentResolver().notifyChange(
                            Weather.DLCityMetaData.CONTENT_URI, null);
                }
                break;
            }
            default: {
                // Updates an existing city name table. As in delete, the table is not created
                // first.
                if (url.toString().contains("dlcityname_")) {
                    db = mDLCityDBHelper.getWritableDatabase();
                    List<String> paths = url.getPathSegments();
                    if(paths != null && paths.size() > 0) {
                        String tableName = quoteIdentifier(paths.get(0));
                        count = db.update(tableName, values, where, whereArgs);
                        if (count > 0) {
                            getContext().getContentResolver().notifyChange(url, null);
                        }
                    } else {
                        throw new UnsupportedOperationException("Cannot update that URL: " + url);
                    }
                    break;
                }
            }
        }
        return count;
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;

        /**
         * weather.db is at version 9. Opening a file with a lower stored version runs onUpgrade; a
         * higher one runs onDowngrade.
         */
        public DatabaseHelper(Context context) {
            super(context, "weather.db", null, 9);
            mContext = context;
        }

        /**
         * Create database tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when weather.db does not exist yet. raw keeps one row per city_id.
            String raw_table_sql = "CREATE TABLE IF NOT EXISTS raw ("
                    + "insert_time VARCHAR(50) , "
                    + "city_id VARCHAR(50) PRIMARY KEY , "
                    + "locale VARCHAR(50) , "
                    + "data1 TEXT " + ")";
            db.execSQL(raw_table_sql);

            // Forecast rows are keyed by city and day, so writes for the same city and day replace
            // each other under CONFLICT_REPLACE. _id here is a plain text column, not a rowid
            // alias.
            db.execSQL("CREATE TABLE IF NOT EXISTS weather ("
                    + "publish_time VARCHAR(50) , "
                    + "city_id VARCHAR(50) , "
                    + "city_name VARCHAR(50) , "
                    + "description VARCHAR(50) , "
                    + "temperature INTEGER , "
                    + "temperature_range VARCHAR(50) , "
                    + "aqilevel VARCHAR(50) , "
                    + "locale VARCHAR(50) , "
                    + "weather_type INTEGER , "
                    + "begins VARCHAR(50) , "
                    + "ends VARCHAR(50) , "
                    + "humidity VARCHAR(50) , "
                    + "sunrise VARCHAR(50) , "
                    + "sunset VARCHAR(50) , "
                    + "wind VARCHAR(50) , "
                    + "data1 TEXT ,"
                    + "day INTEGER , "
                    + "ebbTide VARCHAR(50) , "
                    + "_id VARCHAR(50) , "
                    + "pressure VARCHAR(50) , "
                    + "pressures VARCHAR(50) , "
                    + "risingTide VARCHAR(50) , "
                    + "timestamp VARCHARA(50) , "
                    + "tmphighs VARCHAR(50) , "
                    + "tmplows VARCHAR(50) , "
                    + "water VARCHAR(50) ,"
                    + "weathernamesfrom VARCHAR(50) , "
                    + "weathernamesto VARCHAR(50) , "
                    + "winds VARCHAR(50) , "
                    + "primary key (city_id,day) "
                    + ")");

            // aqiinfo has one row per city_id.
            String aqiinfo_table_sql = "CREATE TABLE IF NOT EXISTS aqiinfo("
                    + " _id VARCHAR(50) , "
                    + "city_id VARCHAR(50) PRIMARY KEY , "
                    + "city VARCHAR(50) , "
                    + "aqi VARCHAR(50) , "
                    + "pm25 VARCHAR(50) , "
                    + "pm10 VARCHAR(50) , "
                    + "so2 VARCHAR(50) , "
                    + "no2 VARCHAR(50) , "
                    + "pub_time VARCHAR(50) , "
                    + "src VARCHAR(50) , "
                    + "spot VARCHAR(50) , "
                    + "title TEXT , "
                    + "desc TEXT , "
                    + "co VARCHAR(50) , "
                    + "o3 VARCHAR(50) " + ")";
            db.execSQL(aqiinfo_table_sql);

            // Alerts are keyed by city plus detail text, so one city can hold several alerts with
            // different details.
            String alertinfo_table_sql = "CREATE TABLE IF NOT EXISTS alertinfo("
                    + " _id VARCHAR(50) , "
                    + "city_id VARCHAR(50) , "
                    + "city VARCHAR(50) , "
                    + "alert VARCHAR(50) , "
                    + "pub_time VARCHAR(50) , "
                    + "level VARCHAR(50) , "
                    + "title VARCHAR(50) , "
                    + "detail TEXT , "
                    + "abnormal TEXT , "
                    + "holiday TEXT , "
                    + "primary key (city_id,detail) " + ")";
            db.execSQL(alertinfo_table_sql);

            // _id INTEGER PRIMARY KEY aliases the rowid, so the id that insert returns equals _id.
            String selectedcity_table_sql = "CREATE TABLE "
                    + "selectedcity" + " ("
                    + "_id"
                    + " INTEGER PRIMARY KEY , "
                    + "name"
                    + " VARCHAR(50) , "
                    + "en_name"
                    + " VARCHAR(50), "
                    + "tw_name"
                    + " VARCHAR(50), "
                    + "posID"
                    + " VARCHAR(50) , "
                    + "flag"
                    + " INTEGER , "
                    + "position"
                    + " INTEGER " + ")";
            db.execSQL(selectedcity_table_sql);

            // As with selectedcity, _id aliases the rowid that insert returns.
            String widget_table_sql = "CREATE TABLE "
                    + "widget" + " ("
                    + "_id"
                    + " INTEGER PRIMARY KEY , "
                    + "posID"
                    + " VARCHAR(50) , "
                    + "type_id"
                    + " INTEGER , "
                    + "widget_id"
                    + " INTEGER " + ")";
            db.execSQL(widget_table_sql);
        }

        /**
         * Steps run in order from the stored version, and each one raises the local version. A
         * file at version 4 therefore gets the widget table, then the two name columns, then the
         * version 9 rebuild.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            Log.d(TAG, "onUpgrade triggered");
            int version = oldV;
            if (version < 5) {
                String widget_table_sql = "CREATE TABLE IF NOT EXISTS widget ("
                        + "_id"
                        + " INTEGER PRIMARY KEY , "
                        + "posID"
                        + " VARCHAR(50) , "
                        + "type_id"
                        + " INTEGER , "
                        + "widget_id"
                        + " INTEGER " + ")";
                db.execSQL(widget_table_sql);
                version = 5;
            }
            // Each column is added in its own try, so a column that already exists fails on its
            // own and the other is still added. The error is only printed.
            if (version < 6) {
                try {
                    db.execSQL("ALTER TABLE selectedcity ADD COLUMN en_name VARCHAR(50)");
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                try {
                    db.execSQL("ALTER TABLE selectedcity ADD COLUMN tw_name VARCHAR(50)");
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                version = 6;
            }
            // Weather rows are discarded and the table is rebuilt with the (city_id, day) key,
            // then raw, aqiinfo and alertinfo are created if missing. One try covers all of these
            // steps, so a failure skips the rest while the open still completes at version 9.
            if (version < 9) {
                try {
                    db.execSQL("delete from weather");
                    db.execSQL("drop table weather");
                    String weather_table_sql_v8 = "CREATE TABLE IF NOT EXISTS weather ("
                            + "publish_time VARCHAR(50) , "
                            + "city_id VARCHAR(50) , "
                            + "city_name VARCHAR(50) , "
                            + "description VARCHAR(50) , "
                            + "temperature INTEGER , "
                            + "temperature_range VARCHAR(50) , "
                            + "aqilevel VARCHAR(50) , "
                            + "locale VARCHAR(50) , "
                            + "weather_type INTEGER , "
                            + "begins VARCHAR(50) , "
                            + "ends VARCHAR(50) , "
                            + "humidity VARCHAR(50) , "
                            + "sunrise VARCHAR(50) , "
                            + "sunset VARCHAR(50) , "
                            + "wind VARCHAR(50) , "
                            + "data1 TEXT ,"
                            + "day INTEGER , "
                            + "ebbTide VARCHAR(50) , "
                            + "_id VARCHAR(50) , "
                            + "pressure VARCHAR(50) , "
                            + "pressures VARCHAR(50) , "
                            + "risingTide VARCHAR(50) , "
                            + "timestamp VARCHARA(50) , "
                            + "tmphighs VARCHAR(50) , "
                            + "tmplows VARCHAR(50) , "
                            + "water VARCHAR(50) ,"
                            + "weathernamesfrom VARCHAR(50) , "
                            + "weathernamesto VARCHAR(50) , "
                            + "winds VARCHAR(50) , "
                            + "primary key (city_id,day) "
                            + ")";
                    db.execSQL(weather_table_sql_v8);

                    String raw_table_sql_v9_ = "CREATE TABLE IF NOT EXISTS raw ("
                            + "insert_time VARCHAR(50) , "
                            + "city_id VARCHAR(50) PRIMARY KEY , "
                            + "locale VARCHAR(50) , "
                            + "data1 TEXT " + ")";
                    db.execSQL(raw_table_sql_v9_);

                    String aqiinfo_table_sql_v9_ = "CREATE TABLE IF NOT EXISTS aqiinfo("
                            + " _id VARCHAR(50) , "
                            + "city_id VARCHAR(50) PRIMARY KEY , "
                            + "city VARCHAR(50) , "
                            + "aqi VARCHAR(50) , "
                            + "pm25 VARCHAR(50) , "
                            + "pm10 VARCHAR(50) , "
                            + "so2 VARCHAR(50) , "
                            + "no2 VARCHAR(50) , "
                            + "pub_time VARCHAR(50) , "
                            + "src VARCHAR(50) , "
                            + "spot VARCHAR(50) , "
                            + "title TEXT , "
                            + "desc TEXT , "
                            + "co VARCHAR(50) , "
                            + "o3 VARCHAR(50) " + ")";
                    db.execSQL(aqiinfo_table_sql_v9_);

                    String alertinfo_table_sql_v9_ = "CREATE TABLE IF NOT EXISTS alertinfo("
                            + " _id VARCHAR(50) , "
                            + "city_id VARCHAR(50) , "
                            + "city VARCHAR(50) , "
                            + "alert VARCHAR(50) , "
                            + "pub_time VARCHAR(50) , "
                            + "level VARCHAR(50) , "
                            + "title VARCHAR(50) , "
                            + "detail TEXT , "
                            + "abnormal TEXT , "
                            + "holiday TEXT , "
                            + "primary key (city_id,detail) " + ")";
                    db.execSQL(alertinfo_table_sql_v9_);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Overriding replaces SQLiteOpenHelper's default, which throws on a downgrade. Here the
         * existing schema is kept as it is and the open continues.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
            Log.d(TAG, "onDowngrade triggered");
        }
    }

    /**
     * Opens dlcity.db at version 1. Only dlcitymetadata is created here; dlcityname_ tables are
     * created by the provider when first used.
     */
    private static class DLCityDBHelper extends SQLiteOpenHelper {
        private final Context mContext;

        public DLCityDBHelper(Context context) {
            super(context, "dlcity.db", null, 1);
            mContext = context;
        }

        /**
         * Create database tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // The column order here differs from the insert statement's, which names its columns
            // explicitly, so the table's order does not affect binding.
            String dlcitymeta_table_sql = "CREATE TABLE IF NOT EXISTS dlcitymetadata ("
                    + "pid VARCHAR(50) PRIMARY KEY , "
                    + "altitude VARCHAR(50) , "
                    + "areaCode VARCHAR(50) " + " ,"
                    + "latitude VARCHAR(50) , "
                    + "longitude VARCHAR(50) , "
                    + "phoneCode VARCHAR(50) " + " "
                    + ")";
            db.execSQL(dlcitymeta_table_sql);
        }

        /**
         * At version 1 there is nothing to migrate, so an upgrade only logs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            Log.d(TAG, "onUpgrade triggered");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldV, int newV) {
            Log.d(TAG, "onDowngrade triggered");
        }
    }

    /**
     * Wraps a name in double quotes and doubles any double quote inside it, so SQLite reads the
     * whole string as one identifier. For example, dlcityname_x becomes dlcityname_x enclosed in
     * one pair of double quotes.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * SQLiteStatement.bindString rejects null, so a null value is bound as SQL NULL instead.
     */
    private static void bindString(SQLiteStatement statement, int index,
            String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Returns the first selected city id, in position order, that is not a
     * plain number, or null if there is none.
     */
    private String getFirstSelectedCity() {
        // Reads only posID, in ascending position order, and returns the first non-empty value
        // that Integer.parseInt rejects. For posIDs 101, empty and abc in that order, the result
        // is abc. A number too large for int, such as 99999999999, also fails to parse and is
        // returned.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        qb.setTables("selectedcity");
        String[] selectedCityCols = {"posID"};
        Cursor c = qb.query(db, selectedCityCols, null, null, null, null,
                "position");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String cityIdString = c.getString(0);
                    if (!TextUtils.isEmpty(cityIdString)) {
                        try {
                            Integer.parseInt(cityIdString);
                        } catch (Exception e) {
                            return cityIdString;
                        }
                    }
                }
            } finally {
                // The cursor is closed on every path, including the early return from inside the
                // loop.
                c.close();
            }
        }
        return null;
    }

    /**
     * Binds dft when value is null, so each caller picks its own default; every caller in this
     * class passes 0.
     */
    private static void bindLong(SQLiteStatement statement, int index,
            Long value, Long dft) {
        if (value == null) {
            statement.bindLong(index, dft);
        } else {
            statement.bindLong(index, value);
        }
    }

    /**
     * Insert statements compiled on first use by insert and reused after that. Each one is tied to
     * the database that compiled it: weather.db for the first two and dlcity.db for the third.
     */
    private SQLiteStatement mInsertSelectedCity = null;
    private SQLiteStatement mInsertWidget = null;
    private SQLiteStatement mInsertCityMetaData = null;
}
