/*
 * Serializable signing profile that holds a name, a simple-mode category and a map from file
 * extension to per-extension signing settings, where "*" is the catch-all key that SignableFile
 * falls back to. isSame compares two profiles field by field and hands each map entry to that
 * entry's own isSame.
 */
package hu.zensafen.keaesz.standalone.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Profile implements Serializable {

    private static final long serialVersionUID = -3924978623056479332L;

    private String name;

    /**
     * Defaults to OTHER, so a newly built profile has a category even if none is ever set.
     */
    private ProfileType simpleModeProfile = ProfileType.OTHER;

    /**
     * Both constructors start this as an empty map, and isSame calls size() on it for both
     * profiles, so it must be non-null on each side.
     */
    private Map<String, FileExtensionSigningProperty> fileSigningProperty;

    public Profile() {
        fileSigningProperty = new HashMap<>();
    }

    public Profile(String name) {
        this.name = name;
        this.fileSigningProperty = new HashMap<>();
    }

    public ProfileType getSimpleModeProfile() {
        return simpleModeProfile;
    }

    public void setSimpleModeProfile(ProfileType simpleModeProfile) {
        this.simpleModeProfile = simpleModeProfile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

	public Map<String, FileExtensionSigningProperty> getFileSigningProperty() {
		return fileSigningProperty;
	}

	public void setFileSigningProperty(Map<String, FileExtensionSigningProperty> fileSigningProperty) {
		this.fileSigningProperty = fileSigningProperty;
	}
	
    /**
     * True only when obj is a Profile whose map has the same size, every key here maps to a
     * matching value on both sides, the category is identical and the names are equal or both
     * null. Same size plus every key here found there means the key sets match: {PDF, *} against
     * {PDF, XML} fails on "*". A null key, or a null value on either side, counts as a mismatch.
     */
    public boolean isSame(final Object obj) {
        if (obj instanceof Profile) {
            Profile other = (Profile) obj;

            boolean same = false;
            if (fileSigningProperty.size() == other.getFileSigningProperty().size()) {
                same = true;
                Map<String, FileExtensionSigningProperty> otherFileSigningProperty = other.getFileSigningProperty();
                for (String extension : fileSigningProperty.keySet()) {
                    // The flag is cleared without leaving the loop; nothing sets it back to true,
                    // so the result is the same.
                    if (extension == null || fileSigningProperty.get(extension) == null || otherFileSigningProperty.get(extension) == null || !fileSigningProperty.get(extension).isSame(otherFileSigningProperty.get(extension))) {
                        same = false;
                    }
                }
            }

            return same && this.simpleModeProfile == other.getSimpleModeProfile() && (this.name != null ? name.equals(other.getName()) : other.getName() == null);
        }
        return false;
    }
}
