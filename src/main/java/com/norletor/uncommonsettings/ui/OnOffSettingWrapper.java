/*
 * Ties one global on/off setting to a toggle button and a help icon in a view group, keeping both
 * in step with the settings manager. The constructor checks the kind of setting, reads its default
 * and current values, and registers for change events. bindViews attaches the views, and unbind
 * detaches the change listener and the button callback. User toggles go out through setEnabled,
 * while manager events come back through onUncommonSettingChanged, which updates the button and
 * the icon tint.
 */
package com.norletor.uncommonsettings.ui;

import android.content.res.ColorStateList;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.norletor.uncommonsettings.UncommonSetting;
import com.norletor.uncommonsettings.UncommonSettingsManager;

public class OnOffSettingWrapper implements UncommonSettingsManager.OnChangeListener {
	static final String TAG = "UncommonSettingsUi";

	public final UncommonSetting setting;
	public final int buttonId;
	public final int helpButtonId;
	public final int settingNameId;
	public final int helpStringId;

	private final UncommonSettingsManager    manager;
	public  final boolean                    defaultValue;
	public  final boolean                    originalValue;

	private ViewGroup parent;
	private boolean   enabled;

	/**
	 * Throws for a setting that is not on/off or that is per-port, since this wrapper holds a
	 * single boolean for it.
	 */
	public OnOffSettingWrapper(UncommonSetting setting, int button, int help, int name, int string) {
		if (!setting.isOnOff())
			throw new IllegalStateException("Not an on/off setting: " + setting.name());

		if (setting.isPerPort())
			throw new IllegalStateException("Setting is per-port: " + setting.name());

		this.setting      = setting;
		this.buttonId     = button;
		this.helpButtonId = help;
		this.settingNameId = name;
		this.helpStringId = string;

		manager = UncommonSettingsManager.manager();

		// Both values are true only when the choice equals ON; any other choice reads as off.
		defaultValue  = manager.defaultValue(setting).equals(UncommonSetting.Choice.ON);
		enabled = originalValue = UncommonSettingsManager.manager().get(setting).equals(UncommonSetting.Choice.ON);

		// Registered at construction, so events arrive even before bindViews; callers must call
		// unbind to remove the listener.
		manager.addChangeListener(new UncommonSettingsManager.PortSetting(setting), this);
	}

	public void unbind() {
		manager.removeChangeListener(this);

		if (parent != null) {
			((CompoundButton)parent.findViewById(buttonId)).setOnCheckedChangeListener(null);

			parent = null;
		}
	}

	public void bindViews(ViewGroup parent) {
		this.parent = parent;

		ImageView helpView = parent.findViewById(helpButtonId);

		// The icon tint shows whether the current value matches the default.
		ImageViewCompat.setImageTintList(helpView, ColorStateList.valueOf(ContextCompat.getColor(parent.getContext(), (enabled == defaultValue) ? R.color.default_setting : R.color.modified_setting)));

		CompoundButton button = parent.findViewById(buttonId);

		if (button != null) {
			// The checked state is set before the listener is attached, so this initial update
			// does not call setEnabled.
			button.setChecked(enabled);

			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					setEnabled(isChecked);
				}
			});
		}

		UncommonSettingWrapper.bindHelp(parent, helpButtonId, settingNameId, helpStringId);
	}

	public void setInteractive() {
	}

	public void setEnabled(boolean enable) {
		// Writes to the manager only on a real change. When onUncommonSettingChanged calls
		// setChecked, the button listener passes back the value just stored, so this check stops a
		// write back.
		if (enabled != enable) {
			enabled = enable;

			UncommonSettingsManager.manager().set(setting, enabled ? UncommonSetting.Choice.ON : UncommonSetting.Choice.OFF);
		}
	}

	public void onUncommonSettingChanged(UncommonSettingsManager.PortSetting setting, UncommonSetting.Choice choice) {
		// The field is updated even when unbound, so a later bindViews shows the latest value.
		enabled = choice.equals(UncommonSetting.Choice.ON);

		// Unbound, there are no views to update.
		if (parent == null)
			return;

		boolean isDefault = enabled == defaultValue;

		ImageView helpView = parent.findViewById(helpButtonId);

		ImageViewCompat.setImageTintList(helpView, ColorStateList.valueOf(ContextCompat.getColor(parent.getContext(), isDefault ? R.color.default_setting : R.color.modified_setting)));

		CompoundButton button = parent.findViewById(buttonId);

		if (button != null)
			button.setChecked(enabled);
	}
}
