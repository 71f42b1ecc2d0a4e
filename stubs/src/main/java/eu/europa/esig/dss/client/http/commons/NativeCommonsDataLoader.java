/*
 * Stand-in for the patched DSS's eu.europa.esig.dss.client.http.commons.NativeCommonsDataLoader, which no
 * served DSS 5.2 holds. It hands on to DSS 5.2's CommonsDataLoader (get, get(List), post, the six setSsl*
 * settings: the trust store, when given, is what the server certificate is checked against, the key store
 * is presented as TLS client certificate) and adds what the patched loader had on top:
 * - the proxy setting as a ProxyPreferenceManager (a DSS 5.2 ProxyConfig);
 * - post throws CommonsDataLoaderException (status, body) unwrapped for any HTTP answer other than 200;
 *   get keeps DSS's behaviour and returns null for such an answer.
 */
package eu.europa.esig.dss.client.http.commons;

import java.io.IOException;
import java.security.KeyStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.client.http.proxy.ProxyPreferenceManager;

public class NativeCommonsDataLoader extends CommonsDataLoader {

	private static final long serialVersionUID = -3571382622617536146L;

	private static final Logger LOG = LoggerFactory.getLogger(NativeCommonsDataLoader.class);

	private ProxyPreferenceManager proxyPreferenceManager;

	public NativeCommonsDataLoader() {
		super();
	}

	public NativeCommonsDataLoader(final String contentType) {
		super(contentType);
	}

	public ProxyPreferenceManager getProxyPreferenceManager() {
		return proxyPreferenceManager;
	}

	public void setProxyPreferenceManager(final ProxyPreferenceManager proxyPreferenceManager) {
		this.proxyPreferenceManager = proxyPreferenceManager;
		setProxyConfig(proxyPreferenceManager);
	}

	// The callers pass null for an absent type or password; DSS would fail on null, so they fall back to
	// the JDK default type and the empty password.
	@Override
	public void setSslKeystoreType(final String sslKeystoreType) {
		super.setSslKeystoreType(sslKeystoreType != null ? sslKeystoreType : KeyStore.getDefaultType());
	}

	@Override
	public void setSslKeystorePassword(final String sslKeystorePassword) {
		super.setSslKeystorePassword(sslKeystorePassword != null ? sslKeystorePassword : "");
	}

	@Override
	public void setSslTruststoreType(final String sslTruststoreType) {
		super.setSslTruststoreType(sslTruststoreType != null ? sslTruststoreType : KeyStore.getDefaultType());
	}

	@Override
	public void setSslTruststorePassword(final String sslTruststorePassword) {
		super.setSslTruststorePassword(sslTruststorePassword != null ? sslTruststorePassword : "");
	}

	@Override
	protected byte[] httpGet(final String url) {
		try {
			return super.httpGet(url);
		} catch (CommonsDataLoaderException e) {
			LOG.warn("No content available via url: " + url + " (HTTP " + e.getResponseCode() + ")");
			return null;
		}
	}

	@Override
	protected byte[] readHttpResponse(final String url, final HttpResponse httpResponse) throws DSSException {
		final int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			byte[] body = null;
			final HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				try {
					body = EntityUtils.toByteArray(entity);
				} catch (IOException e) {
					LOG.debug("Cannot read the error answer of " + url, e);
				}
			}
			throw new CommonsDataLoaderException("HTTP " + statusCode + " from url " + url, statusCode, body);
		}
		return super.readHttpResponse(url, httpResponse);
	}

}
