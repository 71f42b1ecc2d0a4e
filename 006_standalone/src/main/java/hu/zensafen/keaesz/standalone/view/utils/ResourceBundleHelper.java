/*
 * Looks up localized strings and resource bundles. The bundle base name is either a class's fully
 * qualified name or a given string, and the JVM default locale is used when no locale is passed.
 * Every overload ends in ResourceBundle.getBundle, so a missing bundle or key throws
 * MissingResourceException. The exception is getStringSafe, which logs at trace level and returns
 * null instead.
 */
package hu.zensafen.keaesz.standalone.view.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;

public final class ResourceBundleHelper {

    /**
     * LoggerHelper takes the logger name from the stack trace of its caller, which here is this
     * class's static initialiser.
     */
    private static final Logger LOGGER = LoggerHelper.getLogger();

    private ResourceBundleHelper() {

    }

    /**
     * Example: for a class a.b.Foo, the key is read from the bundle with base name a.b.Foo in the
     * default locale, for instance a.b.Foo.properties or a locale variant of it on the class path.
     */
    public static String getString(Class<?> bundleClass, String key) {
        return getString(bundleClass.getName(), key, Locale.getDefault());
    }

    public static String getStringSafe(Class<?> bundleClass, String key, Locale locale) {
        String result = null;

        try {
            result = getString(bundleClass, key, locale);
        } catch (MissingResourceException mex) {
            LOGGER.trace("No resource found - class={}, key={}, locale={}", bundleClass, key, locale);
        }

        return result;
    }

    public static String getString(Class<?> bundleClass, String key, Locale locale) {
        return getString(bundleClass.getName(), key, locale);
    }

    public static String getString(String bundle, String key, Locale locale) {
        ResourceBundle resourceBundle = getResourceBundle(bundle, locale);
        return resourceBundle.getString(key);
    }

    public static ResourceBundle getResourceBundle(Class<?> bundleClass) {
        return getResourceBundle(bundleClass, Locale.getDefault());
    }

    public static ResourceBundle getResourceBundle(Class<?> bundleClass, Locale locale) {
        return getResourceBundle(bundleClass.getName(), locale);
    }

    public static ResourceBundle getResourceBundle(String bundle, Locale locale) {
        return ResourceBundle.getBundle(bundle, locale);
    }

    public static ResourceBundle getResourceBundle(String bundle) {
        return ResourceBundle.getBundle(bundle, Locale.getDefault());
    }

}
