/*
 * Declares the reads and writes on the Link table that Room implements: all rows, only rows with
 * hidden = 0, one row looked up by id, insert with replace, and delete by primary key.
 */
package com.aldavio.anker.database;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.aldavio.anker.helper.Link;

import java.util.List;

@Dao
public interface LinkDao {

    @Query("SELECT * FROM link")
    List<Link> getAll();

    @Query("SELECT * FROM link WHERE hidden = 0")
    List<Link> getAllVisible();

    @Query("SELECT * FROM link WHERE linkId LIKE :id")
    Link getById(String id);

    /**
     * REPLACE means inserting a Link whose linkId already exists overwrites the stored row instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(Link... links);

    @Delete
    void delete(Link link);
}
