/*
 * Reports whether a new enough WhatsApp or WhatsApp Business app is installed and enabled, as a
 * code from 0 to 2. checkStatus runs checkPackage for each package name against that package's own
 * minimum. checkPackage reads the installed versionName through readVersion, parses it into a
 * three-part Version and compares the two field by field. The lower of the two codes wins, so one
 * good install is enough.
 */
package com.briralor.watextstickers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WhatsAppChecker {

    private static final Version MIN_W4B_VERSION = new Version(2, 18, 114);
    private static final Version MIN_WHATSAPP_VERSION = new Version(2, 18, 329);

    /**
     * Checks status of WhatsApp/WA4B.
     *
     * @param context context.
     * @return status. 0 = everything is ok;
     *         1 = old version of WA/WA4B is installed;
     *         2 = no WA/WA4B installed
     */
    static int checkStatus(Context context) {
        int whatsappStatus = checkPackage(context, "com.whatsapp", MIN_WHATSAPP_VERSION);
        int w4bStatus = checkPackage(context, "com.whatsapp.w4b", MIN_W4B_VERSION);
        // Lower is better: for example, WhatsApp absent (2) with an old Business app (1) gives 1,
        // and either app being current gives 0.
        return Math.min(whatsappStatus, w4bStatus);
    }

    private static int checkPackage(Context context, String packageName, Version requiredVersion) {
        //returns 2 means no installed WA, 1 means bad version, 0 means ok
        Version currentVersion = readVersion(context, packageName);
        if (currentVersion == null) {
            //no usable wa installed
            return 2;
        }
        if (currentVersion.compareTo(requiredVersion) >= 0) {
            return 0;
        }
        return 1;
    }

    private static  Version readVersion(Context context, String packageName) {
        try {
            PackageInfo waInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (waInfo == null) {
                return null;
            }
            if (waInfo.applicationInfo == null) {
                return null;
            }
            // A disabled app counts as not installed, giving status 2.
            if (!waInfo.applicationInfo.enabled) {
                return null;
            }
            // An unparseable versionName makes parse return null, which also ends in status 2.
            return Version.parse(waInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static class Version implements Comparable<Version> {
        private final int major;
        private final int minor;
        private final int patch;

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        public static Version parse(String value) {
            try {
                // Only the first three dot-separated parts are read, so "2.18.329" gives 2, 18,
                // 329 and extra parts are ignored; fewer than three parts, a non-numeric part or a
                // null value throw and end in null.
                String[] split = value.split("\\.");
                int major = Integer.parseInt(split[0]);
                int minor = Integer.parseInt(split[1]);
                int patch = Integer.parseInt(split[2]);
                return new Version(major, minor, patch);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public int compareTo(Version o) {
            // Compares major, then minor, then patch, so 2.19.1 ranks above 2.18.329 even though
            // its patch is smaller.
            if (major < o.major) {
                return -1;
            }
            if (major > o.major) {
                return 1;
            }
            if (minor < o.minor) {
                return -1;
            }
            if (minor > o.minor) {
                return 1;
            }
            if (patch < o.patch) {
                return -1;
            }
            if (patch > o.patch) {
                return 1;
            }
            return 0;
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + patch;
        }
    }
}
