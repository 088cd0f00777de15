/*
 * Checks the status screen, which shows a header and one row for each field of the board status,
 * filling values from vendor system properties. It refreshes those values on a timer and counts
 * down on its refresh button. It also checks that a board whose status lists no fields closes the
 * screen at once with a cancelled result.
 */
package com.norletor.uncommonsettings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.norletor.stjson.Hardware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FrontioStatusActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the explicit intent that launches a screen from this package; the firmware tests
     * reuse it.
     */
    static Intent intent(Class<? extends Activity> screen) {
        return new Intent().setClassName("com.norletor.uncommonsettings.ui", screen.getName());
    }

    /**
     * Reads a cell's text by row and column; row 0 is the header.
     */
    private static String cell(MarkdownTableLayout grid, int row, int col) {
        return ((TextView) ((TableRow) grid.getChildAt(row)).getChildAt(col)).getText().toString();
    }

    @Test
    public void showsTheReadingsAndReloadsThem() {
        SystemProperties.set(Hardware.PATH_PROPERTY, "stubs/hardware.json");
        SystemProperties.set("vendor.frontio.status.firmware", "1.0.7");
        SystemProperties.set("vendor.frontio.status.temperature", "41 C");

        FrontioStatusActivity activity = Robolectric.buildActivity(FrontioStatusActivity.class, intent(FrontioStatusActivity.class)).setup().get();
        MarkdownTableLayout grid = activity.findViewById(R.id.grid);

        // The header plus the firmware and temperature rows from the stub description.
        assertEquals(3, grid.getChildCount());
        assertEquals("Field", cell(grid, 0, 0));
        assertEquals("firmware", cell(grid, 1, 0));
        assertEquals("1.0.7", cell(grid, 1, 1));
        assertEquals("41 C", cell(grid, 2, 1));

        SystemProperties.set("vendor.frontio.status.temperature", "43 C");
        // Five seconds is not yet a refresh: the old reading stays and the button shows its
        // countdown text with 14.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("41 C", cell(grid, 2, 1));
        assertEquals(activity.getString(R.string.refresh_with_time, 14), ((Button) activity.findViewById(R.id.refresh)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Fifteen more seconds, twenty in all, pass a refresh, which picks up the new reading.
        assertEquals("43 C", cell(grid, 2, 1));

        activity.findViewById(R.id.dismiss).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void closesWhenTheBoardHasNoFields() throws Exception {
        File description = tmp.newFile("hardware.json");
        Files.write(description.toPath(), "{\"frontio\": {\"$status\": {\"$fields\": []}}}".getBytes());
        SystemProperties.set(Hardware.PATH_PROPERTY, description.getPath());

        // Only create is run: the screen finishes during onCreate with RESULT_CANCELED when the
        // field list is empty.
        FrontioStatusActivity activity = Robolectric.buildActivity(FrontioStatusActivity.class, intent(FrontioStatusActivity.class)).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
