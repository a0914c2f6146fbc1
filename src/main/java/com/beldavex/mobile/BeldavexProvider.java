/*
 * Exposes four SQLite tables through a content provider. A static UriMatcher turns each request
 * URI into a code, the code picks a ContentTable handler, and that handler runs the SQL on a
 * database opened by the inner DatabaseHelper. Each write handler opens its own transaction unless
 * one is already open. This lets applyBatch wrap many operations, including the calls they make
 * back into insert, update and delete, in a single transaction. The write paths notify observers
 * of the URI they changed, query registers its cursor for those notifications, and the query and
 * write entry points are synchronized on the provider instance.
 */
package com.beldavex.mobile;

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
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

public class BeldavexProvider extends ContentProvider {
  
  private static final String BELDAVEX_AUTHORITY = "com.beldavex.mobile.BeldavexProvider";
  private static final String DATABASE_NAME     = "beldavex_concierge.db";
  /**
   * Kept in step with the v5 script run by onCreate and with the final v4_v5 step of onUpgrade.
   */
  private static final int    DATABASE_VERSION  = 5;
  
  private static UriMatcher uriMatcher = null;
  /**
   * Maps each code registered in uriMatcher to its handler; a lookup for a code with no entry
   * returns null.
   */
  private static Map<Integer, ContentTable> tables;
  
  private static final int REVIEWED       = 1;
  private static final int CATEGORY_WORDS = 2;
  private static final int API_CACHE      = 3;
  private static final int RESPONSES      = 4;

  private SQLiteOpenHelper dbHelper;

  static {
    // Only the four exact paths match, so a URI with an appended id such as .../Reviewed/7 gets
    // NO_MATCH (-1), which has no entry in tables.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    uriMatcher.addURI(BELDAVEX_AUTHORITY, "Reviewed",       REVIEWED);
    uriMatcher.addURI(BELDAVEX_AUTHORITY, "CategoryWords",  CATEGORY_WORDS);
    uriMatcher.addURI(BELDAVEX_AUTHORITY, "ApiCache",       API_CACHE);
    uriMatcher.addURI(BELDAVEX_AUTHORITY, "Responses",      RESPONSES);
    
    tables = new Hashtable<Integer, ContentTable>();
    
    tables.put(REVIEWED,       new ReviewedTable());
    tables.put(CATEGORY_WORDS, new CategoryWordsTable());
    tables.put(API_CACHE,      new ApiCacheTable());
    tables.put(RESPONSES,      new ResponsesTable());
  }
  
  public static abstract class ContentTable {
    
    public static final Uri baseUri = Uri.parse("content://" + BELDAVEX_AUTHORITY);

    public abstract String getTableName();
    public abstract Uri    getContentUri();
    public abstract String getContentType();
    
    /**
     * Plain query with no GROUP BY or HAVING; the returned cursor goes back to the caller, who
     * must close it.
     */
    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      Cursor c = null;
      c = db.query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
      return c;
    }
    
    public Uri insert(SQLiteDatabase db, ContentValues values) {
      long rowId = 0;
      // Inside applyBatch the database is already in the batch transaction, so the write joins it
      // instead of committing on its own; otherwise a transaction is opened just for this row.
      if (!db.inTransaction()) {
        db.beginTransaction();
        try {
          // replace is INSERT OR REPLACE, so a row whose unique key already exists is overwritten
          // instead of rejected; it returns -1 on failure.
          rowId = db.replace(getTableName(), null, values);
          db.setTransactionSuccessful();
        } finally {
          if (db.inTransaction()) {
            db.endTransaction();
          }  
        }
      } else {
        rowId = db.replace(getTableName(), null, values);
      }
      if (rowId > 0) {
        return ContentUris.withAppendedId(getContentUri(), rowId);
      }
      return null;
    }
    
    public int delete(SQLiteDatabase db, String where, String[] whereArgs) {
      int count = 0;
      // Same join-or-own transaction rule as insert; a null where deletes every row and the count
      // covers them all.
      if (!db.inTransaction()) {
        db.beginTransaction();
        try {
          count = db.delete(getTableName(), where, whereArgs);
          db.setTransactionSuccessful();  
        } finally {
          db.endTransaction();
        }
      } else {
        count = db.delete(getTableName(), where, whereArgs);
      }
      return count;
    }
    
    public int update(SQLiteDatabase db, ContentValues values, String where, String[] whereArgs) {
      int count = 0;
      // Same transaction rule again; a null where updates every row.
      if (!db.inTransaction()) {
        db.beginTransaction();
        try {
          count = db.update(getTableName(), values, where, whereArgs);
          db.setTransactionSuccessful();  
        } finally {
          db.endTransaction();
        }
      } else {
        count = db.update(getTableName(), values, where, whereArgs);
      }
      return count;
    }

  }

  public static class ReviewedTable extends ContentTable {
    
    public static final Uri contentUri
                        = Uri.withAppendedPath( ContentTable.baseUri, "Reviewed" );
    
    public static final String[] defaultProjection = {"_id", "booking_id", "date",
                                            "prompted", "submitted"};
    
    /**
     * Pairing _id with an aggregate returns a single row whose CNT column holds the number of
     * matching rows.
     */
    public static final String[] countProjection = {"_id", "COUNT(*) AS CNT"};
    
    @Override
    public String getTableName() {
      return "Reviewed";
    }
    
    @Override
    public Uri getContentUri() {
      return contentUri;
    }
    
    @Override
    public String getContentType() {
      return "vnd.android.cursor.dir/vnd.beldavex.Reviewed";
    }
    
  }
  
  public static class CategoryWordsTable extends ContentTable {
    
    public static final Uri contentUri = Uri.withAppendedPath( ContentTable.baseUri,
                                                        "CategoryWords" );
    
    /**
     * Exposes SQLite's implicit rowid under the name _id, which Android cursor adapters require.
     */
    public static final String[] defaultProjection = {"rowid AS _id", "word", "category_id"};
    
    public static final String[] idProjection = {"rowid AS _id", "category_id"};
    
    @Override
    public String getTableName() {
      return "CategoryWords";
    }
    
    @Override
    public Uri getContentUri() {
      return contentUri;
    }
    
    @Override
    public String getContentType() {
      return "vnd.android.cursor.dir/vnd.beldavex.CategoryWords";
    }
    
  }
  
  public static class ApiCacheTable extends ContentTable {
    
    public static final Uri contentUri = Uri.withAppendedPath( ContentTable.baseUri, "ApiCache" );
    
    public static final String[] defaultProjection = {"_id", "date", "url", "revision", "response"};
    
    @Override
    public String getTableName() {
      return "ApiCache";
    }
    
    @Override
    public Uri getContentUri() {
      return contentUri;
    }
    
    @Override
    public String getContentType() {
      return "vnd.android.cursor.dir/vnd.beldavex.ApiCache";
    }
    
  }

  public static class ResponsesTable extends ContentTable {
    
    public static final Uri contentUri = Uri.withAppendedPath( ContentTable.baseUri, "Responses" );
    
    public static final String[] defaultProjection = {"_id", "date_seen", "response_id"};
    
    @Override
    public String getTableName() {
      return "Responses";
    }
    
    @Override
    public Uri getContentUri() {
      return contentUri;
    }
    
    @Override
    public String getContentType() {
      return "vnd.android.cursor.dir/vnd.beldavex.Responses";
    }
    
  }
  
  /**
   * Non-static so executeScript can reach the provider's getContext for raw resources;
   * SQLiteOpenHelper picks onCreate or onUpgrade on first open by comparing the file's stored
   * version with DATABASE_VERSION.
   */
  class DatabaseHelper extends SQLiteOpenHelper {
    
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version); 
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // A fresh install builds the latest schema from one script instead of replaying the upgrade
      // steps.
      executeScript(db, R.raw.beldavex_v5);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      try {
        // Cases fall through, so every later step runs too: from version 2 the v2_v3, v3_v4 and
        // v4_v5 scripts run in that order, and only the last case breaks.
        switch (oldVersion) {
          case 1:
            executeScript(db, R.raw.beldavex_v1_v2);
          case 2:
            executeScript(db, R.raw.beldavex_v2_v3);
          case 3:
            executeScript(db, R.raw.beldavex_v3_v4);
          case 4:
            executeScript(db, R.raw.beldavex_v4_v5);
          break;
        }
      } catch (Exception e) {
        // Rethrowing unchecked makes opening the database fail, so SQLiteOpenHelper does not
        // record the new version.
        throw new RuntimeException(e);
      }
    }
    
    private void executeScript(SQLiteDatabase db, int resource) {
      
      InputStream inputStream   = null;
      BufferedReader reader     = null;
      StringBuilder stringBuilder  = new StringBuilder();
      
      // A script that could not be read and closed completely is not executed
      try {
        
        inputStream = getContext().getResources().openRawResource(resource);
        reader = new BufferedReader(new InputStreamReader(inputStream));
       
        String line = null;
        // readLine strips line breaks and nothing puts them back, so the last word of one line
        // runs into the first word of the next unless the script keeps a space between them.
        while ((line = reader.readLine()) != null) {
          stringBuilder.append(line);
        }
      
      } catch (Exception e) {
        return;
      }
      
      finally {
        try {
          reader.close();
          inputStream.close();
        } catch (Exception e) {
          return;
        }
      }

      try {
        // Statements are cut at every ';', so a script cannot use a semicolon inside a string
        // literal or trigger body; blank pieces are skipped after trimming.
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(';');
        splitter.setString(stringBuilder.toString());
        for (String sql : splitter) {
          sql = sql.trim();
          if (sql.length() > 0) {
            db.execSQL(sql);
          }
        }
      } catch (Exception e) {
        // A failing statement stops the rest of the script and surfaces through onCreate or
        // onUpgrade.
        throw new RuntimeException(e);
      }
    }
    
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {

    // Extract the proper table info from the URI
    int match = uriMatcher.match(uri);
    // An unmatched URI gives a null table; the exception that follows is caught below, and 0 is
    // returned.
    ContentTable table = tables.get( match );
    
    int result = 0;
    
    try {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      result = table.delete(db, selection, selectionArgs);
    } catch (SQLiteDiskIOException e) {
    } catch (Exception e) {
    } finally {
      // Observers are notified even when nothing was deleted or the delete threw.
      getContext().getContentResolver().notifyChange(uri, null);
    }

    return result;

  }

  @Override
  public String getType( Uri uri ) {
    
    String type = null;

    try {
      int match = uriMatcher.match(uri);
      ContentTable table = tables.get( match );
      // Unknown URIs reach this line with a null table, and the catch turns that into a null type.
      type = table.getContentType();
    } catch (Exception e) {
    }
    
    return type;
    
  }

  @Override
  public synchronized Uri insert( Uri uri, ContentValues values ) {
    
    // Extract the proper table info from the URI
    int match = uriMatcher.match(uri);
    ContentTable table = tables.get( match );
    
    Uri result = null;
    
    try {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      // Holds the new row's URI, or null if the replace failed or any exception was caught.
      result = table.insert( db, values );
    } catch (SQLiteDiskIOException e) {
    } catch (Exception e) {
    } finally {
      getContext().getContentResolver().notifyChange(uri, null);
    }

    return result;

  }

  @Override
  public boolean onCreate() {
    
    // The database file is not opened here; the helper opens, creates or upgrades it on the first
    // getReadableDatabase or getWritableDatabase call.
    dbHelper = new DatabaseHelper(getContext(),
                                  DATABASE_NAME,
                                  null,
                                  DATABASE_VERSION);
    
    return true;
    
  }

  @Override
  public synchronized Cursor query( Uri uri, String[] projection, String selection,
                       String[] selectionArgs, String sortOrder ) {
    
    // Extract the proper table info from the URI
    int match = uriMatcher.match( uri );
    ContentTable table = tables.get( match );
    
    Cursor c = null;
    
    try {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      c = table.query( db, projection, selection, selectionArgs, sortOrder );
      // Ties the cursor to the request URI, so notifyChange from the write methods tells the
      // cursor's observers that the data changed.
      c.setNotificationUri( getContext().getContentResolver(), uri );
    } catch (SQLiteDiskIOException e) {
      c = null;
    } catch (Exception e) {
      // Disk I/O errors return null without logging; every other failure goes to
      // AppUtils.logException first.
      AppUtils.logException(getContext(), e);
      c = null;
    }
    
    return c;
    
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    
    // Extract the proper table info from the URI
    int match = uriMatcher.match( uri );
    ContentTable table = tables.get( match );
    
    int result = 0;
    
    // Unlike the other writes, update lets SQL errors reach the caller, so an update inside
    // applyBatch aborts its transaction; other exceptions still yield 0, and the finally block
    // notifies before an exception propagates.
    try {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      result = table.update(db, values, where, whereArgs);
    } catch (SQLiteDiskIOException e) {
      throw e;
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
    } finally {
      getContext().getContentResolver().notifyChange(uri, null);
    }

    return result;
  }

  @Override
  public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
    
    int rows = 0;

    // Null or empty input returns 0 without touching the database or notifying anyone.
    if (values == null || values.length <= 0) {
      return rows;
    }  
    
    try {
      
      // Extract the proper table info from the URI
      int match = uriMatcher.match( uri );
      ContentTable table = tables.get( match );
      
      String tableName = table.getTableName();
      
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      
      // One transaction covers all rows instead of one per replace, so they are written together
      // when it ends.
      db.beginTransaction();
      
      try {
        
        for (ContentValues cv : values) {
          try {
            // A row whose replace returns -1 or throws is skipped and not counted while the rest
            // still commit, e.g. 10 values with 2 failures return 8.
            if (db.replace(tableName, null, cv) > 0) rows++;
          } catch (Exception e) {}
        }
        
        // Set tx successful to flush changes to db
        db.setTransactionSuccessful();
        
      } finally {
        // End the transaction
        if (db.inTransaction()) {
          db.endTransaction();
        }
      }
      
    } catch (SQLiteDiskIOException e) {
    } catch (Exception e) {
    } finally {
      getContext().getContentResolver().notifyChange(uri, null);
    }
    
    return rows;
    
  }
  
  @Override
  public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
                                            throws OperationApplicationException{

    // A null or empty batch returns null, not an empty array.
    if (operations == null || operations.size() <= 0) {
      return null;
    }

    ContentProviderResult[] results = null;
    HashSet<Uri> notifyUris         = new HashSet<Uri>();
    
    SQLiteDatabase db               = dbHelper.getWritableDatabase();
    Cursor cursor                   = db.rawQuery("PRAGMA synchronous = OFF", null);
    cursor.moveToFirst();
    cursor.close();
    
    db.beginTransaction();
    
    try {

      int opSize = operations.size();
      results = new ContentProviderResult[opSize];
      
      for (int i = 0; i < opSize; i++) {
        ContentProviderOperation operation = operations.get(i);
        // apply calls back into this provider's insert, update or delete. Java monitors are
        // reentrant, so those synchronized calls proceed, and the open transaction makes
        // ContentTable join it; results passed in let an operation refer back to earlier ones.
        results[i] = operation.apply(this, results, i);
        // A set, so a URI touched by many operations is notified once.
        notifyUris.add(operation.getUri());
      }
      
      db.setTransactionSuccessful();
      
    } finally {
      // If setTransactionSuccessful was not reached, e.g. because an operation threw, this rolls
      // back every operation in the batch.
      db.endTransaction();
      cursor = db.rawQuery("PRAGMA synchronous = FULL", null);
      cursor.moveToFirst();
      cursor.close();
      // Notification happens after the transaction ends, even when it rolled back.
      for (Uri uri : notifyUris)
        getContext().getContentResolver().notifyChange(uri, null);
    }
    
    return results;

  }

}
