/*
 * Declares the Room database holding the single Link table at schema version 2 and exposes its
 * DAO.
 */
package com.aldavio.anker.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.aldavio.anker.helper.Link;

@Database(entities = {Link.class}, version = 2)
public abstract class AppDatabase extends RoomDatabase {
    public abstract LinkDao linkDao();
}
