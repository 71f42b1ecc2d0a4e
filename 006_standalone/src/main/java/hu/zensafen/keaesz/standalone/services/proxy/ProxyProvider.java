package hu.zensafen.keaesz.standalone.services.proxy;

import eu.europa.esig.dss.client.http.proxy.ProxyPreferenceManager;
import eu.europa.esig.dss.client.http.proxy.ProxyProperties;

import hu.zensafen.keaesz.standalone.model.ProxySettings;

import java.net.Authenticator;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A folyamat egészére érvényes proxy állapot: useProxy/dontUseProxy állítja, a DSS adatletöltők
 * createProxyPreferenceManager-en keresztül, a java.net kapcsolatok a rendszer-property-ken és a
 * ProxyAuth-on keresztül kapják meg.
 */
public final class ProxyProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyProvider.class);

    private static final String[] SCHEMES = {"http", "https"};

    /**
     * Guarded by the class lock. Null means no proxy.
     */
    private static ProxyProperties proxyProperties;

    private ProxyProvider() {
    }

    /**
     * Applies the settings; the URL may be a bare host or carry a scheme. Throws on a blank URL or
     * a port that is not a number, leaving the previous state in place.
     */
    public static synchronized void useProxy(ProxySettings proxySettings) {
        if (proxySettings == null || StringUtils.isBlank(proxySettings.getUrl())) {
            throw new IllegalArgumentException("Hiányzó proxy cím");
        }
        String url = proxySettings.getUrl().trim();
        String host = url.contains("://") ? URI.create(url).getHost() : StringUtils.substringBefore(url, "/");
        // The parse comes before any system property is set, so a bad port changes nothing.
        int port = Integer.parseInt(StringUtils.trimToEmpty(proxySettings.getPort()));
        ProxyProperties properties = new ProxyProperties();
        properties.setHost(host);
        properties.setPort(port);
        properties.setUser(StringUtils.trimToNull(proxySettings.getUsername()));
        properties.setPassword(StringUtils.trimToNull(proxySettings.getPassword()));
        for (String scheme : SCHEMES) {
            // HTTP and HTTPS connections use the same host and port.
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", String.valueOf(port));
        }
        // Without a user, the default authenticator is cleared, so an earlier user's credentials
        // are not reused.
        Authenticator.setDefault(properties.getUser() != null ? new ProxyAuth(properties.getUser(), properties.getPassword()) : null);
        // Assigned last, so createProxyPreferenceManager sees either the old state or the complete
        // new one.
        proxyProperties = properties;
        LOGGER.info("Proxy használata: " + host + ":" + port);
    }

    public static synchronized void dontUseProxy() {
        for (String scheme : SCHEMES) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        Authenticator.setDefault(null);
        proxyProperties = null;
    }

    /**
     * A fresh manager for the current state, the same proxy for HTTP and HTTPS; null when no proxy
     * is used.
     */
    public static synchronized ProxyPreferenceManager createProxyPreferenceManager() {
        if (proxyProperties == null) {
            return null;
        }
        ProxyPreferenceManager proxyPreferenceManager = new ProxyPreferenceManager();
        // Both schemes share one ProxyProperties instance.
        proxyPreferenceManager.setHttpProperties(proxyProperties);
        proxyPreferenceManager.setHttpsProperties(proxyProperties);
        return proxyPreferenceManager;
    }
}
