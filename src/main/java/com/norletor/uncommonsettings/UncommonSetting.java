/*
 * Describes one setting: a name, whether it applies per port, a default, and the choices in their
 * given order as an unmodifiable list. Each choice is a string compared by value, so a Choice
 * built from stored text matches the listed one. isOnOff picks out the two-choice off/on settings.
 */
package com.norletor.uncommonsettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A named setting with its choices and its default. A per-port setting has a value for each input.
 */
public final class UncommonSetting {

    /**
     * One value of a setting, compared by value.
     */
    public static final class Choice {
        public static final Choice OFF = new Choice("off");
        public static final Choice ON = new Choice("on");

        private final String value;

        public Choice(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Choice && value.equals(((Choice) o).value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private final String name;
    private final boolean perPort;
    final Choice defaultValue;
    private final List<Choice> choices;

    /**
     * defaultValue is stored as given and need not appear among the choices.
     */
    UncommonSetting(String name, boolean perPort, Choice defaultValue, Choice... choices) {
        this.name = name;
        this.perPort = perPort;
        this.defaultValue = defaultValue;
        this.choices = Collections.unmodifiableList(Arrays.asList(choices));
    }

    public String name() {
        return name;
    }

    public List<Choice> choices() {
        return choices;
    }

    public boolean isPerPort() {
        return perPort;
    }

    public boolean isOnOff() {
        // True only for exactly two choices that are off and on, in either order. For example,
        // auto/strict/relaxed gives false because its size is 3.
        return choices.size() == 2 && choices.contains(Choice.OFF) && choices.contains(Choice.ON);
    }
}
