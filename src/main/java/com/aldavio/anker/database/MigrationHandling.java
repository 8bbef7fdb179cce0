package com.aldavio.anker.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;
import android.database.Cursor;

/**
 * Version 2 added the option to deactivate pull to refresh. Links of version 1 always had it on,
 * so the new column starts as 1 for them.
 */
public class MigrationHandling {
    /**
     * Version 1 to 2 is the only step, so Room runs this for every database still at version 1.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The screens open the database from several threads at once, each with its own
            // builder, so another opening may have added the column since this one read version 1.
            Cursor columns = database.query("PRAGMA table_info(`Link`)");
            try {
                while (columns.moveToNext()) {
                    // When another opening has already added the column, the migration stops here;
                    // adding it a second time would make ALTER TABLE fail on a duplicate column.
                    if (columns.getString(columns.getColumnIndex("name")).equals("refreshActivated"))
                        return;
                }
            } finally {
                columns.close();
            }
            // SQLite accepts a NOT NULL column on an existing table only with a non-null default,
            // and that default also fills every existing row.
            database.execSQL("ALTER TABLE `Link` ADD COLUMN `refreshActivated` INTEGER NOT NULL DEFAULT 1");
        }
    };
}
