/*
 * Checks the firmware and driver pages under a French Canadian locale. Each page lists versions by
 * localized name and shows Save only after a change. After confirmation it writes the chosen
 * version's value and an update policy to a pair of system properties, and Reset clears both. The
 * touch firmware page sends an update-check broadcast and the Wi-Fi page reboots on each confirmed
 * action. A last test checks how the hardware description reads paths that lead nowhere.
 */
package com.norletor.uncommonsettings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.norletor.stjson.Hardware;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FirmwareSettingsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs before each test, so version names resolve to their French entries unless a test
     * overrides the locale.
     */
    @Before
    public void useFrenchCanada() {
        SystemProperties.set("persist.sys.locale", "fr-CA");
    }

    /**
     * Clicks the given button, accepts the confirmation dialog, and idles the main looper so
     * posted work runs; the screen must then be finishing with RESULT_OK.
     */
    private static void confirm(Activity screen, int button) {
        screen.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /**
     * Keeps the second version with auto update off, then resets both properties.
     */
    private static void saveThenReset(Class<? extends Activity> screen, int spinner, String property, String first, String second, String value) {
        Activity activity = Robolectric.buildActivity(screen, FrontioStatusActivityTest.intent(screen)).setup().get();
        Spinner versions = activity.findViewById(spinner);
        // Items are display names, not stored values: in the Wi-Fi case version b shows as Nouveau
        // while new-2 is what gets saved.
        assertEquals(first, versions.getAdapter().getItem(0));
        assertEquals(second, versions.getAdapter().getItem(1));
        assertEquals(View.GONE, activity.findViewById(R.id.save).getVisibility());

        // Picking the second version and turning auto update off are two edits; the looper is
        // idled before Save is checked to be visible.
        versions.setSelection(1);
        ((Switch) activity.findViewById(R.id.ota_ver_control)).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.save).getVisibility());
        confirm(activity, R.id.save);
        assertEquals(value, SystemProperties.get(property + ".ver"));
        // With the switch off, the update policy is stored as never.
        assertEquals("never", SystemProperties.get(property + ".ota"));

        // A fresh screen reads the saved property back and preselects the second version.
        activity = Robolectric.buildActivity(screen, FrontioStatusActivityTest.intent(screen)).setup().get();
        assertEquals(1, ((Spinner) activity.findViewById(spinner)).getSelectedItemPosition());
        confirm(activity, R.id.reset);
        assertEquals("", SystemProperties.get(property + ".ver"));
        assertEquals("", SystemProperties.get(property + ".ota"));
    }

    @Test
    public void touchFirmwareIsSavedAndResetWithAnUpdateCheck() {
        SystemProperties.set(Hardware.PATH_PROPERTY, "stubs/hardware.json");
        saveThenReset(HxmeSettingsActivity.class, R.id.hxme_fw_version, "persist.sys.hxme.fw", "3.2 (stable)", "4.0 (bêta)", "hxme-4.0");

        // One broadcast for each confirmed action, Save then Reset, gives two.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "com.norletor.smartotaupdater.action.CHECK_FW_UPDATE".equals(intent.getAction())).count());
    }

    @Test
    public void aLanguageWithoutARegionPicksItsOwnName() {
        SystemProperties.set(Hardware.PATH_PROPERTY, "stubs/hardware.json");
        SystemProperties.set("persist.sys.locale", "de");
        Activity activity = Robolectric.buildActivity(HxmeSettingsActivity.class, FrontioStatusActivityTest.intent(HxmeSettingsActivity.class)).setup().get();
        // With no region, de selects the German name of the same version.
        assertEquals("4.0 (Beta)", ((Spinner) activity.findViewById(R.id.hxme_fw_version)).getAdapter().getItem(1));
    }

    @Test
    public void wifiDriverIsSavedAndResetWithAReboot() throws Exception {
        File description = tmp.newFile("hardware.json");
        // A minimal description where version a has a plain string name and version b has a
        // per-language name map; under fr-CA, b reads Nouveau.
        Files.write(description.toPath(), ("{\"wireless\": {\"wifi\": {\"driver\": {\"$versions\": [\"a\", \"b\"], \"$current\": \"a\","
                + " \"a\": {\"name\": \"Old\", \"value\": \"old-1\"}, \"b\": {\"name\": {\"en\": \"New\", \"fr\": \"Nouveau\"}, \"value\": \"new-2\"}}}}}").getBytes());
        SystemProperties.set(Hardware.PATH_PROPERTY, description.getPath());
        saveThenReset(WifiSettingsActivity.class, R.id.wifi_driver_version, "persist.sys.wifi.driver", "Old", "Nouveau", "new-2");

        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // Save and Reset each request a reboot, so two reasons are recorded, the first from Save.
        assertEquals(2, shadowOf(power).getRebootReasons().size());
        assertEquals("Advanced Wi-Fi Settings changed", shadowOf(power).getRebootReasons().get(0));
    }

    @Test
    public void absentPathsReadAsEmpty() {
        SystemProperties.set(Hardware.PATH_PROPERTY, "stubs/hardware.json");
        // A missing array key reads as an empty array.
        assertTrue(Hardware.arrayValue("wireless.wifi.driver.$missing").isEmpty());
        // Descending past a string value into a further key yields an empty string, not null.
        assertEquals("", Hardware.nonNullStringValue("wireless.wifi.driver.stock.value.deeper"));
        // An absent object still allows select, whose string is then null.
        assertNull(Hardware.objectValue("no.such.object").select("name").asString());
        assertEquals("rtw88", Hardware.objectValue("wireless.wifi.driver.stock").select("value").asString());
        assertEquals(2, Hardware.objectValue("video.inputs.hdmi2").select("external").asInt());
    }
}
