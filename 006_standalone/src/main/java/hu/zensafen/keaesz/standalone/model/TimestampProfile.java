/*
 * Serializable settings for reaching a timestamp service: URL, credentials, truststore and
 * keystore locations, a type and a simple-mode flag. The three passwords are transient and are
 * lost on serialization. The truststore and keystore password getters refill them on demand. The
 * keystore getter first tries a saved encrypted copy from the configuration, checks it by opening
 * the keystore, and otherwise asks the user through a dialog. isSame compares the non-transient
 * fields plus the service password, but not the two file passwords.
 */
package hu.zensafen.keaesz.standalone.model;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.utils.EncryptDecryptUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampProfile implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimestampProfile.class);
    private static final long serialVersionUID = -4755020795064364469L;

    private String name;

    private String timestampURL;

    private String username;
    
    private TimestampProfileType timestampProfileType;

    /**
     * Transient, so it is null after deserialization, and unlike the file passwords its getter
     * never prompts.
     */
    private transient String password;

    private String truststoreFile;

    private transient String truststoreFilePassword;

    private String keystoreFile;

    private boolean simpleModeTimestampProfile;

    private transient String keystoreFilePassword;
    
    /**
     * A new profile starts with type OTHER.
     */
    public TimestampProfile() {
        this.setTimestampProfileType(TimestampProfileType.OTHER);
    }

    public TimestampProfileType getTimestampProfileType() {
        return timestampProfileType;
    }

    public void setTimestampProfileType(TimestampProfileType timestampProfileType) {
        this.timestampProfileType = timestampProfileType;
    }
    
    @Override
    public String toString() {
        // The text form is the name alone, which is null until setName is called.
        return this.name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTimestampURL() {
        return timestampURL;
    }

    public void setTimestampURL(String timestampURL) {
        this.timestampURL = timestampURL;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTruststoreFile() {
        return truststoreFile;
    }

    public void setTruststoreFile(String truststoreFile) {
        this.truststoreFile = truststoreFile;
    }

    /**
     * Lazy getter: a blank cached value (null, empty or whitespace only) opens a password dialog
     * labelled with the truststore path. The dialog's result is cached in this instance for later
     * calls.
     */
    public String getTruststoreFilePassword() {
        if (StringUtils.isBlank(truststoreFilePassword)) {
            truststoreFilePassword = FXPopupManager.showPasswordInputDialog(getTruststoreFile());
        }
        return truststoreFilePassword;
    }

    public void setTruststoreFilePassword(String truststoreFilePassword) {
        this.truststoreFilePassword = truststoreFilePassword;
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public boolean isSimpleModeTimestampProfile() {
        return simpleModeTimestampProfile;
    }

    public void setSimpleModeTimestampProfile(boolean simpleModeProfile) {
        this.simpleModeTimestampProfile = simpleModeProfile;
    }

    /**
     * Resolves the keystore password in up to three steps, each run only while the cached value is
     * still blank. First it decrypts a saved copy from the configuration's extra data, and that
     * copy is kept only if it opens the keystore. Otherwise it asks the user and, for
     * GOVCA_AUTH_CERT profiles with EKAT enabled, saves an encrypted copy back. A non-blank cached
     * value is returned at once without any check.
     */
    public String getKeystoreFilePassword() {
        if (StringUtils.isBlank(keystoreFilePassword)) {
            try {
                // The saved copy is read only when EKAT is enabled and the configuration holds
                // extra data. Any failure here is logged and leaves the password blank, so the
                // dialog step runs.
                if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled() && VeltavoPropertyProvider.getInstance().getConfiguration().getExtraData() != null) {
                    ExtraData extraData = EncryptDecryptUtils.getExtraData(VeltavoPropertyProvider.getInstance().getConfiguration().getExtraData());
                    if (extraData != null) {
                    	keystoreFilePassword = EncryptDecryptUtils.decryptAsString(extraData.getTimestampPassword());
                    }
                }
			}
			catch (Exception e) {
				LOGGER.error("Nem lehet a már mentett jelszót kiolvasni!", e);
			}
          
            // A decrypted password is checked by loading the keystore file with the platform
            // default keystore type. A wrong password or an unreadable file makes the load throw.
            if (!StringUtils.isBlank(keystoreFilePassword)) {
                try {
                    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                    File file = new File(FileUtils.getCanonicalPath(keystoreFile));
                    try (InputStream is = new FileInputStream(file)) {
                        keystore.load(is, keystoreFilePassword.toCharArray());
                    }
                }
                catch (Exception e) {
                    LOGGER.error("Nem lehet a mentett jelszóval megnyitni a fájlt, kérjünk újat!", e);
                    // On failure both the cached password and the configuration's extra data are
                    // cleared, so the bad copy is not read again and the user is prompted below.
                    keystoreFilePassword = null;
                    VeltavoPropertyProvider.getInstance().getConfiguration().setExtraData(null);
                }
            }
          
            if (StringUtils.isBlank(keystoreFilePassword)) {
                // The dialog is labelled with the keystore path.
                keystoreFilePassword = FXPopupManager.showPasswordInputDialog(getKeystoreFile());

                try {
                    // The new ExtraData replaces any earlier one and carries only the timestamp
                    // password, stored as the Base64 text of the encrypted bytes.
                    if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled() && getTimestampProfileType() == TimestampProfileType.GOVCA_AUTH_CERT) {
                        ExtraData extraData = new ExtraData();
                        extraData.setTimestampPassword(Base64.getEncoder().encodeToString(EncryptDecryptUtils.encrypt(keystoreFilePassword)));
                        VeltavoPropertyProvider.getInstance().getConfiguration().setExtraData(EncryptDecryptUtils.getEncryptedExtraData(extraData));
                    }
				} catch (Exception e) {
					LOGGER.error("Error", e);
                    // An encryption failure is logged and shown as a warning but does not block:
                    // the password the user entered is still returned.
                    FXPopupManager.showWarning("A jelszó titkosítása nem sikerült!");
				}
            }
        }
        return keystoreFilePassword;
    }

    public void setKeystoreFilePassword(String keystoreFilePassword) {
        this.keystoreFilePassword = keystoreFilePassword;
    }
    
    /**
     * Field-by-field equality with null-safe string comparisons. It includes the service password
     * but leaves out the truststore and keystore passwords.
     */
    public boolean isSame(Object obj) {
    	if(obj instanceof TimestampProfile) {
    		
    		TimestampProfile other = (TimestampProfile) obj;
    		
        	return this.simpleModeTimestampProfile == other.isSimpleModeTimestampProfile() 
        			&& this.timestampProfileType == other.getTimestampProfileType() 
        			&& (this.keystoreFile != null ? this.keystoreFile.equals(other.getKeystoreFile()) : other.getKeystoreFile() == null)
        			&& (this.name != null ? this.name.equals(other.getName()) : other.getName() == null)
        			&& (this.password != null ? this.password.equals(other.getPassword()) : other.getPassword() == null)
        			&& (this.timestampURL != null ? this.timestampURL.equals(other.getTimestampURL()) : other.getTimestampURL() == null)
        			&& (this.truststoreFile != null ? this.truststoreFile.equals(other.getTruststoreFile()) : other.getTruststoreFile() == null)
        			&& (this.username != null ? this.username.equals(other.getUsername()) : other.getUsername() == null);
        	
    	}
    	
    	return false;
    }
}
