/*
 * Uses a DSS MSCAPISignatureToken as the base connection, but builds its certificate list from DER
 * bytes that veltavo.CngProvider returns one alias at a time.
 */
package hu.zensafen.keaesz.sign.service;

import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Microsoft CryptoAPI használata
 *
 */
public class MSCAPIProvider extends KEAESZSecurityProvider 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MSCAPIProvider.class);
    /**
     * The token connection is created for the base class, but listing goes through the
     * veltavo.CngProvider bridge instead.
     */
    public MSCAPIProvider()
    {
        abstractSignatureTokenConnection = new MSCAPISignatureToken();
    }

    @Override    
    public List<CertificateToken> listCertificates() {
        // Unlike the base method, no key-usage filter is applied: every alias whose bytes parse as
        // an X.509 certificate is returned.
        try {
			List<CertificateToken> response = new ArrayList<CertificateToken>();
			for (String alias : veltavo.CngProvider.LoadCerts()) {
				byte[] cert = veltavo.CngProvider.GetCertByAlias(alias);
				
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				LOGGER.debug("cert byteLength: {}",cert.length);
				// A certificate that fails to parse is logged and skipped, so one bad alias does
				// not empty the list.
				try (InputStream in = new ByteArrayInputStream(cert))	{
					X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(in);
					response.add(new CertificateToken(x509Cert));
				}
				catch(Exception e) {
					LOGGER.error("Exception",e);
				}
			}
			return response;
		}
		catch (CertificateException e) {
			// Reached when no X.509 CertificateFactory can be obtained; the checked exception is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
    }
}
