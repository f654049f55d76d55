/*
 * Tests of club selection, partner app launching, developer mode and logs. select() adds clubs one
 * at a time and then runs procClubSelection, and the test checks that one exact sequence switches
 * the tuner into test mode. The partner test installs packages through Host and reads the started
 * activities back from Robolectric. The developer-mode test checks that the logs stay null at mode
 * 0 and fill at mode 90, and that a step test writes one data file.
 */
package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.lanvazo.example.Host;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

/** Club selection, partner apps, developer mode and logs. */
public class MiscTest extends PluginTest {

    static void select(String clubs) {
        // Adds each space-separated club, then processes the selection once.
        for (String c : clubs.split(" ")) PluginMain.Instance.add_ClubSelection(c);
        PluginMain.Instance.procClubSelection();
    }

    @Test
    public void clubSequenceSwitchesTunerToTestMode() throws Exception {
        // Empties the selection so that earlier clubs cannot join the sequence.
        PluginMain.Instance.del_ClubSelection();
        select("I9 I8 D1 I7 I4");
        select("PW I9");                        // the sequence shifted out by a seventh club
        assertFalse(PluginMain.isTestingTuner);
        PluginMain.Instance.del_ClubSelection();
        select("I9 I8 D1 I7 I4 PW");
        pass(2000);
        // After the exact six-club sequence and 2 s, the tuner is in test mode.
        assertTrue(PluginMain.isTestingTuner);
        assertEquals(1.25, SwingAnalyzer.getParamClub("D1", "coefATrClub__"), 1e-6);   // PHI_param_test.json
    }

    @Test
    public void partnerAppsLaunchedWithUid() {
        PluginMain p = PluginMain.Instance;
        // Neither partner package is installed yet.
        assertEquals(0, p.isWGTinstalled());
        assertEquals(0, p.isAngryBirdieInstalled());
        Host.install("com.wgt.android.golf.qa");
        Host.install("com.PhiNetworks.com.AngryBirdie");
        assertEquals(1, p.checkWGTPackage("com.wgt.android.golf.qa"));
        // Only the installed package name matches.
        assertEquals(0, p.checkWGTPackage("com.wgt.android.golf.beta"));
        assertEquals(1, p.checkAngryBirdiePackage("com.PhiNetworks.com.AngryBirdie"));
        assertEquals(1, p.isWGTinstalled());
        assertEquals(1, p.isAngryBirdieInstalled());
        p.sendUserData("u42");
        p.sendUserData_AngryBirdie("u43");
        p.sendUserData("u44");                  // the list was emptied by the launch
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // Robolectric returns the most recently started activity first, so the second partner
        // launch comes out before the first.
        Intent birdie = app.getNextStartedActivity(), wgt = app.getNextStartedActivity();   // latest first
        assertEquals("com.wgt.android.golf.qa", wgt.getComponent().getPackageName());
        assertEquals("u42", wgt.getStringExtra("Lanvazo_UID"));
        assertEquals("com.PhiNetworks.com.AngryBirdie", birdie.getComponent().getPackageName());
        assertEquals("u43", birdie.getStringExtra("Lanvazo_UID"));
        // The third sendUserData launched nothing.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void devModeLogsAnalyzerDataAndStepTestFile() throws Exception {
        PluginMain p = PluginMain.Instance;
        assertTrue(PluginMain.setDebugMode(true));
        connect();
        p.startPlay("D1", "N", "T");
        pass(4000);
        // With devMode 0, both logs return null.
        PluginMain.devMode = 0;
        assertNull(p.logDataDevMode());
        assertNull(p.logPcktDevMode());
        p.setDevMode(90, "SWING ANALYZER LOGGING ENABLED");
        float[][] rows = p.logDataDevMode();
        // Each row holds 31 values; the packet log is the same data flattened, so its length is
        // rows times 31.
        assertTrue(rows.length > 50 && rows[0].length == 31);     // a row per kept frame
        assertEquals(rows.length * 31, p.logPcktDevMode().length);
        PluginMain.appendAPILog("note", false);
        String log = p.getAPILog();
        // The API log contains both the appended note and the dev-mode entry.
        assertTrue(log, log.contains(": note") && log.contains("dev mode 90"));
        p.startTestEx();
        pass(3000);
        p.stopStep();
        File[] files = Environment.getExternalStoragePublicDirectory("LanvaZo").listFiles();
        // The step test wrote exactly one file, named data_log_ with a header line first.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("data_log_"));
        assertTrue(Files.readAllLines(files[0].toPath()).get(0).startsWith("<DATA_LOG>|TIME"));
    }
}
