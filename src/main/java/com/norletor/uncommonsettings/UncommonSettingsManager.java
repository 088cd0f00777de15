package com.norletor.uncommonsettings;

import android.os.Bundle;
import android.os.SystemProperties;

import com.norletor.stjson.Hardware;
import com.norletor.uncommonsettings.UncommonSetting.Choice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the uncommon settings of the device. A saved value lives in a persistent system property,
 * persist.sys.uncommon.[port.]name, where empty means the default; a value set here stays pending
 * until save() or clear().
 */
public final class UncommonSettingsManager {

    static final String PROPERTY_PREFIX = "persist.sys.uncommon.";
    /**
     * The Frontio board publishes its reading of each status field in vendor.frontio.status.field.
     */
    static final String FRONTIO_PROPERTY_PREFIX = "vendor.frontio.status.";
    static final String FRONTIO_STATUS = "frontio.status";

    public interface OnChangeListener {
        void onUncommonSettingChanged(PortSetting setting, Choice choice);
    }

    /**
     * A setting on one input, or a global setting when the port is null.
     */
    public static final class PortSetting {
        public final HDMI.Input port;
        public final UncommonSetting setting;

        public PortSetting(UncommonSetting setting) {
            this(null, setting);
        }

        public PortSetting(HDMI.Input port, UncommonSetting setting) {
            this.port = port;
            this.setting = setting;
        }

        String property() {
            return PROPERTY_PREFIX + (port == null ? "" : port.key + ".") + setting.name();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PortSetting
                    && port == ((PortSetting) o).port && setting == ((PortSetting) o).setting;
        }

        @Override
        public int hashCode() {
            return Objects.hash(port, setting);
        }
    }

    private static UncommonSettingsManager sManager;

    private final Map<PortSetting, Choice> pending = new LinkedHashMap<>();
    private final List<OnChangeListener> listeners = new ArrayList<>();
    private final Map<PortSetting, List<OnChangeListener>> settingListeners = new HashMap<>();

    private UncommonSettingsManager() {
    }

    public static synchronized UncommonSettingsManager manager() {
        if (sManager == null) {
            sManager = new UncommonSettingsManager();
        }
        return sManager;
    }

    public List<UncommonSetting> settings() {
        return Arrays.asList(HDMI.STRICT_DDC_SDA_TIMING, HDMI.NO_OLD_HDCP22, HDMI.Input.HDMI_VERSION);
    }

    /**
     * Every global setting, and every per-port setting on every input.
     */
    private List<PortSetting> portSettings() {
        List<PortSetting> result = new ArrayList<>();
        for (UncommonSetting setting : settings()) {
            if (!setting.isPerPort()) {
                result.add(new PortSetting(setting));
            } else {
                for (HDMI.Input port : HDMI.INPUTS) {
                    result.add(new PortSetting(port, setting));
                }
            }
        }
        return result;
    }

    /**
     * The saved value; the default when none is saved or the saved one is no longer a choice.
     */
    private Choice saved(PortSetting ps) {
        Choice choice = new Choice(SystemProperties.get(ps.property(), ""));
        return ps.setting.choices().contains(choice) ? choice : ps.setting.defaultValue;
    }

    public Choice get(UncommonSetting setting) {
        return get(new PortSetting(setting));
    }

    /**
     * The pending value, else the saved one.
     */
    public Choice get(PortSetting ps) {
        Choice choice = pending.get(ps);
        return (choice != null) ? choice : saved(ps);
    }

    public Choice defaultValue(UncommonSetting setting) {
        return setting.defaultValue;
    }

    public Choice defaultValue(PortSetting ps) {
        return ps.setting.defaultValue;
    }

    public void set(UncommonSetting setting, Choice choice) {
        set(new PortSetting(setting), choice);
    }

    /**
     * Keeps the choice pending; choosing the saved value again drops the pending one.
     */
    public void set(PortSetting ps, Choice choice) {
        Choice old = get(ps);
        if (choice.equals(saved(ps))) {
            pending.remove(ps);
        } else {
            pending.put(ps, choice);
        }
        notifyIfChanged(ps, old);
    }

    public boolean isChanged() {
        return !pending.isEmpty();
    }

    public boolean isNonDefault() {
        for (PortSetting ps : portSettings()) {
            if (!get(ps).equals(ps.setting.defaultValue)) {
                return true;
            }
        }
        return false;
    }

    public void save() {
        for (Map.Entry<PortSetting, Choice> entry : pending.entrySet()) {
            SystemProperties.set(entry.getKey().property(), entry.getValue().toString());
        }
        pending.clear();
    }

    public void clear() {
        Map<PortSetting, Choice> old = new LinkedHashMap<>(pending);
        pending.clear();
        for (Map.Entry<PortSetting, Choice> entry : old.entrySet()) {
            notifyIfChanged(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Drops the pending changes and saves every setting's default.
     */
    public void reset() {
        for (PortSetting ps : portSettings()) {
            Choice old = get(ps);
            pending.remove(ps);
            SystemProperties.set(ps.property(), "");
            notifyIfChanged(ps, old);
        }
    }

    public void addChangeListener(OnChangeListener listener) {
        listeners.add(listener);
    }

    public void addChangeListener(PortSetting ps, OnChangeListener listener) {
        settingListeners.computeIfAbsent(ps, key -> new ArrayList<>()).add(listener);
    }

    public void removeChangeListener(OnChangeListener listener) {
        listeners.remove(listener);
        settingListeners.values().forEach(list -> list.remove(listener));
    }

    private void notifyIfChanged(PortSetting ps, Choice old) {
        Choice choice = get(ps);
        if (choice.equals(old)) {
            return;
        }
        List<OnChangeListener> told = new ArrayList<>(listeners);
        told.addAll(settingListeners.getOrDefault(ps, new ArrayList<>()));
        for (OnChangeListener listener : told) {
            listener.onUncommonSettingChanged(ps, choice);
        }
    }

    /**
     * "frontio.status": a Bundle whose "frontio.status" is a Markdown table of the board's reading
     * of each field at frontio.$status.$fields. Any other function: null.
     */
    public Bundle invokeUncommonFunction(String name, Bundle args) {
        if (!FRONTIO_STATUS.equals(name)) {
            return null;
        }
        StringBuilder table = new StringBuilder("| Field | Reading |\n|:--|--:|");
        for (Hardware.JsonValue field : Hardware.arrayValue("frontio.$status.$fields")) {
            String key = field.asNonNullString();
            table.append("\n| ").append(key).append(" | ")
                    .append(SystemProperties.get(FRONTIO_PROPERTY_PREFIX + key, "\u2014")).append(" |");
        }
        Bundle result = new Bundle();
        result.putString(FRONTIO_STATUS, table.toString());
        return result;
    }
}
