/*
 * Observable model of one file in the signing list: selection and refusal flags, input and output
 * file, path, status message and the signing settings to apply. The settings come from a Profile.
 * The file-and-profile constructor picks the entry for the file's upper-cased extension and falls
 * back to "*", while the profile-only constructor looks up "*" alone. Whenever an entry is
 * applied, a missing certificate profile or timestamp profile is replaced by an empty object, so
 * those two properties hold non-null values. Every value sits in a JavaFX property so views can
 * bind to it.
 */
package hu.zensafen.keaesz.standalone.model;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SignableFile {
	
    /**
     * The file-based constructors set checked and refuse to false explicitly. The profile-only
     * constructor leaves them at the property default, which is also false.
     */
    private final BooleanProperty checked;
    private final BooleanProperty refuse;
    private final ObjectProperty<File> file;
    private final ObjectProperty<File> outputFile;
    private final StringProperty path;
    private final ObjectProperty<CertificateProfileHolder> certificateProfileHolder;
    private final ObjectProperty<KeaeszSignatureLevel> signatureLevel;
    private final ObjectProperty<TimestampProfile> timestampProfile;
    private final ObjectProperty<KeaeszDigestAlgorithm> digestAlgorithm;
    private final ObjectProperty<KeaeszSignaturePackaging> packaging;
    private final StringProperty message;

    /**
     * Builds an entry with no signing settings, so all settings properties stay null and
     * getCertificateProfile needs a holder set first. file must be non-null, because its absolute
     * path is read straight away.
     */
    public SignableFile(File file) {
        this.checked = new SimpleBooleanProperty();
        this.refuse = new SimpleBooleanProperty();
        this.path = new SimpleStringProperty();
        this.certificateProfileHolder = new SimpleObjectProperty();
        this.signatureLevel = new SimpleObjectProperty();
        this.timestampProfile = new SimpleObjectProperty();
        this.digestAlgorithm = new SimpleObjectProperty();
        this.packaging = new SimpleObjectProperty();
        this.message = new SimpleStringProperty();
        this.file = new SimpleObjectProperty();
        this.outputFile = new SimpleObjectProperty();
        setChecked(false);
        setRefuse(false);
        setFile(file);
        setPath(file.getAbsolutePath());
	}

    /**
     * Builds a file-less entry carrying the profile's "*" settings. file, outputFile and path stay
     * null. If the profile has no "*" entry, every setting also stays null.
     */
    public SignableFile(Profile profile) {
        this.checked = new SimpleBooleanProperty();
        this.refuse = new SimpleBooleanProperty();
        this.path = new SimpleStringProperty();
        this.certificateProfileHolder = new SimpleObjectProperty();
        this.signatureLevel = new SimpleObjectProperty();
        this.timestampProfile = new SimpleObjectProperty();
        this.digestAlgorithm = new SimpleObjectProperty();
        this.packaging = new SimpleObjectProperty();
        this.message = new SimpleStringProperty();
        this.file = new SimpleObjectProperty();
        this.outputFile = new SimpleObjectProperty();

    	String extension = "*";
        FileExtensionSigningProperty fileExtensionSigningProperty = profile.getFileSigningProperty().get(extension);
        if (fileExtensionSigningProperty != null) {
            // The profile's holder is reused only when it actually wraps a certificate profile.
            // Otherwise a fresh empty holder is set, so the property never ends up null.
            if (fileExtensionSigningProperty.getCertificateProfileHolder() != null && fileExtensionSigningProperty.getCertificateProfileHolder().getCertificateProfile() != null) {
                setCertificateProfileHolder(fileExtensionSigningProperty.getCertificateProfileHolder());
            } else {
                setCertificateProfileHolder(new CertificateProfileHolder());
            }
            // Level, digest algorithm and packaging are copied as they are and may be null.
            setSignatureLevel(fileExtensionSigningProperty.getKeaeszSignatureLevel());
            if (fileExtensionSigningProperty.getTimestampProfile() != null) {
                setTimestampProfile(fileExtensionSigningProperty.getTimestampProfile());
            } else {
                // An EmptyTimestampProfile is set instead of null, so readers of the timestamp
                // property always get an object.
                setTimestampProfile(new EmptyTimestampProfile());
            }
            setDigestAlgorithm(fileExtensionSigningProperty.getKeaeszDigestAlgorithm());
            setPackaging(fileExtensionSigningProperty.getKeaeszSignaturePackaging());
        }
    }
    
    /**
     * Applies the profile entry that fits this file. The lookup tries the upper-cased extension
     * first, then "*": "Report.Xml" looks up "XML", and if that key is absent it uses "*". The
     * profile must hold an entry under one of these two keys.
     */
    public SignableFile(File file, Profile profile) {
        this.checked = new SimpleBooleanProperty();
        this.refuse = new SimpleBooleanProperty();
        this.path = new SimpleStringProperty();
        this.certificateProfileHolder = new SimpleObjectProperty();
        this.signatureLevel = new SimpleObjectProperty();
        this.timestampProfile = new SimpleObjectProperty();
        this.digestAlgorithm = new SimpleObjectProperty();
        this.packaging = new SimpleObjectProperty();
        this.message = new SimpleStringProperty();
        this.file = new SimpleObjectProperty();
        this.outputFile = new SimpleObjectProperty();
        setChecked(false);
        setRefuse(false);
        setFile(file);
        setPath(file.getAbsolutePath());

        String extension = "*";
        // A dot at index 0 of the file name, as in ".profile", is not treated as an extension
        // separator, so such names use "*". Example: "/a/doc.pdf" gives "PDF".
        int extensionSeparator = file.getName().lastIndexOf(".");
        if (extensionSeparator > 0) {
            // Only the text after the last dot counts. "archive.tar.gz" gives "GZ", and "file."
            // gives the empty string, which is then looked up as a key in its own right.
            extension = file.getName().substring(extensionSeparator + 1).toUpperCase();
        }

        FileExtensionSigningProperty fileExtensionSigningProperty = profile.getFileSigningProperty().get(extension);
        // When no extension-specific settings exist, the catch-all entry is used.
        if (fileExtensionSigningProperty == null) {
            fileExtensionSigningProperty = profile.getFileSigningProperty().get("*");
        }
        // Same holder, timestamp and copy rules as the profile-only constructor, applied to the
        // chosen entry.
        if (fileExtensionSigningProperty.getCertificateProfileHolder() != null && fileExtensionSigningProperty.getCertificateProfileHolder().getCertificateProfile() != null) {
            setCertificateProfileHolder(fileExtensionSigningProperty.getCertificateProfileHolder());
        } else {
            setCertificateProfileHolder(new CertificateProfileHolder());
        }
        setSignatureLevel(fileExtensionSigningProperty.getKeaeszSignatureLevel());
        if (fileExtensionSigningProperty.getTimestampProfile() != null) {
            setTimestampProfile(fileExtensionSigningProperty.getTimestampProfile());
        } else {
            setTimestampProfile(new EmptyTimestampProfile());
        }
        setDigestAlgorithm(fileExtensionSigningProperty.getKeaeszDigestAlgorithm());
        setPackaging(fileExtensionSigningProperty.getKeaeszSignaturePackaging());
    }

    public BooleanProperty checkedProperty() {
        return checked;
    }

    /**
     * Unwraps the property's primitive value, so the Boolean returned is never null.
     */
    public Boolean isChecked() {
        return checked.get();
    }

    /**
     * The Boolean is auto-unboxed on the way into the property, so passing null throws a
     * NullPointerException.
     */
    public final void setChecked(Boolean value) {
        checked.set(value);
    }

    public BooleanProperty refuseProperty() {
        return refuse;
    }

    public Boolean isRefuse() {
        return refuse.get();
    }

    public final void setRefuse(Boolean value) {
        refuse.set(value);
    }

    public StringProperty pathProperty() {
        return path;
    }

    /**
     * Final because the constructors call setPath; the same holds for the other final setters used
     * during construction.
     */
    public final String getPath() {
        return path.get();
    }

    public final void setPath(String path) {
        this.path.set(path);
    }

    /**
     * Status text for the file. Nothing in this class sets it, so it is null until a caller
     * assigns one.
     */
    public StringProperty messageProperty() {
        return message;
    }

    public String getMessage() {
        return this.message.get();
    }

    public final void setMessage(String message) {
        this.message.set(message);
    }

	public ObjectProperty<File> fileProperty() {
		return file;
	}
	
    public File getFile() {
        return this.file.get();
    }
	
    public final void setFile(File file) {
    	this.file.set(file);
    }
    
	public ObjectProperty<File> outputFileProperty() {
		return outputFile;
	}
	
    public File getOutputFile() {
        return this.outputFile.get();
    }
	
    /**
     * No constructor sets the output file; it stays null until a caller assigns it.
     */
    public final void setOutputFile(File file) {
        this.outputFile.set(file);
    }
    public ObjectProperty<KeaeszDigestAlgorithm> digestAlgorithmProperty() {
        return digestAlgorithm;
    }

    public KeaeszDigestAlgorithm getDigestAlgorithm() {
        return this.digestAlgorithm.get();
    }

    public final void setDigestAlgorithm(KeaeszDigestAlgorithm keaeszDigestAlgorithm) {
        this.digestAlgorithm.set(keaeszDigestAlgorithm);
    }

    public ObjectProperty<TimestampProfile> timestampProfileProperty() {
        return timestampProfile;
    }

    public TimestampProfile getTimestampProfile() {
        return this.timestampProfile.get();
    }

    public final void setTimestampProfile(TimestampProfile timestampProfile) {
        this.timestampProfile.set(timestampProfile);
    }

    /**
     * Exposes the holder property, while the getter below returns the unwrapped CertificateProfile
     * rather than the holder.
     */
    public ObjectProperty<CertificateProfileHolder> certificateProfileProperty() {
        return certificateProfileHolder;
    }

    /**
     * Throws a NullPointerException when no holder is set, as after the File-only constructor. It
     * returns null when the holder was created empty.
     */
    public CertificateProfile getCertificateProfile() {
        return this.certificateProfileHolder.get().getCertificateProfile();
    }

    public final void setCertificateProfileHolder(CertificateProfileHolder certificateProfileHolder) {
        this.certificateProfileHolder.set(certificateProfileHolder);
    }

    public ObjectProperty<KeaeszSignatureLevel> signatureLevelProperty() {
        return signatureLevel;
    }

    public KeaeszSignatureLevel getSignatureLevel() {
        return this.signatureLevel.get();
    }

    public final void setSignatureLevel(KeaeszSignatureLevel signatureLevel) {
        this.signatureLevel.set(signatureLevel);
    }

    public ObjectProperty<KeaeszSignaturePackaging> packagingProperty() {
        return packaging;
    }

    public KeaeszSignaturePackaging getPackaging() {
        return this.packaging.get();
    }

    public final void setPackaging(KeaeszSignaturePackaging keaeszSignaturePackaging) {
        this.packaging.set(keaeszSignaturePackaging);
    }
}
