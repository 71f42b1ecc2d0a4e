package hu.zensafen.keaesz.standalone.model;

import hu.zensafen.keaesz.standalone.model.proxy.ProxyType;

import java.io.Serializable;

/**
 * Proxy beállítások. A konfigurációval együtt XStream menti, a mezőnevek az elemnevek.
 */
public class ProxySettings implements Serializable {

	private static final long serialVersionUID = 3265829745623091652L;

	private boolean useProxy;

	private ProxyType proxyType;

	private String url;

	private String port;

	private String username;

	private String password;

	public boolean isUseProxy() {
		return useProxy;
	}

	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	public ProxyType getProxyType() {
		return proxyType;
	}

	public void setProxyType(ProxyType proxyType) {
		this.proxyType = proxyType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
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

	/**
	 * Every field is compared. Strings are compared null-safely, so two nulls count as equal.
	 */
	public boolean isSame(Object obj) {
		if (obj instanceof ProxySettings) {
			ProxySettings ps = (ProxySettings) obj;
			return useProxy == ps.isUseProxy()
					&& proxyType == ps.getProxyType()
					&& (url!=null ? url.equals(ps.getUrl()) : ps.getUrl()==null)
					&& (port!=null ? port.equals(ps.getPort()) : ps.getPort()==null)
					&& (username!=null ? username.equals(ps.getUsername()) : ps.getUsername()==null)
					&& (password!=null ? password.equals(ps.getPassword()) : ps.getPassword()==null);
		}
		return false;
	}
}
