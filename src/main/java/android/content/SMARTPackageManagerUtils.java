/*
 * Classifies Android packages by installer, by fixed package names, by name prefix and by the
 * system flag, and relaunches one screencast activity after a crash. The equality checks compare
 * against constant strings first, so a null name yields false, while the prefix checks call
 * startsWith and need a non-null name. The installer checks read the installer name from the
 * PackageManager and reuse the same three name tests. restartApplicationOnCrash reads a crash
 * timestamp kept in Settings.Global and resets it before deciding whether to start the activity.
 */
package android.content;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.norletor.commonframework.SMARTUserHandle;

public final class SMARTPackageManagerUtils {

    private static final String TAG = "SMARTPackageMngUtils";

    private static final boolean DEBUG = true;

    public static boolean isRadixPackageInstaller(String packageInstallerName) {
        return "com.usc.scmanager.v73".equals(packageInstallerName);
    }

    public static boolean isSmartPackageInstaller(String installerName) {
        return "com.norletor.appsmanager".equals(installerName);
    }

    public static boolean isAndroidPackageInstaller(String installerName) {
        return "com.android.packageinstaller".equals(installerName);
    }

    /**
     * True when the name passes any of the three installer tests; a null name passes none and
     * yields false.
     */
    public static boolean isAllowedPackageInstaller(String installerName) {
        return isRadixPackageInstaller(installerName) ||
                 isSmartPackageInstaller(installerName) ||
                 isAndroidPackageInstaller(installerName);
    }

    /**
     * Any exception from the installer lookup is swallowed and reported as false, so callers never
     * see a failure here.
     */
    public static boolean installedByRadix(Context context, String package_name) {
        boolean isRadix = false;
        try {
            String installerName =
                      context.getPackageManager().getInstallerPackageName(package_name);
            isRadix = isRadixPackageInstaller(installerName);
        } catch (Exception e) {
            isRadix = false;
        }

        return isRadix;
    }

    /**
     * Fixed allow-list of five package names; anything else, including null, returns false.
     */
    public static boolean canBeVisibleForUsers(String packageName) {
        return "com.android.camera2".equals(packageName) ||
               "com.android.calculator2".equals(packageName) ||
               "com.android.gallery".equals(packageName) ||
               "com.android.gallery3d".equals(packageName) ||
               "com.android.music".equals(packageName);
    }

    public static boolean canBeVisibleForUsers(ApplicationInfo appInfo) {
        return canBeVisibleForUsers(appInfo.packageName);
    }

    /**
     * Prefix match with startsWith, so a null name throws NullPointerException instead of
     * returning false.
     */
    public static boolean isSmartWidgetApp(String packageName) {
        return packageName.startsWith("com.smart.widget.");
    }

    public static boolean isSmartApp(String packageName) {
        return packageName.startsWith("com.norletor.");
    }

    /**
     * A package that cannot be found is treated as non-system; only a found package with
     * FLAG_SYSTEM set returns true.
     */
    public static boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context
                    .getPackageManager().getApplicationInfo(packageName, 0);
            if (isSystemApp(info)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        return false;
    }

    public static boolean isSystemApp(ApplicationInfo app) {
        return (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Applies the same three tests as isAllowedPackageInstaller, but the lookup is not wrapped in
     * a try, so an exception from getInstallerPackageName reaches the caller.
     */
    public static boolean isSmartInstaller(PackageManager pm, ApplicationInfo appInfo) {
        String installer = pm.getInstallerPackageName(appInfo.packageName);
        return isRadixPackageInstaller(installer) ||
                 isAndroidPackageInstaller(installer) ||
                 isSmartPackageInstaller(installer);
    }

    /**
     * Fixed list of twelve names, one of which lies outside the prefix isSmartApp checks; null
     * returns false.
     */
    public static boolean isCoreSmartApp(String packageName) {
        return "com.norletor.enw.kapp".equals(packageName) ||
                 "org.chromium.chrome".equals(packageName) ||
                 "com.norletor.notebookplayer".equals(packageName) ||
                 "com.norletor.smartscreencast".equals(packageName) ||
                 "com.norletor.newchanges".equals(packageName) ||
                 "com.norletor.tips".equals(packageName) ||
                 "com.norletor.smartsensorsapp".equals(packageName) ||
                 "com.norletor.smartmirror".equals(packageName) ||
                 "com.norletor.homescreen".equals(packageName) ||
                 "com.norletor.smartsignin".equals(packageName) ||
                 "com.norletor.commonsettings".equals(packageName) ||
                 "com.norletor.smartregion".equals(packageName);
    }

    public static boolean isSupportedNonUISmartAppForNotificationCenter(String packageName) {
        return "com.norletor.kappsystemupdater".equals(packageName) ||
                "com.norletor.smartregion".equals(packageName) ||
                "com.norletor.smartsystemui".equals(packageName) ||
                "com.norletor.utilitysettingsprovider".equals(packageName) ||
                        "com.norletor.localesettingsprovider".equals(packageName);
    }

    /**
     * Settings.Global key holding the last crash time in milliseconds, compared against
     * System.currentTimeMillis().
     */
    private static final String SCREENCAST_TIME_STAMP_CRASH = "screencast_time_stamp_crash";
    private static final int RESTART_TIME_FOR_SCREENCAST = 30 * 1000; // in ms
    private static final String SCREENCAST_MAIN_CLASS = "com.norletor.smartscreencast.MainActivity";

    /**
     * If the app is com.norletor.smartscreencast, getting last App crash time stamp
     * and relaunch the app if more than defined RESTART_TIME_FOR_SCREENCAST has passed.
     **/
    public static void restartApplicationOnCrash(Context context, String packageName) {
        if ("com.norletor.smartscreencast".equals(packageName)) {
            String restartScreencastOnCrash = "com.norletor.smartscreencast";
            // Used only to confirm the package has a launch entry; the intent actually started is
            // built explicitly below.
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(restartScreencastOnCrash);
            // Long.MAX_VALUE is both the default for an absent key and the reset value written
            // below, so either way it means no crash time is pending.
            long lastCrashTime = Settings.Global.getLong(context.getContentResolver(),
                    SCREENCAST_TIME_STAMP_CRASH, Long.MAX_VALUE);

            if (lastCrashTime == Long.MAX_VALUE) {
                Log.d(TAG, "RestartScreenCastOnCrash was cancelled because Time was set to max value");
                return;
            }

            long timeFromLastCrash = System.currentTimeMillis() - lastCrashTime;
            // Resetting before the decision means each stored crash time is consumed once, whether
            // or not a relaunch follows.
            Settings.Global.putLong(context.getContentResolver(), SCREENCAST_TIME_STAMP_CRASH, Long.MAX_VALUE);

            // Example: a crash stored at 1,000,000 ms with now at 1,040,000 ms gives 40,000 >
            // 30,000, so the activity starts; at 1,020,000 ms the gap is 20,000 and the relaunch
            // is skipped.
            if (launchIntent != null && timeFromLastCrash > RESTART_TIME_FOR_SCREENCAST) {
                ComponentName componentName = new ComponentName(
                        restartScreencastOnCrash, SCREENCAST_MAIN_CLASS);

                // Explicit MAIN intent with FLAG_ACTIVITY_NEW_TASK, which a start from a
                // non-activity context needs, launched for the current user.
                Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
                launcherIntent.setComponent(componentName);
                launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SMARTContext.startActivityAsUser(context, launcherIntent, SMARTUserHandle.CURRENT);
                Log.d(TAG, "RestartScreenCastOnCrash, previous crash was :" + timeFromLastCrash);
            } else {
                Log.d(TAG, "RestartScreenCastOnCrash was cancelled,  previous crash was: " + timeFromLastCrash);
            }

        }
    }
}
