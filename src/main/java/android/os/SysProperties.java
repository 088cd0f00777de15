package android.os;

/**
 * The device's system properties, for code that is built outside the platform; hands on to the
 * framework's SystemProperties.
 */
public final class SysProperties {

    private SysProperties() {
    }

    /**
     * The property's value, or def when it is unset or empty.
     */
    public static String getString(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static void setString(String key, String value) {
        SystemProperties.set(key, value);
    }
}
