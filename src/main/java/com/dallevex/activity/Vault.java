/*
 * Keeps the app's data in a private SQLite database. A key-value entries table holds the profile
 * and home as JSON text, and separate tables hold minute batches with their motion segments, route
 * readings and walks, plus gait results and range-of-motion records. record() writes a batch and
 * its rows in one transaction, and the smaller setters write single rows. snapshot() reads
 * everything back, summing rows into one JSON object per day for the page. Every database access
 * runs inside a method synchronized on the instance, so calls through one Vault don't interleave.
 */
package com.dallevex.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's store, kept only in this phone's private storage: minute batches of steps with their
 * motion segments, walks and route readings, the profile, the home, gait results and confirmed
 * range-of-motion records.
 */
public final class Vault extends SQLiteOpenHelper {
  /**
   * One generator shared by all id() calls; SecureRandom is thread-safe.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  public Vault(Context context) {
    // Takes the application context, so a Vault held by a service or activity doesn't keep that
    // component alive. Version 1, with onCreate building the schema.
    super(context.getApplicationContext(), "vios.db", null, 1);
  }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE entries (name TEXT PRIMARY KEY, value TEXT NOT NULL)");
    // The id primary key is what lets record() ignore a batch already stored; sensor, active and
    // detector are booleans stored as 0 or 1.
    db.execSQL("CREATE TABLE batches (id TEXT PRIMARY KEY, day TEXT NOT NULL, from_ms INTEGER, to_ms INTEGER, steps INTEGER, sensor INTEGER, active INTEGER, detector INTEGER)");
    // Motion and route rows name their batch by id and are written only when the batch row is new.
    db.execSQL("CREATE TABLE motion (batch TEXT NOT NULL, day TEXT NOT NULL, band TEXT, from_ms INTEGER, to_ms INTEGER, intervals INTEGER)");
    db.execSQL("CREATE TABLE walks (id TEXT PRIMARY KEY, day TEXT NOT NULL, start_ms INTEGER, end_ms INTEGER, hour INTEGER, steps INTEGER, pauses INTEGER, intervals INTEGER, moving_seconds REAL, pause_seconds REAL, interval_squares REAL, gps_meters REAL, gps_seconds REAL, complete INTEGER)");
    db.execSQL("CREATE TABLE route (batch TEXT NOT NULL, day TEXT NOT NULL, at_ms INTEGER, exits INTEGER, outside_seconds REAL, observed_seconds REAL, walking_meters REAL, walking_seconds REAL, max_home REAL, home_id TEXT)");
    // The autoincrement id gives snapshot its newest-first gait order.
    db.execSQL("CREATE TABLE gait (id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT, result TEXT NOT NULL)");
    // Keyed by the record's own id, so saving a record again replaces it.
    db.execSQL("CREATE TABLE rom (id TEXT PRIMARY KEY, day TEXT, record TEXT NOT NULL)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  /** Local calendar date, yyyy-MM-dd, as WalkingTracker and RomSession write it. */
  public static String date(long wall) {
    // A new formatter each call, since SimpleDateFormat isn't thread-safe. It uses the default
    // time zone, so the day is local; Locale.ROOT keeps the digits ASCII whatever the phone's
    // language.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(wall));
  }

  /** A random id of the given length from a 32-symbol alphabet (SecureRandom), 5 bits a character. */
  public static String id(int length) {
    // The 32 symbols leave out I, L, O and U. Example: id(12), as used for the home, carries 60
    // random bits.
    String alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    StringBuilder value = new StringBuilder();
    for (int i = 0; i < length; i++) value.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
    return value.toString();
  }

  /**
   * Writes one batch in a single transaction and throws when it fails. A batch id already stored
   * adds nothing; walks are replaced by id, since an open walk is sent again until it ends.
   */
  public synchronized void record(String id, long from, long to, int steps, boolean sensor, boolean active,
      boolean detector, List<MotionTracker.Segment> motion, List<WalkingTracker.Walk> walks,
      List<RouteTracker.Reading> geo) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      ContentValues batch = new ContentValues();
      batch.put("id", id); batch.put("day", date(from)); batch.put("from_ms", from); batch.put("to_ms", to);
      batch.put("steps", steps); batch.put("sensor", sensor); batch.put("active", active); batch.put("detector", detector);
      // With CONFLICT_IGNORE an id already present returns -1. Returning there skips the child
      // rows, and since setTransactionSuccessful is never reached, the finally block only ends the
      // transaction, so a batch sent twice counts once.
      if (db.insertWithOnConflict("batches", null, batch, SQLiteDatabase.CONFLICT_IGNORE) == -1) return;
      if (motion != null) for (MotionTracker.Segment s : motion) {
        ContentValues v = new ContentValues();
        v.put("batch", id); v.put("day", date(s.from)); v.put("band", s.band); v.put("from_ms", s.from);
        v.put("to_ms", s.to); v.put("intervals", s.intervals);
        // insertOrThrow, so a failed child row aborts the whole batch.
        db.insertOrThrow("motion", null, v);
      }
      if (walks != null) for (WalkingTracker.Walk w : walks) {
        ContentValues v = new ContentValues();
        v.put("id", w.id); v.put("day", w.date); v.put("start_ms", w.start); v.put("end_ms", w.end); v.put("hour", w.hour);
        v.put("steps", w.steps); v.put("pauses", w.pauses); v.put("intervals", w.intervals);
        v.put("moving_seconds", w.movingSeconds); v.put("pause_seconds", w.pauseSeconds);
        v.put("interval_squares", w.intervalSquares); v.put("gps_meters", w.gpsMeters);
        v.put("gps_seconds", w.gpsSeconds); v.put("complete", w.complete);
        // The newest copy of a walk overwrites the older one, so snapshot sums each walk once.
        db.insertWithOnConflict("walks", null, v, SQLiteDatabase.CONFLICT_REPLACE);
      }
      if (geo != null) for (RouteTracker.Reading r : geo) {
        ContentValues v = new ContentValues();
        v.put("batch", id); v.put("day", date(r.at)); v.put("at_ms", r.at); v.put("exits", r.exits);
        v.put("outside_seconds", r.outsideSeconds); v.put("observed_seconds", r.observedSeconds);
        v.put("walking_meters", r.walkingMeters); v.put("walking_seconds", r.walkingSeconds);
        v.put("max_home", r.maxHome); v.put("home_id", r.homeId);
        db.insertOrThrow("route", null, v);
      }
      // Only here is the transaction marked to commit. An exception from any insert skips this
      // line, endTransaction rolls the batch back, and the same id can be written later.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public synchronized void gait(JSONObject result) {
    ContentValues v = new ContentValues();
    v.put("day", result.optString("date")); v.put("result", result.toString());
    getWritableDatabase().insertOrThrow("gait", null, v);
  }

  /** Saves a confirmed range-of-motion record under its own id; throws when it can't. */
  public synchronized void rom(JSONObject record) throws Exception {
    ContentValues v = new ContentValues();
    v.put("id", record.getString("id")); v.put("day", record.optString("date")); v.put("record", record.toString());
    // REPLACE deletes the old row and inserts a new one, so a record saved again gets a new rowid.
    getWritableDatabase().insertWithOnConflict("rom", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  public void profile(JSONObject profile) { put("profile", profile); }

  /** Sets a new home, with a new id, at the given place. */
  public void home(double lat, double lon) throws Exception {
    // Each call makes a new id, so route rows, which keep a home_id, tell readings made against
    // different homes apart.
    put("home", new JSONObject().put("id", id(12)).put("lat", lat).put("lon", lon));
  }

  /** {"id","lat","lon"}, or null when no home was set. */
  public JSONObject home() throws Exception { return entry("home"); }

  private synchronized void put(String name, JSONObject value) {
    ContentValues v = new ContentValues();
    v.put("name", name); v.put("value", value.toString());
    getWritableDatabase().insertWithOnConflict("entries", null, v, SQLiteDatabase.CONFLICT_REPLACE);
  }

  private synchronized JSONObject entry(String name) throws Exception {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM entries WHERE name = ?", new String[]{name})) {
      // Null when the name was never stored.
      return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
    }
  }

  /** What the page shows: profile, home, per-day figures newest first, gait results and records. */
  public synchronized JSONObject snapshot() throws Exception {
    SQLiteDatabase db = getReadableDatabase();
    // yyyy-MM-dd keys sort chronologically as strings, so descendingMap() below gives the newest
    // day first.
    TreeMap<String, JSONObject> days = new TreeMap<>();
    // activeMinutes counts distinct start times of active batches. Example: active batches
    // starting at 10:00, 10:00 and 10:01 give 2.
    try (Cursor c = db.rawQuery("SELECT day, SUM(steps), COUNT(DISTINCT CASE WHEN active THEN from_ms END) FROM batches GROUP BY day", null)) {
      while (c.moveToNext()) day(days, c.getString(0)).put("steps", c.getLong(1)).put("activeMinutes", c.getLong(2));
    }
    try (Cursor c = db.rawQuery("SELECT day, COUNT(*), SUM(steps), SUM(moving_seconds), SUM(gps_meters) FROM walks GROUP BY day", null)) {
      // Seconds become rounded minutes: 90 s gives Math.round(1.5) = 2.
      while (c.moveToNext()) day(days, c.getString(0)).put("walks", c.getLong(1)).put("walkSteps", c.getLong(2))
          .put("movingMinutes", Math.round(c.getDouble(3) / 60)).put("gpsMeters", Math.round(c.getDouble(4)));
    }
    // Summed milliseconds per band become rounded minutes: 150000 ms gives 3. A band other than
    // the three defaults is added as a new key.
    try (Cursor c = db.rawQuery("SELECT day, band, SUM(to_ms - from_ms) FROM motion GROUP BY day, band", null)) {
      while (c.moveToNext()) day(days, c.getString(0)).getJSONObject("bands").put(c.getString(1), Math.round(c.getLong(2) / 60000.0));
    }
    try (Cursor c = db.rawQuery("SELECT day, SUM(exits), SUM(outside_seconds) FROM route GROUP BY day", null)) {
      while (c.moveToNext()) day(days, c.getString(0)).put("exits", c.getLong(1)).put("outsideMinutes", Math.round(c.getDouble(2) / 60));
    }
    JSONArray dayList = new JSONArray();
    for (JSONObject d : days.descendingMap().values()) dayList.put(d);
    JSONObject profile = entry("profile"), home = home();
    // JSONObject.NULL keeps the keys present as JSON null, which MainActivity's isNull("profile")
    // check relies on.
    return new JSONObject().put("profile", profile == null ? JSONObject.NULL : profile)
        .put("home", home == null ? JSONObject.NULL : home).put("days", dayList)
        .put("gait", list(db, "SELECT result FROM gait ORDER BY id DESC"))
        .put("rom", list(db, "SELECT record FROM rom ORDER BY day DESC, rowid DESC"));
  }

  /**
   * A day first seen in any of the four queries starts with every figure at zero, so the page
   * always finds every key; each query then overwrites only its own keys.
   */
  private static JSONObject day(Map<String, JSONObject> days, String day) throws Exception {
    JSONObject d = days.get(day);
    if (d == null) {
      d = new JSONObject().put("date", day).put("steps", 0).put("activeMinutes", 0).put("walks", 0).put("walkSteps", 0)
          .put("movingMinutes", 0).put("gpsMeters", 0).put("bands", new JSONObject().put("fast", 0).put("brisk", 0).put("light", 0))
          .put("exits", 0).put("outsideMinutes", 0);
      days.put(day, d);
    }
    return d;
  }

  /**
   * Parses the first column of each row as a JSON object.
   */
  private static JSONArray list(SQLiteDatabase db, String sql) throws Exception {
    JSONArray out = new JSONArray();
    try (Cursor c = db.rawQuery(sql, null)) {
      while (c.moveToNext()) out.put(new JSONObject(c.getString(0)));
    }
    return out;
  }
}
