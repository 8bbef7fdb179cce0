/*
 * Implements AppDatabase on Room: it builds the SQLite open helper whose callback creates,
 * validates and opens the single Link table, sets up invalidation tracking for that table, and
 * hands out one shared LinkDao. Room calls createOpenHelper and createInvalidationTracker while it
 * initialises the database; onOpen then stores the opened handle and starts the tracker before any
 * user callbacks run. The column list in createAllTables, the TableInfo in validateMigration and
 * the bindings in LinkDao_Impl all describe the same nine columns, so they must change together
 * with the schema version and the hash strings.
 */
package com.aldavio.anker.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class AppDatabase_Impl extends AppDatabase {
  // Created on first use in linkDao(); volatile so that a DAO published under the lock is seen
  // fully built by threads that take the unlocked fast path.
  private volatile LinkDao _linkDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version 2 given to the delegate must equal the @Database version; the two hash strings
    // passed after the delegate identify this schema and are checked against the value stored in
    // room_master_table when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags here must agree with validateMigration; boolean fields
        // are stored as INTEGER 0 or 1, and linkId is the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Link` (`linkId` TEXT NOT NULL, `title` TEXT, `iconPack` TEXT, `iconName` TEXT, `url` TEXT, `desktop` INTEGER NOT NULL, `refreshActivated` INTEGER NOT NULL, `color` INTEGER NOT NULL, `hidden` INTEGER NOT NULL, PRIMARY KEY(`linkId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores this schema's identity hash in one row with a fixed id; INSERT OR REPLACE keeps
        // it at a single row even if tables are created again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"f33f9b564c7b8bdb9cd7b57456ff336b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used when Room rebuilds the schema destructively, so every stored link is lost.
        _db.execSQL("DROP TABLE IF EXISTS `Link`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null when no callbacks were registered, so it is checked before
        // iterating.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before the tracker is initialised and before user onOpen callbacks
        // run, so both of them see an open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected Link table; each Column takes a name, SQL type, not-null flag and
        // primary-key position, which is 1 for linkId and 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsLink = new HashMap<String, TableInfo.Column>(9);
        _columnsLink.put("linkId", new TableInfo.Column("linkId", "TEXT", true, 1));
        _columnsLink.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsLink.put("iconPack", new TableInfo.Column("iconPack", "TEXT", false, 0));
        _columnsLink.put("iconName", new TableInfo.Column("iconName", "TEXT", false, 0));
        _columnsLink.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsLink.put("desktop", new TableInfo.Column("desktop", "INTEGER", true, 0));
        _columnsLink.put("refreshActivated", new TableInfo.Column("refreshActivated", "INTEGER", true, 0));
        _columnsLink.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        _columnsLink.put("hidden", new TableInfo.Column("hidden", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLink = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLink = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLink = new TableInfo("Link", _columnsLink, _foreignKeysLink, _indicesLink);
        // Reads the real table after a migration and compares it with the expectation; any
        // difference in columns, foreign keys or indices throws, which stops the open instead of
        // running on a mismatched schema.
        final TableInfo _existingLink = TableInfo.read(_db, "Link");
        if (! _infoLink.equals(_existingLink)) {
          throw new IllegalStateException("Migration didn't properly handle Link(com.aldavio.anker.helper.Link).\n"
                  + " Expected:\n" + _infoLink + "\n"
                  + " Found:\n" + _existingLink);
        }
      }
    }, "f33f9b564c7b8bdb9cd7b57456ff336b", "9f7ba3e3cce2c3b8e0617fa63a329f32");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory supplied by the builder decides which SQLite implementation opens the database
    // file named in the configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the Link table is observed, so writes to it are what notify invalidation observers.
    return new InvalidationTracker(this, "Link");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because DELETE and VACUUM can take a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is opened through the RoomDatabase rather than directly on _db, so the
      // delete goes through Room's own transaction handling.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Link`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoints the write-ahead log before VACUUM; the returned cursor is closed at once
      // because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LinkDao linkDao() {
    // Double-checked locking: the unlocked read serves every call after the first, and the second
    // null check under the lock stops two threads from each building a LinkDao_Impl.
    if (_linkDao != null) {
      return _linkDao;
    } else {
      synchronized(this) {
        if(_linkDao == null) {
          _linkDao = new LinkDao_Impl(this);
        }
        return _linkDao;
      }
    }
  }
}
