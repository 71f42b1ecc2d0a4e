/*
 * A serializable settings model that holds proxy, general and EKAT settings, several profile
 * lists, the selected profile, mode flags and the last browsed directory. Each list setter copies
 * its argument into a new ArrayList, so later changes to the caller's list do not reach this
 * object, while each list getter returns the stored list itself. Some getters supply defaults when
 * a value is unset: EKAT settings are created and kept, directory-check extensions are taken from
 * DefaultConfiguration's empty configuration and kept, and visual signature profiles are fetched
 * from it on every call without being stored.
 */
package hu.zensafen.keaesz.standalone.model;

import hu.zensafen.keaesz.standalone.config.DefaultConfiguration;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Configuration implements Serializable {

	/**
	 * Java serialization checks this value, so changing it makes instances serialized under the
	 * current value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 6471521605528062319L;

	private String version;

	private Date modifiedDate;

	private ProxySettings proxySettings;

	private GeneralSettings generalSettings;

	private List<Profile> profiles;

	private List<TimestampProfile> timestampProfiles;

	// Actually, stores list of  CertificateProfileHolders
	private List<CertificateProfileHolder> certificateProfileHolders;

	private List<String> directoryCheckExtensions;

	private Profile selectedProfile;

	private boolean expertMode;

	private boolean bundleMode;

	private boolean simpleTimestampedMode;

	private boolean simpleTimestampedModeAvailable;

	private File lastBrowsedDirectory;

	private List<VisualSignatureProfile> visualSignatureSettingsProfiles;
	
	private EKATSettings eKATSettings;

	private String extraData;

	/**
	 * Creates and stores an empty EKATSettings on the first read, so this getter never returns
	 * null and changes made to the returned object stay in this configuration. After
	 * setEKATSettings(null), the next read creates a fresh instance.
	 */
	public EKATSettings getEKATSettings() {
		if (eKATSettings == null) {
			eKATSettings = new EKATSettings();
		}
		return eKATSettings;
	}

	public void setEKATSettings(EKATSettings eKATSettings) {
		this.eKATSettings = eKATSettings;
	}

	public boolean isSimpleTimestampedModeAvailable() {
		return simpleTimestampedModeAvailable;
	}

	public void setSimpleTimestampedModeAvailable(boolean simpleTimestampedModeAvailable) {
		this.simpleTimestampedModeAvailable = simpleTimestampedModeAvailable;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public ProxySettings getProxySettings() {
		return proxySettings;
	}

	public void setProxySettings(ProxySettings proxySettings) {
		this.proxySettings = proxySettings;
	}

	public GeneralSettings getGeneralSettings() {
		return generalSettings;
	}

	public void setGeneralSettings(GeneralSettings generalSettings) {
		this.generalSettings = generalSettings;
	}

	public List<Profile> getProfiles() {
		return profiles;
	}

	public void setProfiles(List<Profile> profiles) {
		// The ArrayList copy constructor throws NullPointerException for a null argument, so none
		// of the list setters accepts null.
		this.profiles = new ArrayList<Profile>(profiles);
	}

	public List<TimestampProfile> getTimestampProfiles() {
		return timestampProfiles;
	}

	public void setTimestampProfiles(List<TimestampProfile> timestampProfiles) {
		this.timestampProfiles = new ArrayList<TimestampProfile>(timestampProfiles);
	}

	public List<CertificateProfileHolder> getCertificateProfileHolders() {
		return certificateProfileHolders;
	}

	public void setCertificateProfileHolders(List<CertificateProfileHolder> certificateProfiles) {
		this.certificateProfileHolders = new ArrayList<CertificateProfileHolder>(certificateProfiles);
	}

	public List<String> getDirectoryCheckExtensions() {
		// Once filled from the default configuration, the list is stored, so later calls return
		// the same list and skip the lookup.
		if (directoryCheckExtensions == null) {
			directoryCheckExtensions = DefaultConfiguration.getEmptyConfiguration().getDirectoryCheckExtensions();
		}
		return directoryCheckExtensions;
	}

	public void setDirectoryCheckExtensions(List<String> directoryCheckExtensions) {
		this.directoryCheckExtensions = new ArrayList<String>(directoryCheckExtensions);
	}

	public Profile getSelectedProfile() {
		return selectedProfile;
	}

	public void setSelectedProfile(Profile selectedProfile) {
		this.selectedProfile = selectedProfile;
	}

	public boolean isExpertMode() {
		return expertMode;
	}

	public void setExpertMode(boolean expertMode) {
		this.expertMode = expertMode;
	}

	public boolean isBundleMode() {
		return bundleMode;
	}

	public void setBundleMode(boolean bundleMode) {
		this.bundleMode = bundleMode;
	}

	/**
	 * Expert mode overrides the stored flag: the method returns false while expertMode is true.
	 * The stored simpleTimestampedMode value is kept, so turning expert mode off brings back the
	 * earlier answer.
	 */
	public boolean isSimpleTimestampedMode() {
		if (expertMode) {
			return false;
		}
		return simpleTimestampedMode;
	}

	public void setSimpleTimestampedMode(boolean simpleTimestampedMode) {
		this.simpleTimestampedMode = simpleTimestampedMode;
	}

	public File getLastBrowsedDirectory() {
		return lastBrowsedDirectory;
	}

	public void setLastBrowsedDirectory(File lastBrowsedDirectory) {
		this.lastBrowsedDirectory = lastBrowsedDirectory;
	}

	public List<VisualSignatureProfile> getVisualSignatureSettingsProfiles() {
		// Unlike directoryCheckExtensions, the default is returned but not stored, so each call
		// made while the field is unset fetches it again, and changes to that list are not kept in
		// this object.
		if (visualSignatureSettingsProfiles == null) {
			return DefaultConfiguration.getEmptyConfiguration().getVisualSignatureSettingsProfiles();
		}
		return visualSignatureSettingsProfiles;
	}

	public void setVisualSignatureSettingsProfiles(List<VisualSignatureProfile> visualSignatureSettings) {
		this.visualSignatureSettingsProfiles = new ArrayList<VisualSignatureProfile>(visualSignatureSettings);
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
