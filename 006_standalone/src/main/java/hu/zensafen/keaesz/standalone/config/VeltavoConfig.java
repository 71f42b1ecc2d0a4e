/*
 * Lists the configuration keys, each constant carrying the dotted property name it stands for.
 * DefaultConfiguration passes constants such as DEFAULT_PROXY_ENABLED to
 * VeltavoSystemPropertyProvider.isValue and getValue to read defaults.
 */
package hu.zensafen.keaesz.standalone.config;

public enum VeltavoConfig {

    APP_TITLE("app.title"),
    APP_VERSION("app.version"),
    UPDATE_URL ("update.url"),
    CONFIG_ZIP_NAME("config.zip.name"),
    NISZ_TIMESTAMP_URL("nisz.timestamp.url"),
    SHOW_VERSION("show.version"),
    PORTABLE_MODE("portable.mode"),
    PKCS11_DEFAULT_DRIVER_WIN("pkcs11.default.driver.windows"),
    PKCS11_DEFAULT_DRIVER_LINUX("pkcs11.default.driver.linux"),
    PKCS11_DEFAULT_DRIVER_MAC("pkcs11.default.driver.mac"),
    DEFAULT_PROXY_ENABLED("default.proxy.enabled"),
    DEFAULT_PROXY_URL("default.proxy.url"),
    DEFAULT_PROXY_PORT("default.proxy.port"),
    DEFAULT_PROXY_USERNAME("default.proxy.username"),
    DEFAULT_PROXY_PASSWORD("default.proxy.password"),
    /**
     * The constant EKAT_MODE maps to the key ekat.enabled, not ekat.mode.
     */
    EKAT_MODE("ekat.enabled"),
    EKAT_DEFAULT_FOLDER_INPUT("ekat.default.folder.input"),
    EKAT_DEFAULT_FOLDER_SIGNED("ekat.default.folder.signed"),
    EKAT_DEFAULT_FOLDER_REFUSED("ekat.default.folder.refused"),
    EKAT_DEFAULT_POSTFIX_REFUSED("ekat.default.postfix.refused"),
    EKAT_KEYSTORE_PATH("ekat.keystore.path"),
    EKAT_KEYSTORE_PASSWORD("ekat.keystore.password"),
    EKAT_KEYSTORE_ALIAS("ekat.keystore.alias"),
    /**
     * The key string has no "required" part even though the constant name does.
     */
    EKAT_EXPERT_MODE_PASSWORD_REQUIRED("ekat.expert.mode.password"),
    DISPLAY_FULL_PATH("display.full.path"),
    LOG_COLLECTOR_ENABLED("log.collector.enabled"),
    LOG_COLLECTOR_EMAIL("log.collector.email"),
    GOVCA_AUTH_CERT_URL("govca.auth.cert.url");

    /**
     * Set by the constructor and not final; since each enum constant is a single shared instance,
     * setPropertyName changes the key seen by every user of that constant.
     */
    private String propertyName;

    VeltavoConfig(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
}
