package com.miui.providers.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reaches WeatherProvider only through the application's ContentResolver, as Android does. */
@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The first path segment is the authority, so weather/... and weatherinfo/... address two
     * authorities.
     */
    static Uri uri(String path) {
        return Uri.parse("content://" + path);
    }

    /**
     * Arguments come as name/value pairs. An Integer value is put as an int and anything else is
     * cast to String, so values("posID", "p1", "flag", 1) gives posID='p1' and flag=1. An odd
     * number of arguments throws ArrayIndexOutOfBoundsException, and a value of any other type
     * throws ClassCastException.
     */
    static ContentValues values(Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) {
                cv.put((String) pairs[i], (Integer) pairs[i + 1]);
            } else {
                cv.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return cv;
    }

    private List<String> column(Uri uri, String column, String sort) {
        List<String> out = new ArrayList<>();
        // The single projection entry may be any SQL expression, which lets a test join several
        // columns into one string. getString returns numbers as text such as "7" and returns SQL
        // NULL as null. A null cursor would fail here, which is why unknown URIs are queried
        // directly.
        try (Cursor c = resolver.query(uri, new String[] {column}, null, null, sort)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /**
     * Arrays.asList gives a fixed-size list; comparing it with an ArrayList passes because
     * List.equals compares elements in order.
     */
    @SafeVarargs
    static <T> List<T> list(T... items) {
        return Arrays.asList(items);
    }

    private void forecast(String cityId, int day, int temperature) {
        resolver.insert(uri("weather/all_weather"),
                values("city_id", cityId, "day", day, "temperature", temperature));
    }

    @Test
    public void selectedCities() {
        Uri root = uri("weather/selected_city");
        Uri first = resolver.insert(root, values("posID", "p1", "name", "A"));
        assertEquals("content://weather/selected_city/1", first.toString());
        resolver.insert(root, values("posID", "p2", "name", "B", "flag", 1, "position", 2));
        // flag and position were not given for p1, and both read back as 0.
        assertEquals(list("p1/0/0"), column(first, "posID || '/' || flag || '/' || position", null));
        assertEquals(list("A", "B"), column(root, "name", "_id"));
        // This item segment is the posID, while the URI returned by insert ends in the _id; the
        // test expects both forms to reach the same row.
        assertEquals(1, resolver.update(uri("weather/selected_city/p1"), values("name", "C"),
                null, null));
        assertEquals(1, resolver.update(root, values("name", "D"), "posID=?", new String[] {"p2"}));
        assertEquals(list("C", "D"), column(root, "name", "_id"));
        assertEquals(1, resolver.delete(uri("weather/selected_city/p1"), null, null));
        assertEquals(1, resolver.delete(root, "name=?", new String[] {"D"}));
        assertEquals(list(), column(root, "name", null));
    }

    @Test
    public void widgets() {
        Uri root = uri("weather/widget");
        Uri first = resolver.insert(root, values("posID", "p1", "widget_id", 7));
        assertEquals("content://weather/widget/1", first.toString());
        resolver.insert(root, values("posID", "p2"));
        assertEquals(list("7"), column(first, "widget_id", null));
        assertEquals(1, resolver.update(first, values("posID", "p3"), null, null));
        assertEquals(1, resolver.update(root, values("type_id", 2), "posID=?", new String[] {"p2"}));
        assertEquals(list("p3", "p2"), column(root, "posID", "_id"));
        // type_id defaults to 0 when it is not given; p2 got 2 from the update above.
        assertEquals(list("0", "2"), column(root, "type_id", "_id"));
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, resolver.delete(root, "posID=?", new String[] {"p2"}));
        assertEquals(list(), column(root, "posID", null));
    }

    @Test
    public void itemUrisRefuseWhereClause() {
        // A selection or selection arguments on an item URI are refused, even arguments alone with
        // a null selection, as in the second call.
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(
                uri("weather/selected_city/p1"), values("name", "A"), "name=?", null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(
                uri("weather/widget/1"), values("posID", "A"), null, new String[] {"x"}));
    }

    @Test
    public void forecasts() {
        Uri all = uri("weather/all_weather");
        forecast("c1", 2, 20);
        forecast("c1", 1, 10);
        forecast("c1", 0, 5);
        forecast("c2", 1, 30);
        forecast("c1", 2, 25);
        // Five inserts go in, but the second (c1, day 2) replaces the first, so 20 is gone and
        // four rows remain, ordered 5, 10, 25, 30.
        assertEquals(list("5", "10", "25", "30"), column(all, "temperature", "city_id, day"));
        // Day 0 is left out, and the rows come back day 1 then day 2 although day DESC is asked
        // for. "c1:extra" still selects c1's rows.
        assertEquals(list("10", "25"),
                column(uri("weather/daily_weather/c1:extra"), "temperature", "day DESC"));
        // Without a city, the query returns the non-zero days of every city: c1 days 1 and 2 plus
        // c2 day 1, which is three rows.
        assertEquals(3, column(uri("weather/daily_weather"), "temperature", "day DESC").size());
        assertEquals(1, resolver.delete(all, "city_id=?", new String[] {"c2"}));
        // c1 keeps its days 0, 1 and 2.
        assertEquals(3, column(all, "temperature", null).size());
    }

    @Test
    public void localWeatherIsFirstNonNumericCityByPosition() {
        Uri cities = uri("weather/selected_city");
        resolver.insert(cities, values("posID", "101", "position", 0));
        resolver.insert(cities, values("posID", "c2", "position", 2));
        resolver.insert(cities, values("posID", "c1", "position", 1));
        forecast("101", 1, 1);
        forecast("c2", 1, 2);
        forecast("c1", 2, 32);
        forecast("c1", 1, 31);
        forecast("c1", 0, 30);
        assertEquals(list("31", "32"), column(uri("weather/weather"), "temperature", "day DESC"));
    }

    @Test
    public void airQuality() {
        Uri aqi = uri("weatherinfo/aqi");
        assertNotNull(resolver.insert(aqi, values("city_id", "c1", "aqi", "50")));
        // A second row for c1 replaces the first, so one row per city remains and 50 is gone.
        resolver.insert(aqi, values("city_id", "c1", "aqi", "80"));
        resolver.insert(aqi, values("city_id", "c2", "aqi", "20"));
        assertEquals(list("80", "20"), column(aqi, "aqi", "city_id"));
        assertEquals(list("80"), column(uri("weatherinfo/aqi/c1"), "aqi", null));
        assertEquals(1, resolver.delete(aqi, "city_id=?", new String[] {"c1"}));
        assertEquals(list("20"), column(aqi, "aqi", null));
    }

    @Test
    public void alerts() {
        Uri alert = uri("weatherinfo/alert");
        assertNotNull(resolver.insert(alert, values("city_id", "c1", "detail", "storm")));
        // This alert has the same city and detail as the first one. The insert is refused with a
        // null URI, and the first row, whose level is null, stays, as the "-storm" below shows.
        assertNull(resolver.insert(alert,
                values("city_id", "c1", "detail", "storm", "level", "2")));
        resolver.insert(alert, values("city_id", "c1", "detail", "fog"));
        resolver.insert(alert, values("city_id", "c2", "detail", "storm"));
        assertEquals(list("-fog", "-storm"),
                column(uri("weatherinfo/alert/c1"), "ifnull(level, '-') || detail", "detail"));
        assertEquals(3, column(alert, "detail", null).size());
        // Only c1's two alerts are removed; c2's storm stays.
        assertEquals(2, resolver.delete(alert, "city_id=?", new String[] {"c1"}));
    }

    @Test
    public void rawRecords() {
        Uri raw = uri("weather/raw");
        assertNotNull(resolver.insert(raw, values("city_id", "c1", "data1", "old")));
        // This insert replaces the c1 row, leaving only "new".
        resolver.insert(raw, values("city_id", "c1", "data1", "new"));
        assertEquals(list("new"), column(raw, "data1", null));
        // A null selection removes every row, here the single one.
        assertEquals(1, resolver.delete(raw, null, null));
        assertEquals(list(), column(raw, "data1", null));
    }

    @Test
    public void cityMetadata() {
        Uri meta = uri("weather/dlcitymetadata");
        resolver.insert(meta, values("pid", "1", "altitude", "10"));
        // This insert has the same pid as the row above, and the whole row is replaced rather than
        // merged. Altitude 10 is lost, so ifnull turns its NULL into the empty tail of
        // "30/120/021/".
        resolver.insert(meta, values("pid", "1", "latitude", "30", "longitude", "120",
                "phoneCode", "021"));
        assertEquals(2, resolver.bulkInsert(meta,
                new ContentValues[] {values("pid", "2"), values("pid", "3")}));
        assertEquals(list("30/120/021/"), column(uri("weather/dlcitymetadata/1"),
                "latitude || '/' || longitude || '/' || phoneCode || '/' || ifnull(altitude, '')",
                null));
        assertEquals(1, resolver.update(meta, values("areaCode", "x"), "pid=?", new String[] {"2"}));
        assertEquals(list("x"), column(uri("weather/dlcitymetadata/2"), "areaCode", null));
        // Unlike the selected_city and widget items, a metadata item URI accepts an extra
        // selection.
        assertEquals(1, resolver.delete(uri("weather/dlcitymetadata/3"), "pid=?",
                new String[] {"3"}));
        assertEquals(1, resolver.delete(uri("weather/dlcitymetadata/2"), null, null));
        assertEquals(list("1"), column(meta, "pid", "pid"));
        assertEquals(1, resolver.delete(meta, "pid=?", new String[] {"1"}));
    }

    @Test
    public void cityNameTables() {
        Uri en = uri("weather/dlcityname_en");
        assertEquals(list(), column(en, "name", null));
        assertNotNull(resolver.insert(en,
                values("pid", "1", "name", "A", "searchKeys", "a", "belongings", "X")));
        assertEquals(2, resolver.bulkInsert(en,
                new ContentValues[] {values("pid", "2", "name", "B"), values("pid", "3", "name", "C")}));
        // The item segment is the pid.
        assertEquals(list("a/X"), column(uri("weather/dlcityname_en/1"),
                "searchKeys || '/' || belongings", null));
        assertEquals(1, resolver.update(en, values("name", "Z"), "pid=?", new String[] {"1"}));
        assertEquals(1, resolver.delete(en, "pid=?", new String[] {"3"}));
        // Rows come back ordered by pid: pid 1 (renamed Z), then pid 2; pid 3 was deleted.
        assertEquals(list("Z", "B"), column(en, "name", "pid"));
        // The zh table is separate, so rows written to dlcityname_en do not appear in it.
        assertEquals(list(), column(uri("weather/dlcityname_zh"), "name", null));
    }

    @Test
    public void types() {
        // Each pair is a path and the MIME type expected after "vnd.android.cursor.": dir for a
        // whole table, item for one row.
        String[][] types = {{"weather/weather", "dir/weather_weather"},
                {"weather/daily_weather/c1", "item/weather_daily_weather"},
                {"weather/selected_city", "dir/weather_selected_city"},
                {"weather/selected_city/p1", "item/weather_selected_city"},
                {"weather/widget", "dir/weather_widget"}, {"weather/widget/1", "item/weather_widget"}};
        for (String[] type : types) {
            assertEquals("vnd.android.cursor." + type[1], resolver.getType(uri(type[0])));
        }
        // weatherinfo URIs report no type.
        assertNull(resolver.getType(uri("weatherinfo/aqi")));
    }

    @Test
    public void unknownUris() {
        Uri unknown = uri("weather/unknown");
        // A query gives null, and update and delete give 0, but insert throws; column() is not
        // used because it would fail on the null cursor.
        assertNull(resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(unknown, values("a", "b")));
        assertEquals(0, resolver.update(unknown, values("a", "b"), null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
    }

    @Test
    public void changeNotices() {
        Set<Uri> heard = new HashSet<>();
        String[] paths = {"weather/selected_city", "weather/weather", "weather/widget",
                "weather/all_weather", "weather/daily_weather", "weather/raw",
                "weather/dlcitymetadata", "weather/dlcityname_en", "weatherinfo/aqi",
                "weatherinfo/alert"};
        Set<Uri> all = new HashSet<>();
        for (String path : paths) {
            all.add(uri(path));
            // notifyForDescendants is false, so notices for URIs below a registered path are not
            // counted. heard records the URI each notice named.
            resolver.registerContentObserver(uri(path), false, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri changed) {
                    heard.add(changed);
                }
            });
        }
        resolver.insert(uri("weather/selected_city"), values("posID", "p1"));
        // A change to the cities is also announced on weather/weather, since local weather is
        // chosen from the selected cities.
        assertEquals(new HashSet<>(list(uri("weather/selected_city"), uri("weather/weather"))), heard);
        forecast("c1", 1, 10);
        resolver.insert(uri("weather/widget"), values("posID", "p1"));
        resolver.insert(uri("weather/raw"), values("city_id", "c1"));
        resolver.insert(uri("weather/dlcitymetadata"), values("pid", "1"));
        resolver.insert(uri("weather/dlcityname_en"), values("pid", "1"));
        resolver.insert(uri("weatherinfo/aqi"), values("city_id", "c1"));
        resolver.insert(uri("weatherinfo/alert"), values("city_id", "c1", "detail", "d"));
        // daily_weather has no insert of its own, so one of the inserts above must announce it.
        assertEquals(all, heard);

        heard.clear();
        // A delete that matches no row sends no notice.
        assertEquals(0, resolver.delete(uri("weather/raw"), "city_id=?", new String[] {"none"}));
        assertEquals(list(), new ArrayList<>(heard));
        resolver.delete(uri("weather/raw"), null, null);
        assertEquals(new HashSet<>(list(uri("weather/raw"))), heard);
    }

    @Test
    public void olderSchemaIsUpgradedToNine() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("weather.db");
        // The old database must be on disk before any resolver call opens it, and the databases
        // folder may not exist yet.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE selectedcity (_id INTEGER PRIMARY KEY, name VARCHAR(50),"
                + " posID VARCHAR(50), flag INTEGER, position INTEGER)");
        old.execSQL("CREATE TABLE weather (city_id VARCHAR(50), day INTEGER)");
        old.execSQL("INSERT INTO selectedcity (name, posID) VALUES ('A', 'p1')");
        // The old file is version 4, with only selectedcity and a two-column weather table; the
        // provider has to bring it to version 9.
        old.setVersion(4);
        old.close();

        // en_name and tw_name must now exist. For the old row both are NULL, and NULL || NULL is
        // NULL, hence a one-element list holding null.
        assertEquals(Arrays.asList((String) null),
                column(uri("weather/selected_city"), "en_name || tw_name", null));
        // These inserts succeed only if the upgrade created the widget, raw, aqi and alert tables,
        // and the forecast below needs a stored temperature.
        assertNotNull(resolver.insert(uri("weather/widget"), values("posID", "p1")));
        forecast("c1", 1, 10);
        assertEquals(list("10"), column(uri("weather/daily_weather/c1"), "temperature", null));
        assertNotNull(resolver.insert(uri("weather/raw"), values("city_id", "c1")));
        assertNotNull(resolver.insert(uri("weatherinfo/aqi"), values("city_id", "c1")));
        assertNotNull(resolver.insert(uri("weatherinfo/alert"), values("city_id", "c1")));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(9, db.getVersion());
        }
    }
}
