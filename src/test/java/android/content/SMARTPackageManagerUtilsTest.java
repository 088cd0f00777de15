/*
 * Tests SMARTPackageManagerUtils under Robolectric against a shadow package manager. install
 * registers fake packages with a chosen installer and flags. Two tests check the installer,
 * system-app and app-list lookups. restartAfterCrash stores a crash time stamp in global settings,
 * runs the restart, and returns the activity it started, if any.
 */
package android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class SMARTPackageManagerUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    /**
     * Registers the package with the given flags and installer, and returns its ApplicationInfo
     * for the checks that take one.
     */
    private ApplicationInfo install(String packageName, String installer, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(pm).installPackage(info);
        pm.setInstallerPackageName(packageName, installer);
        return info.applicationInfo;
    }

    @Test
    public void checksInstallersAndSystemApps() {
        // A system package from the recognised installer and a non-system package from another
        // installer give both outcomes of each check.
        ApplicationInfo radix = install("com.example.radix", "com.usc.scmanager.v73", ApplicationInfo.FLAG_SYSTEM);
        ApplicationInfo store = install("com.example.store", "com.example.otherstore", 0);

        assertTrue(SMARTPackageManagerUtils.installedByRadix(app, "com.example.radix"));
        assertFalse(SMARTPackageManagerUtils.installedByRadix(app, "com.example.store"));
        // An uninstalled package yields false rather than an exception.
        assertFalse(SMARTPackageManagerUtils.installedByRadix(app, "com.example.missing"));
        assertTrue(SMARTPackageManagerUtils.isSmartInstaller(pm, radix));
        assertFalse(SMARTPackageManagerUtils.isSmartInstaller(pm, store));
        assertFalse(SMARTPackageManagerUtils.isAllowedPackageInstaller(null));

        assertTrue(SMARTPackageManagerUtils.isSystemApp(app, "com.example.radix"));
        assertFalse(SMARTPackageManagerUtils.isSystemApp(app, "com.example.store"));
        assertFalse(SMARTPackageManagerUtils.isSystemApp(app, "com.example.missing"));
    }

    @Test
    public void knowsVisibleAndCoreApps() {
        assertTrue(SMARTPackageManagerUtils.canBeVisibleForUsers("com.android.music"));
        // The cast picks the String overload for the null argument.
        assertFalse(SMARTPackageManagerUtils.canBeVisibleForUsers((String) null));
        assertTrue(SMARTPackageManagerUtils.isCoreSmartApp("com.norletor.smartscreencast"));
        // This package counts as a smart app but not a core one.
        assertFalse(SMARTPackageManagerUtils.isCoreSmartApp("com.norletor.uncommonsettings.ui"));
        assertTrue(SMARTPackageManagerUtils.isSmartApp("com.norletor.uncommonsettings.ui"));
    }

    private Intent restartAfterCrash(long millisAgo) {
        ComponentName main = new ComponentName("com.norletor.smartscreencast", "com.norletor.smartscreencast.MainActivity");
        ShadowPackageManager packages = shadowOf(pm);
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
        // Stores a crash time millisAgo before the shadow clock's current time.
        Settings.Global.putLong(app.getContentResolver(), "screencast_time_stamp_crash", ShadowSystem.currentTimeMillis() - millisAgo);

        SMARTPackageManagerUtils.restartApplicationOnCrash(app, "com.norletor.smartscreencast");

        // The time stamp ends at Long.MAX_VALUE whether or not a restart happened.
        assertEquals(Long.MAX_VALUE, Settings.Global.getLong(app.getContentResolver(), "screencast_time_stamp_crash", 0));
        // Returns null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void restartsScreencastAfterAnOldCrash() {
        // A crash 45 000 ms ago restarts the app while one 12 000 ms ago does not, so the cutoff
        // lies between those ages.
        Intent started = restartAfterCrash(45_000);

        assertEquals("com.norletor.smartscreencast.MainActivity", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
    }

    @Test
    public void doesNotRestartAfterARecentCrash() {
        assertNull(restartAfterCrash(12_000));
    }
}
