/*
 * Checks SharedData's lookup tables: intent action strings built per device name and kind must be
 * unique and decode back to the same kind only for that device. A null device must mean the first
 * slot, and slot 0's UUID lookup must give each BLE role its own UUID.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.plugin.SharedData.ENUM_IntentStr;
import com.plugin.SharedData.ENUM_UUID;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SharedDataTest {

    @Test
    public void intentStringsAreUniqueAndInvertible() {
        String dev0 = SharedData.bLeDeviceInfo[0].name;
        Set<String> actions = new HashSet<>();
        // Two device names, so a clash between devices is caught as well as one between kinds of
        // the same device.
        for (String dev : new String[]{dev0, "LANVAZO2"}) {
            for (ENUM_IntentStr kind : ENUM_IntentStr.values()) {
                String action = SharedData.getIntentStr(dev, kind);
                assertTrue("duplicate " + action, actions.add(action));
                assertEquals(kind, SharedData.getIntentENUM(dev, action));
            }
        }
        // The action of one device is not decoded for another
        assertNull(SharedData.getIntentENUM("LANVAZO2", SharedData.getIntentStr(dev0, ENUM_IntentStr.ENUM_ACTN_________DATA)));
    }

    @Test
    public void nullDeviceStandsForSlotZero() {
        String dev0 = SharedData.bLeDeviceInfo[0].name;
        for (ENUM_IntentStr kind : ENUM_IntentStr.values()) {
            String action = SharedData.getIntentStr(null, kind);
            assertEquals(SharedData.getIntentStr(dev0, kind), action);
            assertEquals(kind, SharedData.getIntentENUM(dev0, action));
        }
    }

    @Test
    public void uuidLookUpGivesEachRoleItsUUID() {
        String base = "0783b03e-8535-b5a0-7140-";
        // Lowercased before comparing, so the table may store the UUIDs in either case; all five
        // share the prefix in base.
        assertEquals(base + "000037313039", SharedData.getBLeUUID(0, ENUM_UUID.ENUM_UUID_ServiceAdv).toLowerCase());
        assertEquals(base + "a304d2495cb7", SharedData.getBLeUUID(0, ENUM_UUID.ENUM_UUID_ServiceGen).toLowerCase());
        assertEquals(base + "a304d2495cb8", SharedData.getBLeUUID(0, ENUM_UUID.ENUM_UUID_Charac_TXData).toLowerCase());  // notify
        assertEquals(base + "a304d2495cba", SharedData.getBLeUUID(0, ENUM_UUID.ENUM_UUID_Charac_RXData).toLowerCase());  // write
        assertEquals(base + "a304d2495cb9", SharedData.getBLeUUID(0, ENUM_UUID.ENUM_UUID_Charac_FlowCt).toLowerCase());
    }
}
