package hu.zensafen.keaesz.utils;

import java.io.IOException;

import eu.europa.esig.dss.tsl.service.TSLValidationJob;
import eu.europa.esig.dss.x509.KeyStoreCertificateSource;

/**
 * Where the trusted-list job finds the list of lists and the key store that checks its signature:
 * the Java system properties veltavo.lotl.url (default: the address the caller gives),
 * veltavo.lotl.keystore (a .jks or PKCS#12 file) and veltavo.lotl.keystore.password.
 */
public class TrustedListSettings {

	public static void configure(TSLValidationJob job, String defaultLotlUrl) throws IOException {
		String lotlUrl = System.getProperty("veltavo.lotl.url", defaultLotlUrl);
		job.setLotlUrl(lotlUrl);
		job.setLotlRootSchemeInfoUri(lotlUrl.substring(0, lotlUrl.lastIndexOf('/') + 1));
		String keyStore = System.getProperty("veltavo.lotl.keystore");
		String type = keyStore != null && keyStore.toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12";
		String password = System.getProperty("veltavo.lotl.keystore.password", "");
		job.setOjContentKeyStore(keyStore == null ? new KeyStoreCertificateSource(type, password)
				: new KeyStoreCertificateSource(keyStore, type, password));
	}
}
