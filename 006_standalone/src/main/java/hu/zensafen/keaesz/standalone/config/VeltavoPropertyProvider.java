/*
 * Loads, holds and saves the application's configuration as one shared instance, backed by a zip
 * that holds the configuration XML and its SHA-256 hash. Construction runs init, which calls
 * readProperty and falls back to an empty default configuration when nothing was loaded. init then
 * renames built-in profiles, caches the profiles tagged for simple, timestamped and extend modes,
 * and rewrites one simple-mode timestamp profile from the defaults. The other public methods only
 * edit the in-memory Configuration, and nothing reaches disk until saveProperty runs.
 * reloadProvider swaps in a new instance, so callers that kept the old reference still see its
 * state.
 */
package hu.zensafen.keaesz.standalone.config;

import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.Configuration;
import hu.zensafen.keaesz.standalone.model.ConfigurationException;
import hu.zensafen.keaesz.standalone.model.EKATSettings;
import hu.zensafen.keaesz.standalone.model.EmptyTimestampProfile;
import hu.zensafen.keaesz.standalone.model.FileExtensionSigningProperty;
import hu.zensafen.keaesz.standalone.model.GeneralSettings;
import hu.zensafen.keaesz.standalone.model.Profile;
import hu.zensafen.keaesz.standalone.model.ProfileType;
import hu.zensafen.keaesz.standalone.model.ProxySettings;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.standalone.model.VisualSignatureProfile;
import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.utils.XStreamUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeltavoPropertyProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(VeltavoPropertyProvider.class);

	private static final String CONFIG_ZIP_NAME = VeltavoSystemPropertyProvider.getInstance().getConfigZIPFileName();

	private static final String CONFIG_FILE = "veltavo.config";

	private static final String CONFIG_FILE_HASH = "veltavo.config.hash";

	/**
	 * Three possible zip locations: readProperty and saveProperty choose the test path when test
	 * mode is on, else the portable path when portable, else the home-directory path.
	 */
	private static final String CONFIG_FILE_ZIP = System.getProperty("user.home") + File.separator
			+ CONFIG_ZIP_NAME + ".zip";

	private static final String CONFIG_FILE_ZIP_PORTABLE = System.getProperty("user.dir") + File.separator
			+ "config" + File.separator + CONFIG_ZIP_NAME + ".zip";

	private static final String CONFIG_FILE_ZIP_TEST = System.getProperty("user.dir") + File.separator
			+ "src" + File.separator + "test" + File.separator + "resources" + File.separator
			+ "config" + File.separator + CONFIG_ZIP_NAME + ".zip";

	/**
	 * Must stay below the path constants: the constructor reads them, and non-constant static
	 * fields declared after this line would still be null while init runs.
	 */
	private static VeltavoPropertyProvider instance = new VeltavoPropertyProvider();

	private Configuration configuration = null;

	/**
	 * Filled only by init from each profile's getSimpleModeProfile type. A field stays null when
	 * no profile carries that type, and when several do, the last one in list order wins.
	 */
	private Profile simpleModeProfile = null;
	private Profile simpleModeWithTimestampProfile = null;
	private Profile extendProfile = null;

	private VeltavoPropertyProvider() {
		init();
	}

	/**
	 * Load errors never leave the constructor: the exception text is handed to
	 * ConfigurationUtils.setLoadErrorMessage and startup continues with defaults.
	 */
	private void init() {
		try {
			readProperty();
		} catch (ConfigurationException e) {
			LOGGER.error("Nem lehet betölteni a property fájlt [" + CONFIG_FILE_ZIP + "]");
			ConfigurationUtils.setLoadErrorMessage(e.getMessage());
		}

		// configuration is still null here when the zip does not exist, because readProperty
		// swallows FileNotFoundException, or when loading threw.
		if (this.configuration == null) {
			this.configuration = DefaultConfiguration.getEmptyConfiguration();
		}

		/*
		 * Profilok helyes settelése, nevek módosítása
		 */
		for (Profile profile : configuration.getProfiles()) {
			// Only exact matches of the bare name are renamed, so a profile already carrying the
			// suffixed name is left alone.
			if (profile.getName().equals("Egyszerű üzemmód")) {
				profile.setName("Egyszerű üzemmód aláírásprofil");
			} else if (profile.getName().equals("Egyszerű üzemmód időbélyeggel")) {
				profile.setName("Egyszerű üzemmód időbélyeggel aláírásprofil");
			}

			if (null != profile.getSimpleModeProfile()) {
				switch (profile.getSimpleModeProfile()) {
				case SIMPLE_MODE:
					simpleModeProfile = profile;
					break;
				case SIMPLE_MODE_WITH_TIMESTAMP:
					simpleModeWithTimestampProfile = profile;
					break;
				case EXTEND:
					extendProfile = profile;
					break;
				default:
					break;
				}
			}
		}

		TimestampProfile timestampProfile = null;

		// Picks the last simple-mode timestamp profile whose URL differs from getNiszTimeStampURL
		// and whose type is null or GOVCA_ESZIG; a null URL also counts as different.
		for (TimestampProfile tsProfile : configuration.getTimestampProfiles()) {
			if (tsProfile.getName().equals("Egyszerű üzemmód")) {
				tsProfile.setName("Egyszerű üzemmód időbélyegprofil");
			}
			if (tsProfile.isSimpleModeTimestampProfile()) {
				if (!VeltavoSystemPropertyProvider.getInstance().getNiszTimeStampURL()
						.equals(tsProfile.getTimestampURL())) {
					// Ha NISZ idobelyeg, azt nem irhatom at
					if (tsProfile.getTimestampProfileType() == null || tsProfile.getTimestampProfileType() == TimestampProfileType.GOVCA_ESZIG) {
						timestampProfile = tsProfile;
					}
				}

			}
		}
		// The chosen profile takes the URL and truststore of the first simple-mode timestamp
		// profile in a fresh default configuration, and its type is forced to GOVCA_ESZIG. If the
		// defaults have no such profile, it is left unchanged.
		if (timestampProfile != null) {
			for (TimestampProfile tsp : DefaultConfiguration.getEmptyConfiguration().getTimestampProfiles()) {
				if (tsp.isSimpleModeTimestampProfile()) {
					timestampProfile.setTimestampURL(tsp.getTimestampURL());
					timestampProfile.setTruststoreFile(tsp.getTruststoreFile());
					timestampProfile.setTimestampProfileType(TimestampProfileType.GOVCA_ESZIG);
					LOGGER.debug("Timestamp profile setted!!!");
					break;
				}
			}
		}

		for (CertificateProfileHolder profile : configuration.getCertificateProfileHolders()) {
			if (profile.getName().equals("Egyszerű üzemmód")) {
				profile.setName("Egyszerű üzemmód tanúsítványprofil");
			}
		}

	}

	/**
	 * On success this replaces configuration and reapplies the proxy settings. A missing zip
	 * returns quietly and leaves configuration as it was, and every other failure surfaces as
	 * ConfigurationException.
	 */
	public void readProperty() throws ConfigurationException {
		int zipEntrysCount = 0;

		boolean portable = VeltavoSystemPropertyProvider.getInstance().isPortable();
		boolean testMode = VeltavoSystemPropertyProvider.getInstance().isTestMode();

		try (FileInputStream fin = new FileInputStream(
				testMode ? CONFIG_FILE_ZIP_TEST : portable ? CONFIG_FILE_ZIP_PORTABLE : CONFIG_FILE_ZIP);
				ZipInputStream zin = new ZipInputStream(fin);

				ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
				ByteArrayOutputStream hashBytes = new ByteArrayOutputStream();) {

			// the zip holds the configuration first, then its SHA-256 hash
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				// A third entry throws before any of its bytes are read, so a valid zip has at
				// most two entries.
				if (zipEntrysCount == 2) {
					LOGGER.warn("Too many files in config zip!!!");
					throw new ConfigurationException("Túl sok fájl van a config zip-ben!");
				}
				++zipEntrysCount;

				// Bytes are read one at a time until the end of the entry, and entries whose name
				// and position don't match are still drained so getNextEntry can advance.
				int value = zin.read();
				while (value != -1) {
					// Only the first entry named veltavo.config is kept as content; any other name
					// in that slot adds nothing, so the content stays empty and the later hash
					// check fails unless the second entry is also empty.
					if (zipEntrysCount == 1 && CONFIG_FILE.equals(ze.getName())) {
						contentBytes.write(value);
					} else if (zipEntrysCount == 2 && CONFIG_FILE_HASH.equals(ze.getName())) {
						hashBytes.write(value);
					}
					value = zin.read();
				}
				zin.closeEntry();
			}

			byte[] content = contentBytes.toByteArray();
			byte[] storedHash = hashBytes.toByteArray();

			// Example: a zip holding only veltavo.config gives a stored hash of length 0 against a
			// 32-byte digest, so Arrays.equals is false and loading is refused.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] actualHash = digest.digest(content);

			if (!Arrays.equals(storedHash, actualHash)) {
				LOGGER.warn("CONFIG_FILE megváltozott, ezért nem töltjük be");
				throw new ConfigurationException("Config file megváltozott, ezért nem töltjük be");
			}

			// The text is decoded as UTF-8 to match saveProperty's encoding. A document that is
			// not a Configuration fails the cast, and the generic catch below wraps that failure.
			this.configuration = (Configuration) XStreamUtils.objectFromXML(new String(content, "UTF-8"));

			// Proxy use is process-wide through ProxyProvider, so each successful load either
			// enables the stored proxy or explicitly disables it.
			ProxySettings proxySettings = this.configuration.getProxySettings();
			if (proxySettings != null && proxySettings.isUseProxy()) {
				ProxyProvider.useProxy(proxySettings);
			} else {
				ProxyProvider.dontUseProxy();
			}
		} catch (ConfigurationException ex) {
			throw ex;
		} catch (FileNotFoundException fileNotFoundException) {
			LOGGER.debug("Nincs még létrehozva konfigurációs fájl.");
		} catch (Exception ex) {
			LOGGER.warn("A konfigurációs fájl betöltése sikertelen", ex);
			throw new ConfigurationException("A konfigurációs fájl betöltése sikertelen");
		}
	}

	/**
	 * Writes the two entries in the order readProperty expects, with the hash taken over the same
	 * UTF-8 bytes as the content, so a saved file passes the check on the next load. An existing
	 * zip is overwritten.
	 */
	public void saveProperty() throws Exception {
		String xml = XStreamUtils.xmlFromObject(configuration);
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		boolean portable = VeltavoSystemPropertyProvider.getInstance().isPortable();
		boolean testMode = VeltavoSystemPropertyProvider.getInstance().isTestMode();

		if (portable) {
			// Only the portable location gets its config directory created; the other paths are
			// written into directories that must already exist.
			new File(CONFIG_FILE_ZIP_PORTABLE).getParentFile().mkdirs();
		}
		try (FileOutputStream fos = new FileOutputStream(
				testMode ? CONFIG_FILE_ZIP_TEST : portable ? CONFIG_FILE_ZIP_PORTABLE : CONFIG_FILE_ZIP);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ZipOutputStream zos = new ZipOutputStream(bos)) {
			ZipEntry entry = new ZipEntry(CONFIG_FILE);
			zos.putNextEntry(entry);
			zos.write(xml.getBytes("UTF-8"));
			zos.closeEntry();

			entry = new ZipEntry(CONFIG_FILE_HASH);
			zos.putNextEntry(entry);
			zos.write(digest.digest(xml.getBytes("UTF-8")));
			zos.closeEntry();

		}

		LOGGER.debug("Property saved: [" + CONFIG_FILE_ZIP + "]");
	}

	public static VeltavoPropertyProvider getInstance() {
		return instance;
	}

	public static void reloadProvider() {
		instance = new VeltavoPropertyProvider();
	}

	/**
	 * In expert mode the user's selected profile is returned. Otherwise the profile cached by init
	 * is returned, which is null if no profile carried the matching type.
	 */
	public Profile getProfile() {
		if (configuration.isExpertMode()) {
			return configuration.getSelectedProfile();
		}
		if (configuration.isSimpleTimestampedMode()) {
			return this.simpleModeWithTimestampProfile;
		} else {
			return this.simpleModeProfile;
		}
	}

	public Profile getProfileForExtend() {
		return extendProfile;
	}

	/**
	 * The fallback is the last profile named exactly "Egyszerű üzemmód". Outside expert mode that
	 * fallback is always returned, and in expert mode the first profile with isSelected wins, with
	 * the fallback used only when none is selected.
	 */
	public VisualSignatureProfile getSelectedVisualSignatureProfile() {
		VisualSignatureProfile simpleVisualSignatureProfile = null;
		for (VisualSignatureProfile profile : this.configuration.getVisualSignatureSettingsProfiles()) {
			if (profile.getName().equals("Egyszerű üzemmód")) {
				simpleVisualSignatureProfile = profile;
			}
		}
		if (!configuration.isExpertMode()) {
			return simpleVisualSignatureProfile;
		}
		for (VisualSignatureProfile profile : this.configuration.getVisualSignatureSettingsProfiles()) {
			if (profile.isSelected()) {
				return profile;
			}
		}
		return simpleVisualSignatureProfile;
	}

	/**
	 * Replacement is remove-then-append, so the new profile ends up last in the list rather than
	 * in the old one's position.
	 */
	public void saveSelectedVisualSignatureProfile(VisualSignatureProfile visualSignatureProfile) {
		VisualSignatureProfile oldSelected = this.getSelectedVisualSignatureProfile();

		this.removeVisualSignatureProfile(oldSelected);

		this.addVisualSignatureProfile(visualSignatureProfile);
	}

	public Configuration getConfiguration() {
		return this.configuration;
	}

	public void addTimestampProfile(TimestampProfile timestampProfile) {
		List<TimestampProfile> timestampProfiles = this.configuration.getTimestampProfiles();
		if (timestampProfiles == null) {
			timestampProfiles = new ArrayList<>();
			this.configuration.setTimestampProfiles(timestampProfiles);
		}
		timestampProfiles.add(timestampProfile);
	}

	/**
	 * Returns a new profile on each call without adding it to the configuration; the caller must
	 * pass it to addTimestampProfile to keep it.
	 */
	public TimestampProfile getTimestampProfileGovCAEszig() {
		TimestampProfile timestampProfile = new TimestampProfile();
		timestampProfile.setTimestampURL(VeltavoSystemPropertyProvider.getInstance().getNiszTimeStampURL());
		timestampProfile.setTruststoreFile("nisz_timestamp.jks");
		timestampProfile.setTimestampProfileType(TimestampProfileType.GOVCA_ESZIG);
		return timestampProfile;
	}

	public TimestampProfile getTimestampProfileGovCAAuthCert() {
		TimestampProfile timestampProfile = new TimestampProfile();
		// The configured GOVCA_AUTH_CERT_URL value is used unless it is null, empty or whitespace,
		// in which case the built-in address applies.
		timestampProfile.setTimestampURL(StringUtils.defaultIfBlank(VeltavoSystemPropertyProvider.getInstance().getValue(VeltavoConfig.GOVCA_AUTH_CERT_URL), "https://tsa.norrazo.gov.hu/ts"));
		timestampProfile.setTruststoreFile("nisz_timestamp.jks");
		timestampProfile.setTimestampProfileType(TimestampProfileType.GOVCA_AUTH_CERT);
		return timestampProfile;
	}

	/**
	 * Removal from the list uses equals. References are then cleared by name, so every
	 * file-extension property in every profile whose timestamp profile has the same name gets an
	 * EmptyTimestampProfile.
	 */
	public void removeTimestampProfile(TimestampProfile timestampProfile) {
		List<TimestampProfile> timestampProfiles = this.configuration.getTimestampProfiles();
		if (timestampProfiles != null) {
			timestampProfiles.remove(timestampProfile);
		}

		for (Profile profile : VeltavoPropertyProvider.getInstance().getConfiguration().getProfiles()) {
			for (FileExtensionSigningProperty fileExtensionSigningProperty : profile.getFileSigningProperty()
					.values()) {
				// Each FileExtensionSigningProperty needs a non-null timestamp profile here, or
				// this line throws NullPointerException.
				if (fileExtensionSigningProperty.getTimestampProfile().getName() != null
						&& fileExtensionSigningProperty.getTimestampProfile().getName()
								.equals(timestampProfile.getName())) {
					fileExtensionSigningProperty.setTimestampProfile(new EmptyTimestampProfile());
				}
			}
		}
	}

	/**
	 * Mirrors removeTimestampProfile: matching references are cleared by name and replaced with a
	 * blank CertificateProfileHolder, and each property needs a non-null holder.
	 */
	public void removeCertificateProfile(CertificateProfileHolder certificateProfileHolder) {
		List<CertificateProfileHolder> certificateProfileHolders = this.configuration.getCertificateProfileHolders();
		if (certificateProfileHolders != null) {
			certificateProfileHolders.remove(certificateProfileHolder);
		}

		for (Profile profile : VeltavoPropertyProvider.getInstance().getConfiguration().getProfiles()) {
			for (FileExtensionSigningProperty fileExtensionSigningProperty : profile.getFileSigningProperty()
					.values()) {
				if (fileExtensionSigningProperty.getCertificateProfileHolder().getName() != null
						&& fileExtensionSigningProperty.getCertificateProfileHolder().getName()
								.equals(certificateProfileHolder.getName())) {
					fileExtensionSigningProperty.setCertificateProfileHolder(new CertificateProfileHolder());
				}
			}
		}
	}

	public void addVisualSignatureProfile(VisualSignatureProfile vsProfile) {
		List<VisualSignatureProfile> visualSignatureProfiles = this.configuration
				.getVisualSignatureSettingsProfiles();
		if (visualSignatureProfiles == null) {
			visualSignatureProfiles = new ArrayList<>();
			this.configuration.setVisualSignatureSettingsProfiles(visualSignatureProfiles);
		}
		visualSignatureProfiles.add(vsProfile);
	}

	public void removeVisualSignatureProfile(VisualSignatureProfile profile) {
		List<VisualSignatureProfile> profiles = this.configuration.getVisualSignatureSettingsProfiles();
		if (profiles != null) {
			profiles.remove(profile);
		}
	}

	public void addCertificateProfile(CertificateProfileHolder certificateProfileHolder) {
		List<CertificateProfileHolder> certificateProfileHolders = this.configuration
				.getCertificateProfileHolders();
		if (certificateProfileHolders == null) {
			certificateProfileHolders = new ArrayList<>();
			this.configuration.setCertificateProfileHolders(certificateProfileHolders);
		}
		certificateProfileHolders.add(certificateProfileHolder);
	}

	public void addProfile(Profile profile) {
		List<Profile> profiles = this.configuration.getProfiles();
		if (profiles == null) {
			profiles = new ArrayList<>();
			this.configuration.setProfiles(profiles);
		}
		profiles.add(profile);
	}

	/**
	 * The returned copy is not added to the profile list; callers must pass it to addProfile. The
	 * map is new, but its values are the same FileExtensionSigningProperty objects, so editing one
	 * through the copy also changes the source profile.
	 */
	public Profile copyProfile(Profile profile, String name) {
		List<Profile> profiles = this.configuration.getProfiles();
		if (profiles == null) {
			profiles = new ArrayList<>();
			this.configuration.setProfiles(profiles);
		}

		Profile newProfile = new Profile();

		if (profile.getFileSigningProperty() != null) {
			Map<String, FileExtensionSigningProperty> fileSigningProperty = new HashMap<String, FileExtensionSigningProperty>();
			for (Map.Entry<String, FileExtensionSigningProperty> entry : profile.getFileSigningProperty().entrySet()) {
				fileSigningProperty.put(entry.getKey(), entry.getValue());
			}
			newProfile.setFileSigningProperty(fileSigningProperty);
		}

		newProfile.setName(name);
		// Type OTHER keeps the copy from being cached by init as a simple-mode or extend profile
		// after a reload.
		newProfile.setSimpleModeProfile(ProfileType.OTHER);

		return newProfile;
	}

	/**
	 * The rename is refused when any profile already has the name, including the profile itself,
	 * so renaming to the current name only logs. The target is matched by identity, not equals.
	 */
	public void renameProfile(Profile profile, String name) {
		if (name != null) {
			List<Profile> profiles = this.configuration.getProfiles();
			if (profiles != null) {
				boolean isAlreadyExist = false;
				for (Profile pro : profiles) {
					if (pro.getName().equals(name)) {
						isAlreadyExist = true;
						break;
					}
				}

				if (!isAlreadyExist) {
					for (Profile pro : profiles) {
						if (pro == profile) {
							pro.setName(name);
						}
					}
				} else {
					LOGGER.info("Nem lehet átnevezni a profilt, mert már ilyen néven van egy másik profil.");
				}
			}
		}
	}

	public void removeProfile(Profile profile) {
		List<Profile> profiles = this.configuration.getProfiles();
		if (profiles != null) {
			profiles.remove(profile);
		}
	}

	public void saveProfileFileExtensionSigningProperty(Profile profile,
			Map<String, FileExtensionSigningProperty> extensions) {
		profile.setFileSigningProperty(extensions);
	}

	public void addProxySettings(ProxySettings proxySettings) {
		this.configuration.setProxySettings(proxySettings);
	}

	public void setGeneralSettings(GeneralSettings generalSettings) {
		this.configuration.setGeneralSettings(generalSettings);
	}

	public void setEKATSettings(EKATSettings eKATSettings) {
		this.configuration.setEKATSettings(eKATSettings);
	}

	public void addDirectoryCheckExtension(String extension) {
		List<String> directoryCheckExtensions = this.configuration.getDirectoryCheckExtensions();
		if (directoryCheckExtensions == null) {
			// When no list is stored, the defaults are used as the starting point, so the first
			// added extension is saved together with the default ones. Duplicates are not checked.
			directoryCheckExtensions = DefaultConfiguration.getEmptyConfiguration().getDirectoryCheckExtensions();
		}
		directoryCheckExtensions.add(extension);
		this.configuration.setDirectoryCheckExtensions(directoryCheckExtensions);
	}

	public void removeDirectoryCheckExtension(String extension) {
		List<String> directoryCheckExtensions = this.configuration.getDirectoryCheckExtensions();
		if (directoryCheckExtensions != null) {
			directoryCheckExtensions.remove(extension);
		}
	}

	/**
	 * Returns null when serialization fails, because the exception is discarded.
	 */
	public String dumpConfiguration() {
		String xml = null;
		try {
			xml = XStreamUtils.xmlFromObject(configuration);
		} catch (Exception ignored) {
		}
		return xml;
	}

}
