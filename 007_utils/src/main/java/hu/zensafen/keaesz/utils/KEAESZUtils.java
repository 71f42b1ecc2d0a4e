/*
 * Certificate helpers built on Bouncy Castle: they pull an attribute value out of an X.500
 * distinguished name string, read a certificate's issuer name, and parse encoded bytes into an
 * X509Certificate.
 */
package hu.zensafen.keaesz.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KEAESZUtils {

	public static String extractCNName(String principal) throws Exception {
		return extractASN1Identifier(principal, BCStyle.CN);
	}

	public static String extractASN1Identifier(String principal, ASN1ObjectIdentifier asn1ObjectIdentifier) throws Exception {
		X500Name x500Name = new X500Name(principal);
		// Only the first RDN carrying the attribute, and only its first value, is used; for
		// CN=Test Signer,O=Example with CN this yields Test Signer, and a name without the
		// attribute gives null.
		RDN[] rdns = x500Name.getRDNs(asn1ObjectIdentifier);
		if (rdns.length > 0) {
			RDN rdn = rdns[0];
			return IETFUtils.valueToString(rdn.getFirst().getValue());
		}
		return null;
	}

	public static String getIssuerName(X509Certificate certificate) {
		return certificate.getIssuerX500Principal().getName();
	}

	public static X509Certificate getX509Certificate(byte[] bin) throws CertificateException {
		X509Certificate certificate = null;

		if (bin != null) {
			InputStream in = new ByteArrayInputStream(bin);
			// A new provider instance is passed straight to the factory, so it need not be
			// registered with Security.
			BouncyCastleProvider provider = new BouncyCastleProvider();

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X509", provider);
			certificate = (X509Certificate) certificateFactory.generateCertificate(in);
		}
		return certificate;
	}

}
