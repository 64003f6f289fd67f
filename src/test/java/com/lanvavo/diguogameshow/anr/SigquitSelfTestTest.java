/*
 * Runs the manager's SIGQUIT self test and checks the whole path of its record. The listener must
 * receive exactly one SIGQUIT report whose stack names testSigquitHandler. The file
 * sigquit_<timestamp>.json must exist under files/anr, and its absolute path must appear in the
 * returned string. getStoredAnrRecords must then hold just that record, with source "sigquit".
 */
package com.lanvavo.diguogameshow.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.melteno.common.AppConfig;
import com.melteno.common.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SigquitSelfTestTest {

    @Test
    public void sigquitSelfTestRecordIsWrittenReportedAndStored() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().onCreate(new AppConfig(app, false, false, null));
        MeltenoGameShow.setContext(app);
        AnrManager manager = MeltenoGameShow.getAnrManager();
        List<AnrData> detected = new CopyOnWriteArrayList<>();
        manager.setListener(detected::add);

        String result = manager.testSigquitHandler();

        // There is no waiting before this check, so the listener must have been called before
        // testSigquitHandler returned.
        assertEquals(1, detected.size());
        AnrData anr = detected.get(0);
        assertEquals(AnrType.SIGQUIT, anr.type);
        assertTrue(anr.stackTrace, anr.stackTrace.contains("testSigquitHandler"));
        // The file name comes from the report's timestamp; a timestamp of 1700000000000, for
        // example, gives sigquit_1700000000000.json.
        File file = new File(new File(app.getFilesDir(), "anr"), "sigquit_" + anr.timestamp + ".json");
        // The returned text is the failure message, so a missing file shows what the self test
        // reported.
        assertTrue(result, file.isFile() && result.contains(file.getAbsolutePath()));
        List<AnrManager.StoredAnrRecord> stored = manager.getStoredAnrRecords();
        assertEquals(1, stored.size());
        assertEquals(anr.eventId, stored.get(0).eventId);
        assertEquals("sigquit", stored.get(0).source);
    }
}
