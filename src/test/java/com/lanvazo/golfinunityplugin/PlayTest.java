/*
 * Tests of swing play and its results against the connected sensor. swing() clears
 * UnityPlayer.messages, starts play, waits 3 s and returns the shot result, and tags() reduces the
 * messages Unity got to their leading tags. Host.sensor.setSwing and setSteps change what the
 * sensor sends, so the tests can compare a failed swing, a softer swing and step counts with the
 * default swing. Other checks cover the per-frame result arrays, the hand and club arguments of
 * the startPlay overloads, and the no-motion indications sent while idle.
 */
package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanvazo.example.Host;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PlayTest extends PluginTest {

    /** The tags Unity got since the last clear, arc sizes left out. */
    static List<String> tags() {
        List<String> tags = new ArrayList<>();
        synchronized (UnityPlayer.messages) {
            // The tag is everything before the first '|'; a message without '|' would make
            // substring throw StringIndexOutOfBoundsException. The prefix also drops REPLY_ARC_XYZ
            // and other arc messages.
            for (String m : UnityPlayer.messages) if (!m.startsWith("<REPLY_ARC")) tags.add(m.substring(0, m.indexOf('|')));
        }
        return tags;
    }

    static double[] swing(String club, String hand, String type) throws InterruptedException {
        // Clears the messages so that tags() shows only this swing.
        UnityPlayer.messages.clear();
        PluginMain.Instance.startPlay(club, hand, type);
        pass(3000);
        return PluginMain.Instance.getShotResultData();
    }

    @Test
    public void playSwing() throws Exception {
        connect();
        swing("D1", "N", "T");
        assertEquals(List.of("<REPLY_ADDRESSING>", "<REPLY_READY>", "<REPLY_READY_RELEASE>", "<REPLY_RECEIVING_DATA>",
                "<REPLY_RECEIVING_DATA_END>", "<REPLY_SHOT>", "<REPLY_POSITION>"), tags());
        // A completed default swing reports a shot value of 0.
        assertEquals("<REPLY_SHOT>|0|</REPLY_SHOT>", received("<REPLY_SHOT>"));
        assertNotNull(received("<REPLY_ARC_SIZE>"));

        // With this profile the swing ends in REPLY_SHOT_FAILED, with no shot or position message.
        Host.sensor.setSwing(300, 0);
        swing("D1", "N", "T");
        assertEquals(List.of("<REPLY_ADDRESSING>", "<REPLY_READY>", "<REPLY_READY_RELEASE>", "<REPLY_RECEIVING_DATA>",
                "<REPLY_SHOT_FAILED>"), tags());

        // practice mode sends the arc while ready; stopPlay during the address stops the stream
        PluginMain.Instance.setPracticeMode(true);
        UnityPlayer.messages.clear();
        PluginMain.Instance.startPlay("PT", "N");
        pass(700);
        assertNotNull(received("<REPLY_ARC_XYZ>"));
        PluginMain.Instance.stopPlay();
        // Cleared after stopPlay so that the empty check covers only the following 2 s.
        UnityPlayer.messages.clear();
        pass(2000);
        assertTrue(UnityPlayer.messages.isEmpty());
        PluginMain.Instance.setPracticeMode(false);
    }

    @Test
    public void shotResults() throws Exception {
        connect();
        double[] hard = swing("D1", "N", "T");
        PluginMain p = PluginMain.Instance;
        int[] keys = p.getKeyPositions();
        // Key positions start at 0 and strictly increase; the last one plus 1 is the frame count.
        assertTrue(0 == keys[0] && keys[0] < keys[1] && keys[1] < keys[2] && keys[2] < keys[3]);
        int frames = keys[3] + 1;
        // The result for D1 passed explicitly equals the last swing's result exactly (delta 0).
        assertArrayEquals(hard, p.getShotResultData("D1"), 0);
        assertEquals(5, p.getBallResultData().length);
        // The per-frame widths are 7 raw values, 4 quaternion, 6 positions, 32 log, 2 magnitude, 1
        // arc angle and 3 rotation.
        assertEquals(7 * frames, p.getRawData().length);
        assertEquals(4 * frames, p.getShotQuaternionPositions().length);
        assertEquals(6 * frames, p.getShotBothPositions().length);
        assertEquals(32 * frames, p.getShotFrameLog().length);
        assertEquals(2 * frames, p.getShotMotionMagnitude().length);
        assertEquals(frames, p.getShotArcAngle().length);
        assertEquals(3 * frames, p.getShotRotation().length);

        Host.sensor.setSwing(1500, 1800);
        double[] soft = swing("D1", "N", "T");
        // The softer swing has a smaller sum of its first two results.
        assertTrue(soft[0] + soft[1] < hard[0] + hard[1]);
        Host.sensor.setSwing(2000, 2500);
        // This profile gives exactly the first swing's results.
        assertArrayEquals(hard, swing("D1", "N", "T"), 0);
    }

    @Test
    public void steps() throws Exception {
        connect();
        Host.sensor.setSteps(3);
        UnityPlayer.messages.clear();
        PluginMain.Instance.startStep();
        pass(1000);
        assertEquals(List.of("<REPLY_EXTREME>", "<REPLY_EXTREME>", "<REPLY_EXTREME>"), tags());
        assertTrue(received("<REPLY_EXTREME>").matches("<REPLY_EXTREME>\\|1\\|0\\|\\d+\\|</REPLY_EXTREME>"));
        PluginMain.Instance.stopStep();

        PluginMain.Instance.startTestEx();
        pass(500);
        assertTrue(PluginMain.listDataLog.get(0).startsWith("<DATA_LOG>|TIME"));
        PluginMain.Instance.stopStep();
    }

    /** The wrappers pass the hand as the hand: the analyzer works left-handed. */
    @Test
    public void leftHandReachesAnalyzer() throws Exception {
        connect();
        PluginMain.Instance.startPlay("W2", "Y", 150f);
        // After W2, result index 9 is 2 and club_id reads W3.
        assertEquals(2, PluginMain.Instance.getShotResultData()[9], 0);
        assertEquals("W3", PluginMain.club_id);
        PluginMain.Instance.startPlay("D1", "N", 150f);
        assertEquals(1, PluginMain.Instance.getShotResultData()[9], 0);
        double[] left = swing("D1", "Y", "T");
        PluginMain.Instance.startPlay("D1", "T", "Y", 200f);
        pass(3000);
        // The four-argument call with "Y" in third place gives exactly the left-handed swing's
        // results, and club_type takes "T".
        assertArrayEquals(left, PluginMain.Instance.getShotResultData(), 0);
        assertEquals("T", PluginMain.club_type);
    }

    /** A no-motion indication while not playing is counted and restarts play (the next, while playing, stops it); the fifth count reports inactive. */
    @Test
    public void noMotionWhileIdle() throws Exception {
        connect();
        Host.sensor.written.clear();
        // Nine no-motion indications (0x9B, 0x00) are sent while not playing.
        for (int i = 0; i < 9; i++) Host.sensor.send(0x9B, 0x00);
        pass(50);
        assertNotNull(received("<IND_INACTIVE>"));
        // 0x20 is the start command type, as in BetaTest's frame order; no & 0xFF is needed
        // because it is below 0x80.
        assertTrue(Host.sensor.written.stream().anyMatch(c -> c[1] == 0x20));
    }
}
