/*
 * Lets the user choose a firmware version from a list in the hardware config and turn automatic
 * updates on or off, storing both choices in the PERSIST_HXME_VER and PERSIST_HXME_OTA system
 * properties. onCreate builds the version list and finds two positions in it: the default, named
 * by the config's "$current" entry, and the stored choice, falling back to the default. updateUi
 * compares the on-screen selection with these to decide whether Save and Reset are shown. Saving
 * or resetting writes the properties, broadcasts CHECK_FW_UPDATE and closes the activity with
 * RESULT_OK.
 */
package com.norletor.uncommonsettings.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norletor.stjson.Hardware;

import java.util.ArrayList;
import java.util.Locale;

public class HxmeSettingsActivity extends AppCompatActivity {
    static final String TAG = "UncommonSettings.Hxme";
    static final String PERSIST_HXME_VER = "persist.sys.hxme.fw.ver";
    static final String PERSIST_HXME_OTA = "persist.sys.hxme.fw.ota";
    /**
     * In the OTA property, only this exact value means auto update is off; an unset, empty or any
     * other value means it is on.
     */
    static final String NEVER = "never";

    static final int LAYOUT_WIDTH = (int)(6.0f * 120);
    static final int LAYOUT_HEIGHT = (int)(4.0f * 120);

    /**
     * Parallel to the spinner entries: spinner position i shows the name of versions.get(i).
     */
    private ArrayList<Hardware.JsonObject> versions;
    /**
     * Equals versions.size() when no listed version matches defaultValue, because the search loop
     * runs past the end.
     */
    private int defaultIndex;
    private int currentIndex;
    private boolean currentAutoUpdate;
    private String defaultValue;

    private Switch otaVerControl;
    private Button save;
    private Button reset;
    private Spinner versionSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hxme_settings);

        findViewById(R.id.cancel).setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        save = findViewById(R.id.save);
        save.setOnClickListener(view -> promptToSave());

        reset = findViewById(R.id.reset);
        reset.setOnClickListener(view -> promptToReset());

        otaVerControl = findViewById(R.id.ota_ver_control);
        otaVerControl.setOnCheckedChangeListener((compoundButton, b) -> updateUi());

        versions = new ArrayList<>();
        // Each "$versions" entry is a key name; its object is read from
        // "touchscreen.hxme.firmware.<name>".
        for(Hardware.JsonValue r : Hardware.arrayValue("touchscreen.hxme.firmware.$versions")) {
            String ver = r.asNonNullString();
            versions.add(Hardware.objectValue("touchscreen.hxme.firmware." + ver));
        }
        // Two-step lookup: if "$current" is "b", this reads "touchscreen.hxme.firmware.b.value".
        defaultValue = Hardware.nonNullStringValue("touchscreen.hxme.firmware." +
                Hardware.nonNullStringValue("touchscreen.hxme.firmware.$current") + ".value");
        {
            int i = 0;
            for (; i < versions.size(); i++) {
                Hardware.JsonObject obj = versions.get(i);
                String val = obj.select("value").asNonNullString();
                if (defaultValue.equals(val)) {
                    break;
                }
            }
            defaultIndex = i;
        }
        // An empty value counts as unset, because promptToReset writes "" rather than removing the
        // property.
        String currentValue = SystemProperties.get(PERSIST_HXME_VER, defaultValue);
        if (currentValue.isEmpty()) {
            currentValue = defaultValue;
        }
        {
            int i = 0;
            for (; i < versions.size(); i++) {
                Hardware.JsonObject obj = versions.get(i);
                String val = obj.select("value").asNonNullString();
                if (currentValue.equals(val)) {
                    break;
                }
            }
            currentIndex = i;
        }
        // A stored value that matches no listed version shows the default instead.
        if (currentIndex >= versions.size()) {
            currentIndex = defaultIndex;
        }
        // Unset or empty (the state after reset) counts as auto update on.
        currentAutoUpdate = !NEVER.equals(SystemProperties.get(PERSIST_HXME_OTA, ""));

        ArrayList<String> names = new ArrayList<>();
        for (Hardware.JsonObject obj : versions) {
            names.add(getTranslatedString(obj.select("name")));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        versionSpinner = findViewById(R.id.hxme_fw_version);
        versionSpinner.setAdapter(adapter);
        versionSpinner.setSelection(currentIndex);
        versionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
               updateUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                updateUi();
            }
        });

        otaVerControl.setChecked(currentAutoUpdate);
        updateUi();
    }

    void updateUi() {
        // Clamps the position into [0, size-1], so INVALID_POSITION (-1) becomes 0; with an empty
        // list, min gives -1 and max gives 0.
        int selected = Math.max(0, Math.min(versions.size() - 1, versionSpinner.getSelectedItemPosition()));
        boolean auto = otaVerControl.isChecked();
        // For example, with stored index 2 and auto on, selecting index 1 or unchecking the switch
        // shows Save.
        boolean saveEnabled = selected != currentIndex || auto != currentAutoUpdate;
        save.setVisibility(saveEnabled ? View.VISIBLE : View.GONE);
        save.setEnabled(saveEnabled);
        // reset should be enabled no matter what, unless we're currently on defaults
        boolean resetEnabled = currentIndex != defaultIndex || !currentAutoUpdate || saveEnabled;
        reset.setVisibility(resetEnabled ? View.VISIBLE : View.GONE);
        reset.setEnabled(resetEnabled);
    }

    /**
     * The "name" value is either a plain string or an object keyed by locale.
     */
    String getTranslatedString(Hardware.JsonValue i18nString) {
        if (i18nString.isString()) {
            return i18nString.asNonNullString();
        }

        Hardware.JsonObject obj = i18nString.asObject();
        // "pt-BR" gives lang "pt" and country "BR", so the keys tried are pt_BR, pt, zz_BR, zz,
        // en, en_US; "fr" has no dash and gives "fr_", "fr", "zz_", "zz", and so on.
        String locale = SystemProperties.get("persist.sys.locale", "en-US");
        int dash = locale.indexOf('-');
        String lang = (dash < 0 ? locale : locale.substring(0, dash)).toLowerCase(Locale.ROOT);
        String country = (dash < 0 ? "" : locale.substring(dash + 1)).toUpperCase(Locale.ROOT);

        return getTranslatedString(
                obj,
                lang + "_" + country,
                lang,
                "zz_" + country,
                "zz",
                "en",
                "en_US");
    }

    String getTranslatedString(Hardware.JsonObject obj, String... keys) {
        // Returns the first key with a non-empty value, or "" when none has one.
        for (String key : keys) {
            String value = obj.select(key).asNonNullString();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Forces the same fixed 720×480 window size used by the status screen.
        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams)decorView.getLayoutParams();
        lp.width = LAYOUT_WIDTH;
        lp.height = LAYOUT_HEIGHT;
        getWindowManager().updateViewLayout(decorView, lp);
    }

    void promptToReset() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.reset_prompt);
        alertDialogBuilder.setTitle(R.string.advanced_touch_settings);
        alertDialogBuilder.setPositiveButton(R.string.reset,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Writing empty strings returns both properties to the state onCreate
                        // reads as the default version with auto update on.
                        SystemProperties.set(PERSIST_HXME_VER, "");
                        SystemProperties.set(PERSIST_HXME_OTA, "");
                        arg0.dismiss();
                        postCheckFwUpdate();
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    void promptToSave() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.save_prompt);
        alertDialogBuilder.setTitle(R.string.advanced_touch_settings);
        alertDialogBuilder.setPositiveButton(R.string.keep,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Spinner spinner = findViewById(R.id.hxme_fw_version);
                        // Reads the spinner position directly, not the clamped value from
                        // updateUi.
                        int selectedIndex = spinner.getSelectedItemPosition();
                        SystemProperties.set(PERSIST_HXME_VER, versions
                                .get(selectedIndex)
                                .select("value")
                                .asNonNullString());
                        // When checked, this stores defaultValue rather than NEVER, which onCreate
                        // reads as auto update on; when unchecked, it stores NEVER.
                        SystemProperties.set(PERSIST_HXME_OTA, ((Switch)findViewById(R.id.ota_ver_control)).isChecked() ? defaultValue : NEVER);
                        arg0.dismiss();
                        postCheckFwUpdate();
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void postCheckFwUpdate() {
        // Shared by save and reset: it sends the broadcast, then closes the screen with RESULT_OK.
        Intent intent = new Intent("com.norletor.smartotaupdater.action.CHECK_FW_UPDATE");
        sendBroadcast(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void reboot() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A SecurityException is only logged, and the activity still finishes with RESULT_OK.
        try {
            powerManager.reboot("Advanced Pen & Touch Settings changed");
        } catch (SecurityException e) {
            Log.e(TAG, "Can't reboot", e);
        }

        setResult(RESULT_OK);
        finish();
    }

}
