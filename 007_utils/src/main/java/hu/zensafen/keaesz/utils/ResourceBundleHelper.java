package hu.zensafen.keaesz.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for retrieve localized string data in Locale.getDefault() or in
 * specific Locale from
 * {@link java.util.ResourceBundle}
 */
public final class ResourceBundleHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceBundleHelper.class);

	private ResourceBundleHelper() {
	}

	/**
	 * Get String in Locale.getDefault() for class. with specific key.
	 * 
	 * @param bundleClass represented by string.class
	 * @param key    of property
	 * @return String value of key in localized resourcebundle
	 * @throws MissingResourceException if resource bundle is missing thrown
	 */
	public static String getString(Class<?> bundleClass, String key) {
		// The bundle base name is the fully qualified class name, so the properties file must sit
		// in the same package with the class name.
		return getString(bundleClass.getName(), key, Locale.getDefault());
	}

	/**
	 * Get String in Locale or null if resourceBundle or key is not found.
	 * 
	 * @param bundleClass is the class represented by string.class
	 * @param key    is the key of the resourceBundle
	 * @param locale is the locale we want to get
	 * @return return String value, if ResourcebBundle or key is not found return
	 *         null
	 */
	public static String getStringSafe(Class<?> bundleClass, String key, Locale locale) {
		// Stays null unless the lookup succeeds, so a missing bundle and a missing key both yield
		// null.
		String result = null;
		try {
			result = getString(bundleClass, key, locale);
		} catch (MissingResourceException mex) {
			// Logged at trace level only, since a missing entry is an expected outcome here.
			LOGGER.trace("No resource found - class={}, key={}, locale={}", bundleClass, key, locale);
		}
		return result;
	}

	/**
	 * Get String in specific locale from class.
	 * 
	 * @param bundleClass represented by string and this call represented class
	 * @param key    of property
	 * @param locale type of locale
	 * @return String value of key in localized resourcebundle
	 * @throws java.util.MissingResourceException if resource bundle is missing
	 */
	public static String getString(Class<?> bundleClass, String key, Locale locale) {
		// Throws MissingResourceException for a missing bundle or key; use getStringSafe to get
		// null instead.
		return getString(bundleClass.getName(), key, locale);
	}

	/**
	 * Get String in locale of baseName of ResourceBundle.
	 * 
	 * @param baseName the name of bundle
	 * @param key    the key to localized string
	 * @param locale the locale
	 * @return string in locale id exist wrong locale throw exception
	 */
	public static String getString(String baseName, String key, Locale locale) {
		ResourceBundle resourceBundle = getResourceBundle(baseName, locale);
		// ResourceBundle.getString throws MissingResourceException when the key is absent, never
		// returns null.
		return resourceBundle.getString(key);
	}

	/**
	 * Get resouceBundle for class.
	 * 
	 * @param bundleClass represented by string
	 * @return bundle for this class in Locale.getDefault();
	 */
	public static ResourceBundle getResourceBundle(Class<?> bundleClass) {
		return getResourceBundle(bundleClass, Locale.getDefault());
	}

	/**
	 * Get resourceBundle for class and specific locale.
	 * 
	 * @param bundleClass represented by string
	 * @param locale the locale to get translated resouce
	 * @return bundle for this class in the given locale
	 */
	public static ResourceBundle getResourceBundle(Class<?> bundleClass, Locale locale) {
		return getResourceBundle(bundleClass.getName(), locale);
	}

	/**
	 * Get resourceBundle for base name and specific locale.
	 * 
	 * @param baseName the base name of the bundle
	 * @param locale   the locale to get translated resouce
	 * @return bundle for the base name in the given locale
	 */
	public static ResourceBundle getResourceBundle(String baseName, Locale locale) {
		// Falls back through the standard locale chain and the default locale before failing.
		return ResourceBundle.getBundle(baseName, locale);
	}

	/**
	 * Get ResouceBundle by baseName in Locale.getDefault().
	 * 
	 * @param baseName the base name of bundle
	 * @return bundle for the base name in Locale.getDefault()
	 */
	public static ResourceBundle getResourceBundle(String baseName) {
		return ResourceBundle.getBundle(baseName, Locale.getDefault());
	}

}
