package com.norletor.uncommonsettings.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.norletor.uncommonsettings.HDMI;
import com.norletor.uncommonsettings.UncommonSetting;
import com.norletor.uncommonsettings.UncommonSettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a choice UncommonSetting, global or on one port, to a Spinner and a help icon. The icon is
 * tinted differently when the value differs from the default.
 */
public class UncommonSettingWrapper implements UncommonSettingsManager.OnChangeListener {

	public final UncommonSettingsManager.PortSetting setting;
	public final int viewId;
	public final int helpButtonId;
	public final int settingNameId;
	public final int helpStringId;

	private final UncommonSettingsManager manager;
	private final List<UncommonSetting.Choice> choices;

	private ViewGroup parent;

	public UncommonSettingWrapper(UncommonSetting setting, int view, int help, int name, int string) {
		this(null, setting, view, help, name, string);
	}

	public UncommonSettingWrapper(HDMI.Input port, UncommonSetting setting, int view, int help, int name, int string) {
		this.setting       = new UncommonSettingsManager.PortSetting(port, setting);
		this.viewId        = view;
		this.helpButtonId  = help;
		this.settingNameId = name;
		this.helpStringId  = string;

		manager = UncommonSettingsManager.manager();
		choices = setting.choices();

		// Listens for changes to this setting so that changes made elsewhere update the spinner and
		// tint.
		manager.addChangeListener(this.setting, this);
	}

	public void unbind() {
		manager.removeChangeListener(this);

		if (parent != null) {
			((Spinner)parent.findViewById(viewId)).setOnItemSelectedListener(null);

			parent = null;
		}
	}

	public void bindViews(ViewGroup parent, Activity activity) {
		this.parent = parent;

		List<String> names = new ArrayList<>();

		for (UncommonSetting.Choice choice : choices)
			names.add(choice.toString());

		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = parent.findViewById(viewId);

		spinner.setAdapter(adapter);
		spinner.setSelection(choices.indexOf(manager.get(setting)));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Choosing the value already held changes nothing in the manager.
				manager.set(setting, choices.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		updateTint();

		bindHelp(parent, helpButtonId, settingNameId, helpStringId);
	}

	/**
	 * The spinner takes input as soon as it is bound, as OnOffSettingWrapper's button does.
	 */
	public void setInteractive() {
	}

	public void onUncommonSettingChanged(UncommonSettingsManager.PortSetting setting, UncommonSetting.Choice choice) {
		if (parent == null)
			return;

		((Spinner)parent.findViewById(viewId)).setSelection(choices.indexOf(choice));

		updateTint();
	}

	private void updateTint() {
		boolean isDefault = manager.get(setting).equals(manager.defaultValue(setting));

		ImageView helpView = parent.findViewById(helpButtonId);

		ImageViewCompat.setImageTintList(helpView, ColorStateList.valueOf(ContextCompat.getColor(parent.getContext(), isDefault ? R.color.default_setting : R.color.modified_setting)));
	}

	/**
	 * Tapping the help icon shows a dialog titled with the setting's name and holding its help
	 * text.
	 */
	public static void bindHelp(ViewGroup parent, int helpId, int nameId, int helpTextId) {
		parent.findViewById(helpId).setOnClickListener(view -> new AlertDialog.Builder(view.getContext())
				.setTitle(nameId)
				.setMessage(helpTextId)
				.setPositiveButton(android.R.string.ok, null)
				.show());
	}
}
