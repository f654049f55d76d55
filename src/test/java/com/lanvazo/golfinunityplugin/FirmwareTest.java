/*
 * Tests of the firmware check and update path run by connecting a sensor. After connection the
 * plugin reports the minimum and installed versions; when a newer image is available it announces
 * it and either writes the image to the sensor or waits for startFwUpdate, depending on the
 * developer mode set. Expected images are read from the same served-file tree (stubs/server/files)
 * so the written blocks can be compared byte for byte. Extra cases cover a chunked download, a
 * server that is down, an image missing from the server, and a different content type.
 */
package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvazo.example.Host;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.stubs.FileServer;
import com.lanvazo.stubs.SensorStandIn;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class FirmwareTest extends PluginTest {

    /**
     * A version file under a custom path; its image is compared below from the matching custom
     * directory of the served files.
     */
    static final String CUSTOM = "https://downloads.example/admin/firmware/custom/fw_version.txt";

    static byte[] served(String path) throws Exception {
        // Reads the same bytes that FileServer serves, so comparisons use the exact served file.
        return Files.readAllBytes(Paths.get("stubs/server/files", path));
    }

    static void passUntil(String prefix) throws InterruptedException {
        // Polls in 100 ms steps, at most 300 times (30 s), until the prefix arrives. On timeout it
        // returns quietly and leaves the failure to the next assertion.
        for (int i = 0; i < 300 && received(prefix) == null; i++) pass(100);
    }

    static boolean sent(int type) {
        // Byte 1 of each frame is its command type; & 0xFF compares it unsigned, so a byte of 0xF7
        // counts as 247, not -9.
        return Host.sensor.written.stream().anyMatch(c -> (c[1] & 0xFF) == type);
    }

    @Test
    public void currentFirmwareIsKept() throws Exception {
        connect();
        assertEquals("<FW_MINIMUM_REQUIRED>|v_1.0.0.008|</FW_MINIMUM_REQUIRED>", received("<FW_MINIMUM_REQUIRED>"));
        assertEquals("<FW_DEVICE_INSTALLED>|v_1.0.0.008|</FW_DEVICE_INSTALLED>", received("<FW_DEVICE_INSTALLED>"));
        assertNull(received("<FW_UPDATE_AVAILABLE>"));
        PluginMain.Instance.initializeFirmware();   // nothing flagged an initial image: no firmware mode
        pass(2000);
        // No command of type 0x70 or 0x73 and no image block were sent.
        assertTrue(!sent(0x70) && !sent(0x73) && Host.sensor.imageBlocks.isEmpty());
    }

    @Test
    public void olderFirmwareIsReplacedByTheServedImage() throws Exception {
        Host.sensor.setFirmwareVersion("v_1.0.0.007");
        PluginMain.Instance.connectDevice();
        // 25 s covers the connection together with the version check.
        pass(25000);
        assertEquals("<FW_UPDATE_AVAILABLE>|v_1.0.0.008|</FW_UPDATE_AVAILABLE>", received("<FW_UPDATE_AVAILABLE>"));
        passUntil("<BTST>|LANVAZO_FW_UPDATE_COMPLETED|");
        assertEquals("<BTST>|LANVAZO_FW_UPDATING|10|</BTST>", received("<BTST>|LANVAZO_FW_UPDATING|"));
        assertTrue(received("<BTST>|LANVAZO_FW_UPDATE_COMPLETED|") != null);
        byte[] image = served("files.golfsensor.example/admin/firmware/fw_image_v8.img");
        // The sensor must hold the served image from byte 64 onward; the first 64 bytes are not
        // among the data blocks.
        assertArrayEquals(Arrays.copyOfRange(image, 64, image.length), Host.sensor.image());
        byte[] header = Host.sensor.imageBlocks.get(Host.sensor.imageBlocks.size() - 1);   // written last
        // Bytes 7 to 18 of the last block equal the image's first 12 bytes.
        assertArrayEquals(Arrays.copyOf(image, 12), Arrays.copyOfRange(header, 7, 19));
    }

    @Test
    public void chunkedImageIsWrittenToo() throws Exception {
        // With no Content-Length, the download has to read until the stream ends.
        FileServer.chunked = true;   // no Content-Length
        try {
            Host.sensor.setFirmwareVersion("v_1.0.0.007");
            PluginMain.Instance.connectDevice();
            pass(25000);
            passUntil("<BTST>|LANVAZO_FW_UPDATE_COMPLETED|");
            byte[] image = served("files.golfsensor.example/admin/firmware/fw_image_v8.img");
            assertArrayEquals(Arrays.copyOfRange(image, 64, image.length), Host.sensor.image());
        } finally {
            // Restores the shared static flag so that later tests get Content-Length again.
            FileServer.chunked = false;
        }
    }

    @Test
    public void checkModeOnlyAnnouncesRequiredUpdate() throws Exception {
        // Mode 21 only announces an update: no block is written until startFwUpdate is called.
        PluginMain.Instance.setDevMode(21, null);
        Host.sensor.setFirmwareVersion("v_1.0.0.007");
        PluginMain.Instance.connectDevice();
        pass(30000);
        assertEquals("<FW_UPDATE_AVAILABLE>|v_1.0.0.008|</FW_UPDATE_AVAILABLE>", received("<FW_UPDATE_AVAILABLE>"));
        assertTrue(Host.sensor.imageBlocks.isEmpty());
        PluginMain.Instance.startFwUpdate();   // Unity starts it
        passUntil("<BTST>|LANVAZO_FW_UPDATE_COMPLETED|");
        assertTrue(received("<BTST>|LANVAZO_FW_UPDATE_COMPLETED|") != null);
    }

    @Test
    public void serverDownStillCompletesConnection() throws Exception {
        // With the file server down, the installed version is still reported and the connection
        // still completes.
        Host.server(false);
        connect();
        assertEquals("<FW_DEVICE_INSTALLED>|v_1.0.0.008|</FW_DEVICE_INSTALLED>", received("<FW_DEVICE_INSTALLED>"));
    }

    @Test
    public void customVersionFileUpdateWaitsForUnity() throws Exception {
        PluginMain.Instance.setDevMode(24, CUSTOM);
        connect();   // installed 8 meets the minimum: the connection completes, the update is only offered
        assertEquals("<FW_UPDATE_AVAILABLE>|v_1.0.0.009|</FW_UPDATE_AVAILABLE>", received("<FW_UPDATE_AVAILABLE>"));
        assertTrue(Host.sensor.imageBlocks.isEmpty());
        PluginMain.Instance.startFwUpdate();
        passUntil("<BTST>|LANVAZO_FW_UPDATE_COMPLETED|");
        byte[] image = served("downloads.example/admin/firmware/custom/fw_image_v9.img");
        assertArrayEquals(Arrays.copyOfRange(image, 64, image.length), Host.sensor.image());
    }

    @Test
    public void betaImageMissingOnServer() throws Exception {
        // In mode 22 the image is missing on the server, so the update reports FW_IMAGE_NOT_FOUND,
        // clears isFwUpdating and writes no block.
        PluginMain.Instance.setDevMode(22, null);
        connect();
        PluginMain.Instance.startFwUpdate();
        passUntil("<FW_UPDATE_INFO>");
        assertEquals("<FW_UPDATE_INFO>|FW_IMAGE_NOT_FOUND|</FW_UPDATE_INFO>", received("<FW_UPDATE_INFO>"));
        assertTrue(!MessageHandler.isFwUpdating && Host.sensor.imageBlocks.isEmpty());
    }

    @Test
    public void truMiniMinimumIsV8() throws Exception {
        // CONTENT_TYPE is static, so the finally block puts it back for the other tests.
        Constants.CONTENT_TYPE = "TruMini";
        try {
            Host.sensor = new SensorStandIn("TruMini", "18:9B:A5:33:09:DF");
            Host.sensor.install();
            PluginMain.Instance.connectDevice();
            pass(25000);
            assertEquals("<FW_MINIMUM_REQUIRED>|v_1.0.0.008|</FW_MINIMUM_REQUIRED>", received("<FW_MINIMUM_REQUIRED>"));
        } finally {
            Constants.CONTENT_TYPE = "Lanvazo";
        }
    }
}
