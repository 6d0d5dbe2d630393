package com.briralor.watextstickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.briralor.watextstickers.WhatsAppChecker.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Installs a package as the messaging app's install would: used by MainActivityTest too. */
    static void install(Context context, String packageName, String versionName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void versionParsesThreeNumbersOrNothing() {
        assertEquals("2.18.329", Version.parse("2.18.329").toString());
        assertEquals("2.19.1", Version.parse("2.19.1.4").toString());
        assertNull(Version.parse("2.18"));
        assertNull(Version.parse("2.x.1"));
        assertNull(Version.parse(null));
    }

    @Test
    public void versionsOrderByMajorThenMinorThenPatch() {
        Version v = new Version(2, 18, 329);
        assertEquals(0, v.compareTo(new Version(2, 18, 329)));
        assertTrue(v.compareTo(new Version(3, 0, 0)) < 0);
        assertTrue(v.compareTo(new Version(1, 99, 999)) > 0);
        assertTrue(v.compareTo(new Version(2, 19, 0)) < 0);
        assertTrue(v.compareTo(new Version(2, 17, 999)) > 0);
        assertTrue(v.compareTo(new Version(2, 18, 330)) < 0);
        assertTrue(v.compareTo(new Version(2, 18, 328)) > 0);
    }

    @Test
    public void theBetterOfTheTwoPackagesCounts() {
        assertEquals(2, WhatsAppChecker.checkStatus(context));
        install(context, "com.whatsapp.w4b", "2.18.113", true);
        assertEquals(1, WhatsAppChecker.checkStatus(context));
        install(context, "com.whatsapp", "2.18.329", true);
        assertEquals(0, WhatsAppChecker.checkStatus(context));
    }

    @Test
    public void disabledOrUnreadablePackagesCountAsNotInstalled() {
        install(context, "com.whatsapp", "2.20.0", false);
        install(context, "com.whatsapp.w4b", "beta", true);
        assertEquals(2, WhatsAppChecker.checkStatus(context));
    }
}
