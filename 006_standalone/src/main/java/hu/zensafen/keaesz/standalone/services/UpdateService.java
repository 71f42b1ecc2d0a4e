/*
 * Checks for and downloads newer application versions. checkUpdate fetches an update descriptor
 * from the configured URL through the DSS data loader with the proxy settings. It reads five
 * fields from the descriptor by plain text search, not by XML parsing. downloadVersion takes that
 * result, appends the platform's installer extension to both file name and URL, and streams the
 * file into the given folder over HTTPS. For that connection it uses a trust store bundled on the
 * classpath. The download step relies on the fileName and url that checkUpdate filled in.
 */
package hu.zensafen.keaesz.standalone.services;

import eu.europa.esig.dss.client.http.commons.NativeCommonsDataLoader;

import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.UpdateResult;
import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.utils.OperatingSystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frissitett verzio ellenorzese
 *
 */
public class UpdateService {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateService.class);

	/**
	 * Returns null when the loader returns no bytes, or when fetching or parsing fails. In that
	 * case only the exception message is logged. The descriptor is decoded as UTF-8.
	 */
	public UpdateResult checkUpdate() {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			String updateURL = VeltavoSystemPropertyProvider.getInstance().getUpdateURL();
			NativeCommonsDataLoader commonsDataLoader = new NativeCommonsDataLoader();
			commonsDataLoader.setProxyPreferenceManager(ProxyProvider.createProxyPreferenceManager());
			byte[] newVersion = commonsDataLoader.get(updateURL);
			if (newVersion == null) {
				return null;
			}
			String checkUpdateResponse = new String(newVersion, "UTF-8");
			UpdateResult updateResult = new UpdateResult();
			// When a closing tag is missing, substring receives an end index of -1 and throws. The
			// catch below turns that into a null result.
			updateResult.setFileName(getTagFromXML(checkUpdateResponse, "fileName"));
			updateResult.setMessage(getTagFromXML(checkUpdateResponse, "message"));
			updateResult.setReleaseDate(getTagFromXML(checkUpdateResponse, "releaseDate"));
			updateResult.setUrl(getTagFromXML(checkUpdateResponse, "url"));
			updateResult.setVersion(getTagFromXML(checkUpdateResponse, "version"));
			return updateResult;
		} catch (Exception e) {
			LOGGER.error("Nem tölthető le az update fájl. [" + e.getMessage() + "]");
		}
		return null;
	}

	/**
	 * Returns without writing anything when the resolved target lies outside parentFolder, for
	 * instance when the file name holds .. segments.
	 */
	public void downloadVersion(UpdateResult updateResult, File parentFolder) {
		InputStream inputStream = null;
		// Example: fileName setup on a Windows host gives parentFolder/setup.exe, and the URL gets
		// the same .exe suffix. On hosts other than Windows and macOS no suffix is added.
		File file = new File(parentFolder, updateResult.getFileName() + getExtension());
		if (!isInsideFolder(parentFolder, file)) {
			LOGGER.debug("Nem tölthető le a verzió.");
			return;
		}
		try (FileOutputStream fos = new FileOutputStream(file);) {
			URL url = new URL(updateResult.getUrl() + getExtension());
			URLConnection urlConnection = url.openConnection();
			// Only HTTPS connections are read. For any other scheme the copy is skipped, and the
			// file created by the output stream stays empty.
			if (urlConnection instanceof HttpsURLConnection) {
				HttpsURLConnection secureConnection = (HttpsURLConnection) urlConnection;
				setSSLSocketFactory(secureConnection);
				inputStream = secureConnection.getInputStream();
				int n = 0;
				byte[] byteChunk = new byte[4096]; // Or whatever size you
													// want to read in at a
													// time.
				while ((n = inputStream.read(byteChunk)) > 0) {
					fos.write(byteChunk, 0, n);
				}
			}
		} catch (Exception e) {
			// A failed download leaves no partial installer behind, and the caller's task fails.
			LOGGER.error("Nem tölthető le a verzió.", e);
			// fos is already closed at this point, because try-with-resources closes it before the
			// catch block runs.
			file.delete();
			throw new IllegalStateException("Nem tölthető le a verzió.", e);
		} finally {
			// inputStream is opened inside the try body rather than as a resource, so it is closed
			// here. A close failure is logged and swallowed.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					LOGGER.error("Error closing stream.");
				}

			}
		}
	}

	/**
	 * Maps the host OS to the installer suffix: .exe on Windows, .dmg on macOS, and an empty
	 * string otherwise.
	 */
	public static String getExtension() {
		return OperatingSystemUtils.isWindows() ? ".exe"
				: (OperatingSystemUtils.isMacOSX() ? ".dmg"
						: "");
	}

	/**
	 * Both paths are canonicalized, so .. segments and symbolic links are resolved before the
	 * prefix test. Path.startsWith compares whole name elements, so /a/bc is not inside /a/b. A
	 * null folder means the working directory. The folder itself is rejected, and any IOException
	 * counts as outside.
	 */
	private boolean isInsideFolder(File folder, File file) {
		try {
			File base = (folder != null ? folder : new File("")).getCanonicalFile();
			File target = file.getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the text between the first opening tag and the first closing tag. Example: for
	 * <version>1.2</version> and tag version, the start is the opening tag's index plus 9 (7
	 * letters plus 2 brackets), and the end is the index of </version>, giving 1.2.
	 */
	private String getTagFromXML(String xml, String tag) {
		return xml.substring(xml.indexOf("<" + tag + ">") + tag.length() + 2, xml.indexOf("</" + tag + ">"));
	}

	/**
	 * Builds a TLS context whose trust managers come from the JKS trust store on the classpath and
	 * installs it on this connection. It also sets that factory as the JVM-wide default for later
	 * HttpsURLConnections.
	 */
	private void setSSLSocketFactory(HttpsURLConnection secureConnection) throws Exception {
		try (InputStream trustStoreInputStream = this.getClass().getResourceAsStream("/keaesz_update_truststore.jks")) {
			KeyStore trustStore = KeyStore.getInstance("JKS");
			trustStore.load(trustStoreInputStream, "changeit".toCharArray());
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
			TrustManager[] trustManager = trustManagerFactory.getTrustManagers();
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManager, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			secureConnection.setSSLSocketFactory(sslContext.getSocketFactory());
		}
	}

	private void acceptEveryCertificates(HttpsURLConnection secureConnection) throws Exception {
		SSLSocketFactory sslSocketFactory = createSSLSocketFactory();
		secureConnection.setSSLSocketFactory(sslSocketFactory);
		dumpCertificates(secureConnection);
	}

	private void dumpCertificates(HttpsURLConnection secureConnection) {
		if (secureConnection != null) {
			try {
				LOGGER.debug("Response Code : " + secureConnection.getResponseCode());
				LOGGER.debug("Cipher Suite : " + secureConnection.getCipherSuite());
				Certificate[] certs = secureConnection.getServerCertificates();
				for (Certificate cert : certs) {
					LOGGER.debug("Cert Type : " + cert.getType());
					LOGGER.debug("Cert Hash Code : " + cert.hashCode());
					LOGGER.debug("Cert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm());
					LOGGER.debug("Cert Public Key Format : " + cert.getPublicKey().getFormat());
				}
			} catch (Exception e) {
				LOGGER.error("Error dumping received certificate info.", e);
			}
		}
	}

	private SSLSocketFactory createSSLSocketFactory() throws Exception {
		// Create a trust manager that does not validate certificate chains
		TrustManager[] byPassTrustManagers = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
		} };

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, byPassTrustManagers, new SecureRandom());
		return sslContext.getSocketFactory();
	}
}
