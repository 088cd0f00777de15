/*
 * Checks the tabbed HDMI settings screen, with one tab for global settings and one for each video
 * input. Edits on each page are held as pending changes in the shared settings manager, and Save
 * and Reset become enabled once anything changes. Save writes properties after confirmation, and
 * Cancel discards pending edits. Later tests check on/off rows with their help icons, and that
 * pages still drive the new screen after it is recreated.
 */
package com.norletor.uncommonsettings.ui.hdmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ImageViewCompat;

import com.google.android.material.tabs.TabLayout;
import com.norletor.stjson.Hardware;
import com.norletor.uncommonsettings.HDMI;
import com.norletor.uncommonsettings.UncommonSetting.Choice;
import com.norletor.uncommonsettings.UncommonSettingsManager;
import com.norletor.uncommonsettings.UncommonSettingsManager.PortSetting;
import com.norletor.uncommonsettings.ui.OnOffSettingWrapper;
import com.norletor.uncommonsettings.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HdmiSettingsActivityTest {

    private ActivityController<HdmiSettingsActivity> controller;
    private HdmiSettingsActivity activity;

    @Before
    public void start() {
        SystemProperties.set(Hardware.PATH_PROPERTY, "stubs/hardware.json");
        // The manager is shared across tests, so it is reset before each screen is built to start
        // from defaults.
        UncommonSettingsManager.manager().reset();
        Intent intent = new Intent().setClassName("com.norletor.uncommonsettings.ui", HdmiSettingsActivity.class.getName());
        controller = Robolectric.buildActivity(HdmiSettingsActivity.class, intent).setup();
        activity = controller.get();
        // Idling lets the first page be created before a test touches it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Selects a tab, idles so its page is created, then finds that page's fragment by the tag f
     * followed by the tab index.
     */
    private View page(int tab) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("f" + tab).requireView();
    }

    @Test
    public void showsATabPerPort() {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);

        assertEquals(4, tabs.getTabCount());
        assertEquals("Global", tabs.getTabAt(0).getText().toString());
        assertEquals("HDMI 1", tabs.getTabAt(1).getText().toString());
        assertEquals("HDMI 2", tabs.getTabAt(2).getText().toString());
        assertEquals("VGA", tabs.getTabAt(3).getText().toString());
        // An input with no settings gets a page that is just a text view.
        assertEquals("VGA has no settings.", ((TextView) page(3)).getText().toString());
    }

    @Test
    public void keepsAChosenVersion() {
        assertFalse(activity.findViewById(R.id.save).isEnabled());

        ((Spinner) page(2).findViewById(R.id.hdmi_version)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.save).isEnabled());
        assertTrue(activity.findViewById(R.id.reset).isEnabled());

        activity.findViewById(R.id.save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The HDMI 2 tab writes the hdmi2 property, while the first input, shown on tab 1, stays
        // auto.
        assertEquals("2.0", SystemProperties.get("persist.sys.uncommon.hdmi2.hdmi.version"));
        assertEquals("auto", UncommonSettingsManager.manager().get(new PortSetting(HDMI.INPUTS.get(0), HDMI.Input.HDMI_VERSION)).toString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelDropsThePendingChange() {
        Spinner timing = page(0).findViewById(R.id.strict_ddc_sda);
        timing.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // A spinner change is held in the manager at once as a pending value, before any save.
        assertEquals(new Choice("strict"), UncommonSettingsManager.manager().get(HDMI.STRICT_DDC_SDA_TIMING));

        activity.findViewById(R.id.cancel).performClick();
        assertFalse(UncommonSettingsManager.manager().isChanged());
        assertEquals(new Choice("auto"), UncommonSettingsManager.manager().get(HDMI.STRICT_DDC_SDA_TIMING));
        // Cancel also moves the spinner back to the default position and closes with
        // RESULT_CANCELED.
        assertEquals(0, timing.getSelectedItemPosition());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void onOffRowSetsItsSettingAndShowsItsHelp() {
        View global = page(0);
        ImageView help = global.findViewById(R.id.no_old_hdcp22_help);
        int defaultTint = ImageViewCompat.getImageTintList(help).getDefaultColor();

        global.findViewById(R.id.no_old_hdcp22).performClick();
        assertEquals(Choice.ON, UncommonSettingsManager.manager().get(HDMI.NO_OLD_HDCP22));
        // The help icon's tint changes with the row's state.
        assertNotEquals(defaultTint, ImageViewCompat.getImageTintList(help).getDefaultColor());

        help.performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.no_old_hdcp22_help_text), message.getText().toString());
    }

    @Test
    public void tabsStillWorkAfterTheScreenIsRecreated() {
        HdmiSettingsActivity old = activity;
        // Recreation builds a new screen, and the pages must bind to it: a change enables the new
        // Save while the old screen's Save stays disabled.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        ((Spinner) page(1).findViewById(R.id.hdmi_version)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.save).isEnabled());
        assertFalse(old.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void anUnboundOnOffRowTakesAChangeMadeElsewhere() {
        // A wrapper that is constructed but never bound to views must not stop a change made
        // through the manager, which is still recorded as pending.
        new OnOffSettingWrapper(HDMI.NO_OLD_HDCP22, R.id.no_old_hdcp22, R.id.no_old_hdcp22_help, R.string.no_old_hdcp22, R.string.no_old_hdcp22_help_text);
        UncommonSettingsManager.manager().set(HDMI.NO_OLD_HDCP22, Choice.ON);
        assertTrue(UncommonSettingsManager.manager().isChanged());
    }
}
