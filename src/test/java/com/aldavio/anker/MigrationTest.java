/*
 * Checks that a database at schema version 1 opens through the app with its links intact and gets
 * the refreshActivated column. The old file is written with plain SQLiteDatabase under the name
 * the app uses. Starting MainActivity then makes the app's own Room opening run MIGRATION_1_2
 * before the list fills.
 */
package com.aldavio.anker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.aldavio.anker.helper.Link;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest extends AppTest {

    @Test
    public void versionOneDatabaseOpensWithItsLinks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The databases folder may not exist before any database has been opened.
        context.getDatabasePath("link-database").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("link-database"), null);
        // This is the version 1 table, which has no refreshActivated column.
        old.execSQL("CREATE TABLE `Link` (`linkId` TEXT NOT NULL, `title` TEXT, `iconPack` TEXT, `iconName` TEXT, `url` TEXT, `desktop` INTEGER NOT NULL, `color` INTEGER NOT NULL, `hidden` INTEGER NOT NULL, PRIMARY KEY(`linkId`))");
        old.execSQL("INSERT INTO `Link` VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{"id-1", "One", "com.example.pack", "ComponentInfo{a/a.B}", "https://one.example", 1, 0xff112233, 0});
        old.execSQL("INSERT INTO `Link` VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{"id-2", "Two", "", "", "https://two.example", 0, 0xff445566, 0});
        // setVersion writes the user_version that Room compares with its current version to choose
        // the 1 to 2 migration.
        old.setVersion(1);
        old.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvLinkList);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        List<Link> links = links().getAll();
        // The test does not rely on the order of getAll, so the row is found by its id.
        Link one = links.get(0).getLinkId().equals("id-1") ? links.get(0) : links.get(1);
        assertEquals("One", one.getTitle());
        assertEquals("com.example.pack", one.getIconPackName());
        assertEquals("ComponentInfo{a/a.B}", one.getIconName());
        assertEquals("https://one.example", one.getUrl());
        assertTrue(one.isDesktop());
        assertEquals(0xff112233, one.getColor());
        // Both rows, including the one with empty icon fields, get the column default, 1.
        for (Link link : links)
            assertTrue(link.isRefreshActivated());
    }
}
