/*
 * Loads the application settings into a static Properties object and serves them through getters
 * keyed by VeltavoConfig property names. Two classpath resources are merged, and entries from the
 * config resource replace default entries that share a key. Only the constructor fills
 * applicationProperties, and getInstance runs it on first use, so every getter needs getInstance
 * to have run first. Boolean getters use one of two defaults: most treat only a case-insensitive
 * "true" as true, while isShowVersion and isDisplayFullPath treat everything except "false" as
 * true. A missing or unreadable resource is logged at debug level and leaves that layer empty. The
 * test-mode flag is held apart from the files, and the icon and policy lookups check the file
 * system.
 */
package hu.zensafen.keaesz.standalone.config;

import hu.zensafen.keaesz.standalone.msg.Messages;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Az alkalmazás konfigurációját a veltavo.properties állományokból olvassa.
 */
public class VeltavoSystemPropertyProvider {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(VeltavoSystemPropertyProvider.class);

	/**
	 * Default settings at the classpath root. Any key also present in VELTAVO_CONFIG is overridden
	 * by it.
	 */
	private static final String VELTAVO_PROPERTIES = "/veltavo.properties";
	private static final String VELTAVO_CONFIG = "/config/veltavo.properties";

	/**
	 * A relative path, so it resolves against the process working directory and not the classpath.
	 */
	private static final String POLICY_FILE = "./config/policy.xml";

	/**
	 * Created by getInstance on first call; until then applicationProperties is still null.
	 */
	private static VeltavoSystemPropertyProvider instance = null;
	private static Properties applicationProperties = null;

	/**
	 * Static, so the flag is shared by every caller and building the instance does not reset it.
	 */
	private static boolean testMode = false;

	/**
	 * Default konstruktor
	 */
	private VeltavoSystemPropertyProvider() {
		// default properties
		Properties defaultProperties = new Properties();
		// A missing resource gives a null stream, so building the reader fails. The broad catch
		// turns that into a debug log and leaves the defaults empty.
		try (InputStream defaultPropertiesStream = this.getClass().getResourceAsStream(VELTAVO_PROPERTIES)) {
			defaultProperties.load(new InputStreamReader(defaultPropertiesStream, "UTF-8"));
		} catch (Exception ex) {
			LOGGER.debug("Nem található a property fájl. [" + VELTAVO_PROPERTIES + "]");
		}
		// custom (optional)
		Properties configProperties = new Properties();
		// Optional layer. A missing resource follows the same path as above and simply contributes
		// no overrides.
		try (InputStream configPropertiesStream = this.getClass().getResourceAsStream(VELTAVO_CONFIG)) {
			configProperties.load(new InputStreamReader(configPropertiesStream, "UTF-8"));
		} catch (Exception ex) {
			LOGGER.debug("Nem található a config fájl. [" + VELTAVO_CONFIG + "]");
		}

		// config override default
		Properties mergedProperties = new Properties();
		// Order matters: defaults go in first and config second, so putAll overwrites shared keys.
		// For example, default x=a and config x=b end up as x=b.
		mergedProperties.putAll(defaultProperties);
		mergedProperties.putAll(configProperties);
		// save
		applicationProperties = mergedProperties;
	}

	/**
	 * A singleton példány elérése, minden esetben ezt használjuk fel.
	 * 
	 * @return
	 */
	public static VeltavoSystemPropertyProvider getInstance() {
		if (instance == null) {
			instance = new VeltavoSystemPropertyProvider();
		}
		return instance;
	}

	public String getValue(VeltavoConfig configName) {
		// Returns null when the key is in neither resource.
		return applicationProperties.getProperty(configName.getPropertyName());
	}

	public boolean isValue(VeltavoConfig configName) {
		String value = applicationProperties.getProperty(configName.getPropertyName());
		// The comparison ignores case, so "TRUE" gives true, while "yes", an empty value or a
		// missing key give false.
		if (value != null && "true".equals(value.toLowerCase())) {
			return true;
		}
		return false;
	}

	/**
	 * Applicatión verziója.
	 * 
	 * @return
	 */
	public String getApplicationVersion() {
		return applicationProperties.getProperty(VeltavoConfig.APP_VERSION.getPropertyName());
	}

	public String getUpdateURL() {
		return applicationProperties.getProperty(VeltavoConfig.UPDATE_URL.getPropertyName());
	}

	public String getNiszTimeStampURL() {
		return applicationProperties.getProperty(VeltavoConfig.NISZ_TIMESTAMP_URL.getPropertyName());
	}

	public String getPkcs11EszigDriverHomeInWindows() {
		return applicationProperties.getProperty(VeltavoConfig.PKCS11_DEFAULT_DRIVER_WIN.getPropertyName());
	}

	public String getPkcs11EszigDriverHomeInLinux() {
		return applicationProperties.getProperty(VeltavoConfig.PKCS11_DEFAULT_DRIVER_LINUX.getPropertyName());
	}

	public String getPkcs11EszigDriverHomeInMacOS() {
		return applicationProperties.getProperty(VeltavoConfig.PKCS11_DEFAULT_DRIVER_MAC.getPropertyName());
	}

	public boolean isShowVersion() {
		String value = applicationProperties.getProperty(VeltavoConfig.SHOW_VERSION.getPropertyName());
		// Reversed default: only "false" in any case turns this off. A missing key or "no" leaves
		// it true.
		if (value != null && "false".equals(value.toLowerCase())) {
			return false;
		}
		return true;
	}

	public boolean isPortable() {
		String value = applicationProperties.getProperty(VeltavoConfig.PORTABLE_MODE.getPropertyName());
		if (value != null && "true".equals(value.toLowerCase())) {
			return true;
		}
		return false;
	}

	/**
	 * Null or empty falls back to "veltavo".
	 */
	public String getConfigZIPFileName() {
		String response = applicationProperties.getProperty(VeltavoConfig.CONFIG_ZIP_NAME.getPropertyName());
		if (response == null || response.isEmpty()) {
			response = "veltavo";
		}
		return response;
	}

	public boolean isEKATEnabled() {
		String value = applicationProperties.getProperty(VeltavoConfig.EKAT_MODE.getPropertyName());
		if (value != null && "true".equals(value.toLowerCase())) {
			return true;
		}
		return false;
	}

	public String getEKATDefaultInputFolder() {
		return applicationProperties.getProperty(VeltavoConfig.EKAT_DEFAULT_FOLDER_INPUT.getPropertyName());
	}

	public String getEKATDefaultSignedFolder() {
		return applicationProperties.getProperty(VeltavoConfig.EKAT_DEFAULT_FOLDER_SIGNED.getPropertyName());
	}

	public String getEKATDefaultRefusedFolder() {
		return applicationProperties.getProperty(VeltavoConfig.EKAT_DEFAULT_FOLDER_REFUSED.getPropertyName());
	}

	public String getEKATDefaultRefusedPostfix() {
		return applicationProperties.getProperty(VeltavoConfig.EKAT_DEFAULT_POSTFIX_REFUSED.getPropertyName());
	}

	public String getEKATKeystorePath() {
		return applicationProperties.getProperty(VeltavoConfig.EKAT_KEYSTORE_PATH.getPropertyName());
	}

	public String getEKATKeystorePassword() {
		return applicationProperties.getProperty(VeltavoConfig.EKAT_KEYSTORE_PASSWORD.getPropertyName());
	}

	public String getEKATKeystoreAlias() {
		return applicationProperties.getProperty(VeltavoConfig.EKAT_KEYSTORE_ALIAS.getPropertyName());
	}

	public boolean isTestMode() {
		return testMode;
	}

	public void setTestMode(boolean b) {
		testMode = b;
	}

	public String getApplicationTitle() {
		// The localized title is the fallback. Only null is checked, so a configured but empty
		// title still replaces it.
		String appTitle = Messages.getValue("app.title");
		String appTitleConfig = applicationProperties.getProperty(VeltavoConfig.APP_TITLE.getPropertyName());
		if (appTitleConfig != null) {
			appTitle = appTitleConfig;
		}
		return appTitle;
	}

	public String getApplicationIcon() {
		String appIcon = "/images/KEASZ.png";

		try {
			String configAppIcon = "/config/veltavo_app.png";
			// The override icon is used only when its classpath URL maps to an existing file on
			// disk. A resource inside a jar has a URL path that is not a plain file, so it keeps
			// the default. Only "%20" is decoded back to a space; other URL escapes stay as they
			// are.
			URL url = this.getClass().getResource(configAppIcon);
			if (url != null) {
				File file = new File(url.getFile().replace("%20", " "));
				if (file.exists()) {
					appIcon = configAppIcon;
				}
			}

		} catch (Exception e) {
			LOGGER.error("Nincs extra app logo file.");
		}
		// Returns a classpath resource path, not a file-system path.
		return appIcon;
	}

	public boolean isLogCollectorEnabled() {
		String value = applicationProperties.getProperty(VeltavoConfig.LOG_COLLECTOR_ENABLED.getPropertyName());
		if (value != null && "true".equals(value.toLowerCase())) {
			return true;
		}
		return false;
	}

	public boolean isPasswordRequiredForExpertMode() {
		String value = applicationProperties.getProperty(VeltavoConfig.EKAT_EXPERT_MODE_PASSWORD_REQUIRED.getPropertyName());
		if (value != null && "true".equals(value.toLowerCase())) {
			return true;
		}
		return false;
	}

	public boolean isDisplayFullPath() {
		String value = applicationProperties.getProperty(VeltavoConfig.DISPLAY_FULL_PATH.getPropertyName());
		if (value != null && "false".equals(value.toLowerCase())) {
			return false;
		}
		return true;
	}

	/**
	 * A ./config/policy.xml állományt adja vissza, és naplózza, hogy létezik-e.
	 * @return
	 */
	public File getPolicyXML() {
		File policyFile = new File(POLICY_FILE);
		// Only existence is checked and logged. The File is returned either way, so callers must
		// handle a path that does not exist.
		if (policyFile != null && !policyFile.exists()) {
		    LOGGER.warn("Cannot find policy file: " + policyFile.getAbsolutePath());
        } else  {
            LOGGER.info("Policy file used: " + policyFile.getAbsolutePath());
        }
		return policyFile;
	}

	public String dumpProperties() {
		// Returns null if no instance has been built yet. Otherwise it returns the Hashtable form
		// "{key=value, ...}" of the merged set.
		if (applicationProperties != null) {
			return applicationProperties.toString();
		}
		return null;
	}

}
