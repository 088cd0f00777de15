/*
 * Lets the user choose a Wi-Fi driver version and whether it may auto-update, then stores the
 * choice in two persistent system properties and reboots. onCreate lists the versions from the
 * hardware description, works out the default and stored indexes, and fills a spinner and a
 * switch. Every change to either control calls updateUi, which shows Save only when the controls
 * differ from what is stored, and shows Reset when anything differs from the defaults. Save and
 * Reset each confirm through a dialog, write both properties and call reboot.
 */
package com.norletor.uncommonsettings.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norletor.stjson.Hardware;

import java.util.ArrayList;
import java.util.Locale;

public class WifiSettingsActivity extends AppCompatActivity {
	final static String TAG = "UncommonSettings.Wifi";

	/**
	 * Holds the chosen driver's value string; empty means the default version.
	 */
	final static String PERSIST_WIFI_MODULE = "persist.sys.wifi.driver.ver";
	/**
	 * Holds the auto-update setting; only the exact text "never" turns it off.
	 */
	final static String PERSIST_WIFI_OTA    = "persist.sys.wifi.driver.ota";

	final static String NEVER = "never";

	final static int LAYOUT_WIDTH = 720;
	final static int LAYOUT_HEIGHT = 480;

	private Spinner	   versionSpinner;
	private Switch	   otaVerControl;
	private Button     save;
	private Button     reset;

	private ArrayList<Hardware.JsonObject> versions;

	private int     defaultIndex;
	private String  defaultValue;
	private int     currentIndex;
	private boolean currentAutoUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wifi_settings);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		save = findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptToSave();
			}
		});

		reset = findViewById(R.id.reset);
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptToReset();
			}
		});

		otaVerControl = findViewById(R.id.ota_ver_control);

		otaVerControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateUi();
			}
		});

		versions = new ArrayList<>();

		// Each name in the $versions array selects a per-version object whose "value" and "name"
		// entries are read below.
		for (Hardware.JsonValue entry : Hardware.arrayValue("wireless.wifi.driver.$versions"))
			versions.add(Hardware.objectValue("wireless.wifi.driver." + entry.asNonNullString()));

		defaultValue = Hardware.nonNullStringValue("wireless.wifi.driver." + Hardware.nonNullStringValue("wireless.wifi.driver.$current") + ".value");

		// Ends at versions.size() when no entry's value matches the default.
		for (defaultIndex = 0; defaultIndex < versions.size() && !defaultValue.equals(versions.get(defaultIndex).select("value").asNonNullString()); defaultIndex ++);

		String currentValue = SystemProperties.get(PERSIST_WIFI_MODULE, defaultValue);

		// An empty property, as left by Reset, means the default version.
		if (currentValue.isEmpty())
			currentValue = defaultValue;

		for (currentIndex = 0; currentIndex < versions.size() && !currentValue.equals(versions.get(currentIndex).select("value").asNonNullString()); currentIndex ++);

		// A stored value that is no longer among the versions falls back to the default index.
		if (currentIndex >= versions.size())
			currentIndex = defaultIndex;

		// An unset property reads as "", so auto-update counts as on unless it was saved as
		// "never".
		currentAutoUpdate = !NEVER.equals(SystemProperties.get(PERSIST_WIFI_OTA, ""));

		ArrayList<String> versionNames = new ArrayList<>();

		for (Hardware.JsonObject option : versions)
			versionNames.add(getTranslatedString(option.select("name")));

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, versionNames);

		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		versionSpinner = findViewById(R.id.wifi_driver_version);

		versionSpinner.setAdapter(spinnerAdapter);
		// The spinner entries follow the order of versions, so a spinner position is an index into
		// versions.
		versionSpinner.setSelection(currentIndex);
		versionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateUi();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateUi();
			}
		});

		otaVerControl.setChecked(currentAutoUpdate);

		updateUi();
	}

	void updateUi() {
		// Clamps the position into 0..size-1. A spinner with nothing selected reports -1, which
		// becomes 0.
		int selectedItem    = Math.min(versions.size() - 1, versionSpinner.getSelectedItemPosition());
		    selectedItem    = Math.max(0, selectedItem);
		boolean autoUpdate  = otaVerControl.isChecked();

		boolean canSave  = selectedItem != currentIndex || autoUpdate != currentAutoUpdate;
		// Reset is offered when the stored state differs from the defaults (the default version
		// with auto-update on) or when there are unsaved edits. For example, with the default
		// stored and the switch turned off, canSave is true, and so is canReset.
		boolean canReset = currentIndex != defaultIndex || !currentAutoUpdate || canSave;

		save.setVisibility(canSave ? View.VISIBLE : View.GONE);
		save.setEnabled(canSave);

		reset.setVisibility(canReset ? View.VISIBLE : View.GONE);
		reset.setEnabled(canReset);
	}

	/**
	 * A plain string is used as is. An object is looked up by the persisted locale, which falls
	 * back to en-US when the property is unset.
	 */
	String getTranslatedString(Hardware.JsonValue translations) {
		if (translations.isString())
			return translations.asNonNullString();

		Hardware.JsonObject obj = translations.asObject();

		String locale    = SystemProperties.get("persist.sys.locale", "en-US");
		// "en-US" gives language "en" and country "US"; "en" alone gives an empty country.
		int    dash      = locale.indexOf('-');
		String language  = (dash < 0 ? locale : locale.substring(0, dash)).toLowerCase(Locale.ROOT);
		String country   = (dash < 0 ? "" : locale.substring(dash + 1)).toUpperCase(Locale.ROOT);

		// For "fr-CA" the keys tried are fr_CA, fr, zz_CA, zz, en and en_US; for "de" the first
		// key is "de_".
		return getTranslatedString(obj, language + "_" + country, language, "zz_" + country, "zz", "en", "en_US");
	}

	/**
	 * Returns the first non-empty value among the keys, tried in order, or an empty string if none
	 * has one.
	 */
	String getTranslatedString(Hardware.JsonObject obj, String... fallbacks) {
		for (String key : fallbacks) {
			String value = obj.select(key).asNonNullString();

			if (!value.isEmpty())
				return value;
		}

		return "";
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		View decorView = getWindow().getDecorView();
		WindowManager.LayoutParams attrs = (WindowManager.LayoutParams) decorView.getLayoutParams();

		// Fixes the window at 720 by 480 once it is attached, replacing the size the layout params
		// held.
		attrs.width  = LAYOUT_WIDTH;
		attrs.height = LAYOUT_HEIGHT;

		getWindowManager().updateViewLayout(decorView, attrs);
	}

	void promptToReset() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.reset_prompt);
		builder.setTitle(R.string.advanced_wifi_settings);

		builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing both properties means the next onCreate reads the default version with
				// auto-update on.
				SystemProperties.set(PERSIST_WIFI_MODULE, "");
				SystemProperties.set(PERSIST_WIFI_OTA, "");

				dialog.dismiss();

				reboot();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	void promptToSave() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.save_prompt);
		builder.setTitle(R.string.advanced_wifi_settings);

		builder.setPositiveButton(R.string.keep, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Spinner spinner = findViewById(R.id.wifi_driver_version);
				int selectedIndex = spinner.getSelectedItemPosition();

				// Stores the version's value string rather than its index, because onCreate finds
				// the stored version by matching that value.
				SystemProperties.set(PERSIST_WIFI_MODULE, versions.get(selectedIndex).select("value").asNonNullString());
				// Any text other than "never" reads back as auto-update on, so the default version
				// value is stored here when the switch is on.
				SystemProperties.set(PERSIST_WIFI_OTA, ((Switch) findViewById(R.id.ota_ver_control)).isChecked() ? defaultValue : NEVER);

				dialog.dismiss();

				reboot();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	private void reboot() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

		try {
			// If the reboot is refused with a SecurityException, the error is logged and the
			// activity still finishes with RESULT_OK after the properties were written.
			pm.reboot("Advanced Wi-Fi Settings changed");
		}
		catch (SecurityException e) {
			Log.e(TAG, "Can't reboot", e);
		}

		setResult(RESULT_OK);

		finish();
	}
}
