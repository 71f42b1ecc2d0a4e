/*
 * Stand-in for the patched DSS's eu.europa.esig.dss.client.http.proxy.ProxyPreferenceManager, which no
 * served DSS 5.2 holds. The project only passes it around as the proxy setting of a data loader; DSS 5.2
 * carries that setting in ProxyConfig, so this is a ProxyConfig (fill it with setHttpProperties /
 * setHttpsProperties) and every DSS 5.2 loader takes it through setProxyConfig.
 */
package eu.europa.esig.dss.client.http.proxy;

public class ProxyPreferenceManager extends ProxyConfig {

}
