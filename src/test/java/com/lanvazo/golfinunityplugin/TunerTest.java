/*
 * Drives the club and ball tuners, PluginMain.mPHI_Tuner_Club and mPHI_Tuner_Ball, through connect
 * or checkTuner, with the network and server switched on and off by Host. It then reads back what
 * the analyzer and the database hold. Server values (D1 1.05 and 1.45) differ from asset values
 * (0.95 and 1.4), so each check shows which source was used.
 */
package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvazo.example.Host;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants.StateParam;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_DbHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Club and ball tuning parameters: downloaded, applied to the analyzer and stored; offline from the database or the asset. */
public class TunerTest extends PluginTest {

    /**
     * Host.params summarizes a table as its row count, one parameter's D1 value and the analyzer's
     * copy of it; the summary is also the failure message.
     */
    static void stored(String table, String name, String expected) {
        String rows = Host.params(table, name);
        assertTrue(rows, rows.startsWith(expected));
    }

    @Test
    public void connectAppliesAndStoresServerParamsThatStartPlayFinds() throws Exception {
        connect();
        stored("tbParamClub", "coefATrClub__", "64 rows, coefATrClub__: D1=1.05 (analyzer 1.05)");
        stored("tbParamBall", "coefABSpeed__", "16 rows, coefABSpeed__: D1=1.45 (analyzer 1.45)");
        PluginMain.Instance.startPlay("D1", "N");
        assertEquals(StateParam.PARAM_DOWNLOAD_IDLE, PluginMain.stateParam_Club);
        PluginMain.Instance.startPlay("I5", "N");
        assertEquals(StateParam.PARAM_DOWNLOAD_SUCCESS, PluginMain.stateParam_Club);
    }

    @Test
    public void offlineOrServerDownUsesDatabase() throws Exception {
        // Writes 2 into the database first, so the offline check can only get that value from the
        // database.
        PluginMain.mPHI_Tuner_Club.updateDBParam("stored", 1, new ArrayList<>(List.of(new ParamConfig("D1", 1, 2f, "coefATrClub__"))));
        Host.network(false);
        PluginMain.mPHI_Tuner_Club.checkTuner("PHI", 0);
        assertEquals(2f, SwingAnalyzer.getParamClub("D1", "coefATrClub__"), 0);
        // A different value, 3, tells the server-down check apart from the offline one before it.
        PluginMain.mPHI_Tuner_Club.updateDBParam("stored", 1, new ArrayList<>(List.of(new ParamConfig("D1", 1, 3f, "coefATrClub__"))));
        Host.network(true);
        Host.server(false);
        PluginMain.mPHI_Tuner_Club.checkTuner("PHI", 0);
        assertEquals(3f, SwingAnalyzer.getParamClub("D1", "coefATrClub__"), 0);
        assertEquals(StateParam.PARAM_DOWNLOAD_FAILED, PluginMain.stateParam_Club);
    }

    @Test
    public void emptyDatabaseOfflineUsesAndStoresAsset() {
        Host.network(false);
        PluginMain.mPHI_Tuner_Club.checkTuner("PHI", 0);
        PluginMain.mPHI_Tuner_Ball.checkTuner("PHI", 0);
        stored("tbParamClub", "coefATrClub__", "64 rows, coefATrClub__: D1=0.95 (analyzer 0.95)");
        stored("tbParamBall", "coefABSpeed__", "16 rows, coefABSpeed__: D1=1.4 (analyzer 1.4)");
    }

    @Test
    public void ballTunerOpensDatabaseOfEarlierVersion() {
        // TABLE_PARAM is static; pointing it at the club table makes the version 1 helper create
        // the club table in the PHI database, which the ball tuner must then open.
        PHI_DbHelper.TABLE_PARAM = "tbParamClub";
        PHI_DbHelper earlier = new PHI_DbHelper(RuntimeEnvironment.getApplication(), "PHI", null, 1);
        earlier.initTbParam();   // the club table, as an earlier version of the app left it
        earlier.close();
        Host.network(false);
        PluginMain.mPHI_Tuner_Ball.checkTuner("PHI", 0);
        stored("tbParamBall", "coefABSpeed__", "16 rows, coefABSpeed__: D1=1.4 (analyzer 1.4)");
    }
}
