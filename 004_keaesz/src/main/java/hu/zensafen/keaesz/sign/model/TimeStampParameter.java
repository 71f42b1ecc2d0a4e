/*
 * Carries the settings for obtaining a timestamp: the service URL, an optional trust store and key
 * store, each given as a file, a password and a StoreType, and, for NISZ, a separate SignRequest.
 * Only the URL is set at construction, and every other field stays null until its setter runs.
 * Because the class is Serializable, the nested SignRequest, itself Serializable, is written out
 * with it.
 */
package hu.zensafen.keaesz.sign.model;

import java.io.File;
import java.io.Serializable;

public class TimeStampParameter implements Serializable {

    private static final long serialVersionUID = 3223704508718461767L;

    private String timestampUrl;

    private File trustStorePath;

    /**
     * Held as a plain String, so it is serialized along with the rest of the object.
     */
    private String trustStorePassword;

    private StoreType trustStoreType;


    private File keyStorePath;

    private String keyStorePassword;

    private StoreType keyStoreType;

    /**
     * in case of NISZ timestamping
     */
    private SignRequest timestampSignRequest;


    /**
     * There is no no-argument constructor, so every instance starts from a URL, though a null
     * value is stored without any check.
     */
    public TimeStampParameter(String timestampUrl){
        this.timestampUrl = timestampUrl;
    }

    public String getTimestampUrl() {
        return timestampUrl;
    }

    public void setTimestampUrl(String timestampUrl) {
        this.timestampUrl = timestampUrl;
    }

    public File getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(File trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public StoreType getTrustStoreType() {
        return trustStoreType;
    }

    public void setTrustStoreType(StoreType trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public File getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(File keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public StoreType getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(StoreType keyStoreType) {
        this.keyStoreType = keyStoreType;
    }


    public SignRequest getTimestampSignRequest() {
        return timestampSignRequest;
    }

    public void setTimestampSignRequest(SignRequest timestampSignRequest) {
        this.timestampSignRequest = timestampSignRequest;
    }
}
