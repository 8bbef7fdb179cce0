package com.aldavio.anker.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;

/**
 * Version 2 added the option to deactivate pull to refresh. Links of version 1 always had it on,
 * so the new column starts as 1 for them.
 */
public class MigrationHandling {
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `Link` ADD COLUMN `refreshActivated` INTEGER NOT NULL DEFAULT 1");
        }
    };
}
