package com.aldavio.anker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.persistence.room.Room;
import android.os.Looper;

import com.aldavio.anker.database.AppDatabase;
import com.aldavio.anker.database.LinkDao;
import com.aldavio.anker.helper.Link;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: a fresh form, the app's database, and waiting for the app's worker threads. */
public abstract class AppTest {
    @Before
    public void freshForm() {
        MainActivity.link = new Link();
    }

    protected static LinkDao links() {
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class, "link-database")
                .allowMainThreadQueries().build().linkDao();
    }

    /** Lets the worker threads run and the main looper take what they post, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
