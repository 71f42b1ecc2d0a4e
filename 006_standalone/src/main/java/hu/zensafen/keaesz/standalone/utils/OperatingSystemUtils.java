/*
 * Reports which operating system the JVM runs on by returning commons-lang SystemUtils flags,
 * which that library fixes once, when its class loads, from the os.name property.
 */
package hu.zensafen.keaesz.standalone.utils;

import org.apache.commons.lang.SystemUtils;

/**
 * Az operációs rendszer megállapítása (commons-lang SystemUtils alapján).
 */
public final class OperatingSystemUtils {

    private OperatingSystemUtils() {
    }

    public static boolean isWindows() {
        return SystemUtils.IS_OS_WINDOWS;
    }

    public static boolean isMacOSX() {
        return SystemUtils.IS_OS_MAC_OSX;
    }

    public static boolean isLinux() {
        return SystemUtils.IS_OS_LINUX;
    }
}
