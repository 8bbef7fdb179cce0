/*
 * Implements LinkDao by mapping Link objects to the nine Link columns and back. The constructor
 * builds two reusable statement adapters on the shared RoomDatabase: one runs INSERT OR REPLACE
 * for whole rows, the other runs DELETE by linkId. Writes run inside a Room transaction, so a
 * batch commits or rolls back as one unit. Reads acquire a pooled query, walk the cursor and copy
 * each column into a new Link through its setters, then close the cursor and release the query in
 * finally. Column positions in bind and column names in the reads must stay in step with the table
 * created in AppDatabase_Impl.
 */
package com.aldavio.anker.database;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.aldavio.anker.helper.Link;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class LinkDao_Impl implements LinkDao {
  /**
   * Every adapter and query goes through this database, and its transactions wrap each write.
   */
  private final RoomDatabase __db;

  /**
   * Reused by every insertAll call, so repeated inserts share one prepared statement instead of
   * preparing it again for each row.
   */
  private final EntityInsertionAdapter __insertionAdapterOfLink;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfLink;

  public LinkDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLink = new EntityInsertionAdapter<Link>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 9 follow the order that bind() uses below; REPLACE removes any
        // existing row with the same linkId before inserting the new one.
        return "INSERT OR REPLACE INTO `Link`(`linkId`,`title`,`iconPack`,`iconName`,`url`,`desktop`,`refreshActivated`,`color`,`hidden`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Link value) {
        // Nullable strings go through bindNull because bindString rejects null; linkId is a NOT
        // NULL column with no default, so a Link with a null id makes the insert fail.
        if (value.getLinkId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLinkId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getIconPackName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIconPackName());
        }
        if (value.getIconName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIconName());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUrl());
        }
        // Booleans are stored as 1 for true and 0 for false; the read methods turn any non-zero
        // value back into true.
        final int _tmp;
        _tmp = value.isDesktop() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isRefreshActivated() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        // The int colour is widened to long; reading it back with getInt gives the same int again,
        // including negative values.
        stmt.bindLong(8, value.getColor());
        final int _tmp_2;
        _tmp_2 = value.isHidden() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
      }
    };
    // Deletes match on the primary key alone, so only the linkId of the given Link matters and its
    // other fields are ignored.
    this.__deletionAdapterOfLink = new EntityDeletionOrUpdateAdapter<Link>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Link` WHERE `linkId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Link value) {
        // A null id binds NULL, and `linkId = NULL` never matches any row, so nothing is deleted.
        if (value.getLinkId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLinkId());
        }
      }
    };
  }

  @Override
  public void insertAll(Link... links) {
    // The transaction begins before the adapter runs and ends in finally: if binding or inserting
    // any one link throws, setTransactionSuccessful is skipped and the whole batch rolls back.
    __db.beginTransaction();
    try {
      // Inserts the elements in array order with the shared statement; an empty array inserts
      // nothing and commits an empty transaction.
      __insertionAdapterOfLink.insert(links);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Link link) {
    __db.beginTransaction();
    try {
      // Runs the DELETE once for this link; the count of affected rows is discarded, so deleting a
      // link that is not stored reports nothing.
      __deletionAdapterOfLink.handle(link);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Link> getAll() {
    final String _sql = "SELECT * FROM link";
    // Takes a pooled query with 0 arguments; it must be handed back with release() once the cursor
    // is finished, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indices are looked up by name once, before the loop, and getColumnIndexOrThrow fails at
      // once if a column is missing; the iconPack column feeds setIconPackName.
      final int _cursorIndexOfLinkId = _cursor.getColumnIndexOrThrow("linkId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfIconPackName = _cursor.getColumnIndexOrThrow("iconPack");
      final int _cursorIndexOfIconName = _cursor.getColumnIndexOrThrow("iconName");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfDesktop = _cursor.getColumnIndexOrThrow("desktop");
      final int _cursorIndexOfRefreshActivated = _cursor.getColumnIndexOrThrow("refreshActivated");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("hidden");
      // Presized with the row count to avoid regrowth; an empty table yields an empty list, never
      // null.
      final List<Link> _result = new ArrayList<Link>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // A fresh Link is made for each row with the no-argument constructor and filled through
        // setters, so Link must keep both.
        final Link _item = new Link();
        final String _tmpLinkId;
        // getString returns null for SQL NULL, so nullable text columns come back as null fields.
        _tmpLinkId = _cursor.getString(_cursorIndexOfLinkId);
        _item.setLinkId(_tmpLinkId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpIconPackName;
        _tmpIconPackName = _cursor.getString(_cursorIndexOfIconPackName);
        _item.setIconPackName(_tmpIconPackName);
        final String _tmpIconName;
        _tmpIconName = _cursor.getString(_cursorIndexOfIconName);
        _item.setIconName(_tmpIconName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final boolean _tmpDesktop;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDesktop);
        // Any non-zero integer reads as true, so a stored 2 also becomes true.
        _tmpDesktop = _tmp != 0;
        _item.setDesktop(_tmpDesktop);
        final boolean _tmpRefreshActivated;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRefreshActivated);
        _tmpRefreshActivated = _tmp_1 != 0;
        _item.setRefreshActivated(_tmpRefreshActivated);
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        _item.setColor(_tmpColor);
        final boolean _tmpIsHidden;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsHidden);
        _tmpIsHidden = _tmp_2 != 0;
        _item.setHidden(_tmpIsHidden);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, and both happen even when
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Link> getAllVisible() {
    // Maps rows exactly as getAll does and differs only in the WHERE clause: rows whose hidden
    // column is non-zero are left out.
    final String _sql = "SELECT * FROM link WHERE hidden = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLinkId = _cursor.getColumnIndexOrThrow("linkId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfIconPackName = _cursor.getColumnIndexOrThrow("iconPack");
      final int _cursorIndexOfIconName = _cursor.getColumnIndexOrThrow("iconName");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfDesktop = _cursor.getColumnIndexOrThrow("desktop");
      final int _cursorIndexOfRefreshActivated = _cursor.getColumnIndexOrThrow("refreshActivated");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("hidden");
      // Sized by the filtered count, e.g. 5 stored links with 2 hidden give a capacity of 3.
      final List<Link> _result = new ArrayList<Link>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Link _item = new Link();
        final String _tmpLinkId;
        _tmpLinkId = _cursor.getString(_cursorIndexOfLinkId);
        _item.setLinkId(_tmpLinkId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpIconPackName;
        _tmpIconPackName = _cursor.getString(_cursorIndexOfIconPackName);
        _item.setIconPackName(_tmpIconPackName);
        final String _tmpIconName;
        _tmpIconName = _cursor.getString(_cursorIndexOfIconName);
        _item.setIconName(_tmpIconName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        final boolean _tmpDesktop;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDesktop);
        _tmpDesktop = _tmp != 0;
        _item.setDesktop(_tmpDesktop);
        final boolean _tmpRefreshActivated;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRefreshActivated);
        _tmpRefreshActivated = _tmp_1 != 0;
        _item.setRefreshActivated(_tmpRefreshActivated);
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        _item.setColor(_tmpColor);
        final boolean _tmpIsHidden;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsHidden);
        _tmpIsHidden = _tmp_2 != 0;
        _item.setHidden(_tmpIsHidden);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Link getById(String id) {
    // The id is matched with LIKE rather than =, so % and _ in the argument act as wildcards and
    // the comparison ignores ASCII case; for example 'AbC' finds a row stored as 'abc'.
    final String _sql = "SELECT * FROM link WHERE linkId LIKE ?";
    // One argument slot, bound at index 1 because SQLite parameter indices start at 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which LIKE never matches, so the method then returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLinkId = _cursor.getColumnIndexOrThrow("linkId");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfIconPackName = _cursor.getColumnIndexOrThrow("iconPack");
      final int _cursorIndexOfIconName = _cursor.getColumnIndexOrThrow("iconName");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final int _cursorIndexOfDesktop = _cursor.getColumnIndexOrThrow("desktop");
      final int _cursorIndexOfRefreshActivated = _cursor.getColumnIndexOrThrow("refreshActivated");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfIsHidden = _cursor.getColumnIndexOrThrow("hidden");
      final Link _result;
      // Only the first row is mapped, so if the pattern matches several rows the rest are ignored;
      // with no match the result is null rather than an exception.
      if(_cursor.moveToFirst()) {
        _result = new Link();
        final String _tmpLinkId;
        _tmpLinkId = _cursor.getString(_cursorIndexOfLinkId);
        _result.setLinkId(_tmpLinkId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final String _tmpIconPackName;
        _tmpIconPackName = _cursor.getString(_cursorIndexOfIconPackName);
        _result.setIconPackName(_tmpIconPackName);
        final String _tmpIconName;
        _tmpIconName = _cursor.getString(_cursorIndexOfIconName);
        _result.setIconName(_tmpIconName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _result.setUrl(_tmpUrl);
        final boolean _tmpDesktop;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDesktop);
        _tmpDesktop = _tmp != 0;
        _result.setDesktop(_tmpDesktop);
        final boolean _tmpRefreshActivated;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRefreshActivated);
        _tmpRefreshActivated = _tmp_1 != 0;
        _result.setRefreshActivated(_tmpRefreshActivated);
        final int _tmpColor;
        _tmpColor = _cursor.getInt(_cursorIndexOfColor);
        _result.setColor(_tmpColor);
        final boolean _tmpIsHidden;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsHidden);
        _tmpIsHidden = _tmp_2 != 0;
        _result.setHidden(_tmpIsHidden);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs on every path, including a null result or a failure while mapping, so the cursor is
      // always closed and the query always returns to the pool.
      _cursor.close();
      _statement.release();
    }
  }
}
