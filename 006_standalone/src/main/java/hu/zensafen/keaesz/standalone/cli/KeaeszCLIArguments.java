/*
 * Holds the command-line options exactly as they were given. The boolean flags are booleans, the
 * input files are a list of Strings, and every other value is a plain String, so nothing is
 * parsed, trimmed or range-checked here. A fresh object has every flag false and every reference
 * null. Each setter overwrites its field, so a later call for the same option wins. Input files
 * are the only multi-valued option: addInputFile appends to a list built on first use, while
 * setInputFiles replaces that list. No field depends on another, so values such as the visual
 * signature or proxy settings are stored whether or not their flag is set.
 */
package hu.zensafen.keaesz.standalone.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * A Keaesz Standalone CLI program parancssori argumentumainak a tárolását szolgáló osztály
 *
 */
public class KeaeszCLIArguments {

    /**
     * Both mode flags are independent and default to false; nothing in this class stops both, or
     * neither, from being set.
     */
    private boolean signMode;
    private boolean validateMode;
    /**
     * Stays null until setInputFiles or addInputFile is called, so reading it on a fresh object
     * gives null rather than an empty list.
     */
    private List<String> inputFiles;
    private String outputFile;
    private String originalFile;

    /**
     * The store type and the keystore, PKCS#11 and card fields are stored independently; setting
     * one never clears or checks another.
     */
    private String storeType;
    private String keystoreFile;
    private String keystorePassword;
    private String signingAlias;
    private String pkcs11DriverFile;
    /**
     * The slot index is a String, so a value like "2" or a non-number is stored unchanged, with no
     * conversion in this class.
     */
    private String pkcs11SlotIndex;
    private String cardManagementPassword;

    /**
     * Kept as text here, while KeaeszCLISignParameters holds the same three options as typed model
     * values.
     */
    private String signatureLevel;
    private String signaturePackaging;
    private String digestAlgorithm;

    /**
     * The visual-signature values below are stored even when this flag is false, so they alone do
     * not show whether the option is in use.
     */
    private boolean visualSignatureRequired;
    private String visualSignaturePage;
    /**
     * Page, X, Y and text size are also Strings: an X of "100" and a Y of "abc" are both stored as
     * given.
     */
    private String visualSignatureX;
    private String visualSignatureY;
    private String visualSignatureText;
    private String visualSignatureTextColor;
    private String visualSignatureTextSize;
    private String visualSignatureTextPosition;
    private String visualSignatureImageFile;

    /**
     * The timestamp group has the server URL with its credentials, plus a type, file and password
     * for both a truststore and a keystore; each of these values is set on its own.
     */
    private boolean timestampRequired;
    private String timestampURL;
    private String timestampUsername;
    private String timestampPassword;
    private String timestampTruststoreType;
    private String timestampTruststoreFile;
    private String timestampTruststorePassword;
    private String timestampKeystoreType;
    private String timestampKeystoreFile;
    private String timestampKeystorePassword;
    /**
     * Independent of timestampRequired; both default to false and can be set in any order.
     */
    private boolean timestampSignRequired;

    /**
     * Like the other flags, this neither clears nor requires the proxy URL, port or credentials.
     */
    private boolean proxyRequired;
    private String proxyURL;
    /**
     * The port is text, so "8080" and an empty string are both stored as they are.
     */
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;


    public boolean isSignMode() {
        return signMode;
    }

    public void setSignMode(boolean signMode) {
        this.signMode = signMode;
    }

    public boolean isValidateMode() {
        return validateMode;
    }

    public void setValidateMode(boolean validateMode) {
        this.validateMode = validateMode;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes the caller makes through it
     * appear in later reads and in later addInputFile calls.
     */
    public List<String> getInputFiles() {
        return inputFiles;
    }

    /**
     * Keeps the given reference without copying. Passing null returns the field to its unset
     * state, after which addInputFile starts a new list.
     */
    public void setInputFiles(List<String> inputFiles) {
        this.inputFiles = inputFiles;
    }

    /**
     * Appends one path and keeps both order and duplicates: on a fresh object, adding "a.pdf" and
     * then "b.pdf" gives [a.pdf, b.pdf].
     */
    public void addInputFile(String file) {
        // Creates the list on first use, so the first add on a fresh object does not throw a
        // NullPointerException.
        if(inputFiles == null) {
            inputFiles = new ArrayList<String>();
        }

        // Adds to whatever list is currently held, including one passed to setInputFiles; if that
        // list is unmodifiable, this add throws UnsupportedOperationException.
        inputFiles.add(file);
    }

    public String getOutputFile() {
        return outputFile;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    public String getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(String originalFile) {
        this.originalFile = originalFile;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getSigningAlias() {
        return signingAlias;
    }

    public void setSigningAlias(String signingAlias) {
        this.signingAlias = signingAlias;
    }

    public String getPkcs11DriverFile() {
        return pkcs11DriverFile;
    }

    public void setPkcs11DriverFile(String pkcs11DriverFile) {
        this.pkcs11DriverFile = pkcs11DriverFile;
    }

    public String getPkcs11SlotIndex() {
        return pkcs11SlotIndex;
    }

    public void setPkcs11SlotIndex(String pkcs11SlotIndex) {
        this.pkcs11SlotIndex = pkcs11SlotIndex;
    }

    public String getCardManagementPassword() {
        return cardManagementPassword;
    }

    public void setCardManagementPassword(String cardManagementPassword) {
        this.cardManagementPassword = cardManagementPassword;
    }

    public String getSignatureLevel() {
        return signatureLevel;
    }

    public void setSignatureLevel(String signatureLevel) {
        this.signatureLevel = signatureLevel;
    }

    public String getSignaturePackaging() {
        return signaturePackaging;
    }

    public void setSignaturePackaging(String signaturePackaging) {
        this.signaturePackaging = signaturePackaging;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public boolean isVisualSignatureRequired() {
        return visualSignatureRequired;
    }

    public String getVisualSignaturePage() {
        return visualSignaturePage;
    }

    public void setVisualSignaturePage(String visualSignaturePage) {
        this.visualSignaturePage = visualSignaturePage;
    }

    public void setVisualSignatureRequired(boolean visualSignatureRequired) {
        this.visualSignatureRequired = visualSignatureRequired;
    }

    public String getVisualSignatureX() {
        return visualSignatureX;
    }

    public void setVisualSignatureX(String visualSignatureX) {
        this.visualSignatureX = visualSignatureX;
    }

    public String getVisualSignatureY() {
        return visualSignatureY;
    }

    public void setVisualSignatureY(String visualSignatureY) {
        this.visualSignatureY = visualSignatureY;
    }

    public String getVisualSignatureText() {
        return visualSignatureText;
    }

    public void setVisualSignatureText(String visualSignatureText) {
        this.visualSignatureText = visualSignatureText;
    }

    public String getVisualSignatureTextColor() {
        return visualSignatureTextColor;
    }

    public void setVisualSignatureTextColor(String visualSignatureTextColor) {
        this.visualSignatureTextColor = visualSignatureTextColor;
    }

    public String getVisualSignatureTextSize() {
        return visualSignatureTextSize;
    }

    public void setVisualSignatureTextSize(String visualSignatureTextSize) {
        this.visualSignatureTextSize = visualSignatureTextSize;
    }

    public String getVisualSignatureTextPosition() {
        return visualSignatureTextPosition;
    }

    public void setVisualSignatureTextPosition(String visualSignatureTextPosition) {
        this.visualSignatureTextPosition = visualSignatureTextPosition;
    }

    public String getVisualSignatureImageFile() {
        return visualSignatureImageFile;
    }

    public void setVisualSignatureImageFile(String visualSignatureImageFile) {
        this.visualSignatureImageFile = visualSignatureImageFile;
    }

    public boolean isTimestampRequired() {
        return timestampRequired;
    }

    public void setTimestampRequired(boolean timestampRequired) {
        this.timestampRequired = timestampRequired;
    }

    public String getTimestampURL() {
        return timestampURL;
    }

    public void setTimestampURL(String timestampURL) {
        this.timestampURL = timestampURL;
    }

    public String getTimestampUsername() {
        return timestampUsername;
    }

    public void setTimestampUsername(String timestampUsername) {
        this.timestampUsername = timestampUsername;
    }

    public String getTimestampPassword() {
        return timestampPassword;
    }

    public void setTimestampPassword(String timestampPassword) {
        this.timestampPassword = timestampPassword;
    }

    public String getTimestampTruststoreType() {
        return timestampTruststoreType;
    }

    public void setTimestampTruststoreType(String timestampTruststoreType) {
        this.timestampTruststoreType = timestampTruststoreType;
    }

    public String getTimestampTruststoreFile() {
        return timestampTruststoreFile;
    }

    public void setTimestampTruststoreFile(String timestampTruststoreFile) {
        this.timestampTruststoreFile = timestampTruststoreFile;
    }

    public String getTimestampTruststorePassword() {
        return timestampTruststorePassword;
    }

    public void setTimestampTruststorePassword(String timestampTruststorePassword) {
        this.timestampTruststorePassword = timestampTruststorePassword;
    }

    public String getTimestampKeystoreType() {
        return timestampKeystoreType;
    }

    public void setTimestampKeystoreType(String timestampKeystoreType) {
        this.timestampKeystoreType = timestampKeystoreType;
    }

    public String getTimestampKeystoreFile() {
        return timestampKeystoreFile;
    }

    public void setTimestampKeystoreFile(String timestampKeystoreFile) {
        this.timestampKeystoreFile = timestampKeystoreFile;
    }

    public String getTimestampKeystorePassword() {
        return timestampKeystorePassword;
    }

    public void setTimestampKeystorePassword(String timestampKeystorePassword) {
        this.timestampKeystorePassword = timestampKeystorePassword;
    }

    public boolean isTimestampSignRequired() {
        return timestampSignRequired;
    }

    public void setTimestampSignRequired(boolean timestampSignRequired) {
        this.timestampSignRequired = timestampSignRequired;
    }

    public boolean isProxyRequired() {
        return proxyRequired;
    }

    public void setProxyRequired(boolean proxyRequired) {
        this.proxyRequired = proxyRequired;
    }

    public String getProxyURL() {
        return proxyURL;
    }

    public void setProxyURL(String proxyURL) {
        this.proxyURL = proxyURL;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
