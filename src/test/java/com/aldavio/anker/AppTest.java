package com.aldavio.anker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.persistence.room.Room;
import android.os.Looper;

import com.aldavio.anker.database.AppDatabase;
import com.aldavio.anker.database.LinkDao;
import com.aldavio.anker.helper.Link;

import dalvik.system.CloseGuard;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a fresh form, the app's database, waiting for the app's worker threads,
 * and a failure when one of them dies, which on a device ends the app.
 */
public abstract class AppTest {
    /**
     * Copy-on-write, because worker threads add to it while the test thread reads it.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void freshForm() {
        // MainActivity.link is static and outlives any activity, so every test starts from a new
        // one.
        MainActivity.link = new Link();
        // A worker's exception is recorded here, and noThreadCrashed fails the test with it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // links() opens a new database object for each check and never closes one.
        CloseGuard.setReporter((message, allocationSite) -> {});
    }

    @After
    public void noThreadCrashed() {
        assertEquals("worker threads that died", Collections.emptyList(), crashes);
    }

    protected static LinkDao links() {
        // Same name as the app's database, so the checks see what the app wrote.
        return Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class, "link-database")
                .allowMainThreadQueries().build().linkDao();
    }

    /** Lets the worker threads run and the main looper take what they post, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 10 ms, about 3 seconds, before the final assert fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
