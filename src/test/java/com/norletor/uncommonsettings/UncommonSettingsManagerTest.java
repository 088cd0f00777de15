/*
 * Drives the shared settings manager through a full cycle against the stub hardware description:
 * an unsaved change, a save that writes a system property, a clear that drops pending edits, and a
 * reset back to defaults. Throughout, a listener on one port records each value it is told.
 */
package com.norletor.uncommonsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.norletor.stjson.Hardware;
import com.norletor.uncommonsettings.UncommonSetting.Choice;
import com.norletor.uncommonsettings.UncommonSettingsManager.PortSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UncommonSettingsManagerTest {

    @Test
    public void keepsSavesClearsAndResetsSettings() {
        SystemProperties.set(Hardware.PATH_PROPERTY, "stubs/hardware.json");
        UncommonSettingsManager manager = UncommonSettingsManager.manager();
        // The manager is a shared instance, so it is reset first to drop state left by other
        // tests.
        manager.reset();
        PortSetting first = new PortSetting(HDMI.INPUTS.get(0), HDMI.Input.HDMI_VERSION);
        PortSetting second = new PortSetting(HDMI.INPUTS.get(1), HDMI.Input.HDMI_VERSION);
        List<Choice> told = new ArrayList<>();
        manager.addChangeListener(first, (setting, choice) -> told.add(choice));

        manager.set(first, new Choice("2.0"));
        assertTrue(manager.isChanged());
        assertTrue(manager.isNonDefault());
        // Setting one port leaves the same setting on the other port at its default.
        assertEquals(new Choice("auto"), manager.get(second));

        manager.save();
        assertFalse(manager.isChanged());
        assertEquals("2.0", SystemProperties.get("persist.sys.uncommon.hdmi1.hdmi.version"));

        manager.set(first, new Choice("1.4"));
        manager.set(HDMI.NO_OLD_HDCP22, Choice.ON);
        // Clear drops both pending edits, returning the port to its saved 2.0 and the switch to
        // OFF.
        manager.clear();
        assertFalse(manager.isChanged());
        assertEquals(new Choice("2.0"), manager.get(first));
        assertEquals(Choice.OFF, manager.get(HDMI.NO_OLD_HDCP22));

        manager.reset();
        assertEquals(new Choice("auto"), manager.get(first));
        assertFalse(manager.isNonDefault());
        // The listener saw each change of its own port in order: set 2.0, set 1.4, clear back to
        // 2.0, reset to auto. Save and the switch change added nothing.
        assertEquals(Arrays.asList(new Choice("2.0"), new Choice("1.4"), new Choice("2.0"), new Choice("auto")), told);

        // An unknown function name yields null rather than throwing.
        assertNull(manager.invokeUncommonFunction("frontio.unknown", null));
    }
}
