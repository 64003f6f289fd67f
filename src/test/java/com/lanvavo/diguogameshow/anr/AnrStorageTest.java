/*
 * Exercises two ANR sources against their storage. The watchdog test takes the manager that
 * MeltenoGameShow.setContext started, stops it, and restarts it with a 300 ms timeout, no dedupe
 * window, and the SIGQUIT and exit-info sources off. It then keeps the main thread busy and
 * expects a WATCHDOG report, whose event id must also be found in the watchdog storage. The
 * SIGQUIT test writes 21 JSON files in the native file layout and checks that SigQuitStorage
 * imports at most 20 of them. It also checks that a record stored afterwards leads the list while
 * file_20 and file_21 stay out of it.
 */
package com.lanvavo.diguogameshow.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.lanvavo.diguogameshow.anr.sigquit.SigQuitRecord;
import com.lanvavo.diguogameshow.anr.sigquit.SigQuitStorage;
import com.lanvavo.diguogameshow.anr.watchdog.WatchDogStorage;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AnrStorageTest {

    @Test
    public void blockedMainThreadIsReportedByWatchdogWithItsStackAndStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, false, false, null));
        MeltenoGameShow.setContext(app);
        AnrManager manager = MeltenoGameShow.getAnrManager();
        // The manager is already running after setContext, which is why it has to be stopped
        // before initialize can take the test config.
        assertTrue(manager.isRunning());
        // The started manager, with a short watchdog.
        manager.stop();
        // With a dedupe window of 0 the first stall cannot be suppressed, and with the other two
        // sources off the only report expected is the watchdog's.
        manager.initialize(AnrConfig.builder().watchdogTimeoutMs(300).watchdogDedupeWindowMs(0)
                .sigquitEnabled(false).exitInfoEnabled(false).build());
        List<AnrData> detected = new CopyOnWriteArrayList<>();
        manager.setListener(detected::add);
        manager.start();
        // The main thread stays busy, on the real clock and on Robolectric's, until the report.
        for (int i = 0; i < 100 && detected.isEmpty(); i++) {
            SystemClock.sleep(50);
            Thread.sleep(50);
        }
        manager.stop();

        assertFalse(detected.isEmpty());
        AnrData anr = detected.get(0);
        assertEquals(AnrType.WATCHDOG, anr.type);
        // The reported duration must exceed the 300 ms timeout configured above.
        assertTrue(anr.duration > 300);
        // The stack is the main thread's, and the main thread is inside this test method while it
        // sleeps, so the method name appears; the stack is also the failure message.
        assertTrue(anr.stackTrace, anr.stackTrace.contains("blockedMainThreadIsReportedByWatchdogWithItsStackAndStored"));
        List<String> stored = new ArrayList<>();
        for (WatchDogStorage.WatchDogRecord record : manager.getWatchDogStorage().getStoredRecords()) {
            stored.add(record.eventId);
        }
        assertTrue(stored.contains(anr.eventId));
    }

    @Test
    public void nativeSigquitFilesAreImportedOnceWhateverIsSavedLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "anr");
        // mkdirs returns true only if the directory did not exist yet, so the test starts from an
        // empty anr directory.
        assertTrue(dir.mkdirs());
        // 21 files from the native module: one more than the storage keeps.
        for (int i = 1; i <= 21; i++) {
            JSONObject json = new JSONObject().put("eventId", "file_" + i).put("timestamp", 1_700_000_000_000L + i)
                    .put("stackTrace", "at game.Loop.run").put("pid", 42);
            try (FileWriter writer = new FileWriter(new File(dir, "sigquit_" + i + ".json"))) {
                writer.write(json.toString());
            }
        }
        // Constructing the storage reads the files already present: 21 written, 20 kept.
        SigQuitStorage storage = new SigQuitStorage(app);
        assertEquals(20, storage.getStoredRecords().size());
        // The live record's timestamp, 1_700_000_001_000, is later than every file's (at most
        // 1_700_000_000_021).
        assertTrue(storage.storeRecord(new SigQuitRecord(1_700_000_001_000L, 3, "at game.Loop.run", "sigquit", "live")));

        List<String> ids = new ArrayList<>();
        for (SigQuitRecord record : storage.getStoredRecords()) {
            ids.add(record.eventId);
        }
        // After the new record is stored the count is still 20, the live record comes first, and
        // file_20 and file_21 are absent.
        assertEquals(20, ids.size());
        assertEquals("live", ids.get(0));
        assertFalse(ids.contains("file_21"));
        assertFalse(ids.contains("file_20"));
    }
}
