/*
 * Static helpers that link the providers to signing. getSigningToken picks a provider for a store
 * type, and certificates are resolved by key entry, provider list or veltavo.CngProvider under a
 * "CN-hexserial" alias. getSignatureFromOtherApplication hashes the data itself, has CngProvider
 * sign the digest, and re-encodes the raw result as a DER ECDSA signature.
 */
package hu.zensafen.keaesz.sign.service;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.SignatureAlgorithm;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.MSCAPISignatureToken;
import eu.europa.esig.dss.x509.CertificateToken;

import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.sign.model.StoreType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignServiceUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(SignServiceUtil.class);


	/**
	 * Returns null instead of throwing: any failure, from an unknown digest name to an all-zero
	 * result, is logged and swallowed.
	 */
	public static SignatureValue getSignatureFromOtherApplication(CertificateSelector certificateInfo, ToBeSigned dataToSign, DigestAlgorithm digestAlgorithm) {

		try {
			SignatureValue signatureValue = new SignatureValue();
			LOGGER.debug("HashinBytesSD-DSS: {}",dataToSign.getBytes().length);

			// The DSS enum's string form is passed as the JCA digest name, and only the digest,
			// not the data, goes to CngProvider.
			MessageDigest md = MessageDigest.getInstance(digestAlgorithm.toString());
			md.update(dataToSign.getBytes());
			byte[] digest = md.digest();
			LOGGER.debug("HashinBytesJava: {}",digest.length);

			// CngProvider gets the selector's mscapiFormat string and the digest; its output is
			// read as raw r followed by s, 32 bytes each.
			byte[] originalSignature = veltavo.CngProvider.SignFileHash(certificateInfo.mscapiFormat(), digest);
			LOGGER.debug("originalSignature: {}",originalSignature.length);
			
			// Counts non-zero bytes; a result made only of zero bytes is treated as a failed
			// signature.
			int positiveCount = 0;
			for (int i = 0; i < originalSignature.length; i++) {
				int positive = originalSignature[i] & 0xFF;
				if(positive > 0)
					positiveCount ++;
			}

			if(positiveCount == 0) { 
				throw new Exception("Nem sikerült az aláírás");
			}

			byte[] transfromOriginalSignatureToEcdsaSignature = transfromOriginalSignatureToEcdsaSignature(originalSignature);
			LOGGER.debug("transfromOriginalSignatureToEcdsaSignature: {}",transfromOriginalSignatureToEcdsaSignature.length);
			signatureValue.setValue(transfromOriginalSignatureToEcdsaSignature);
			
			// Only SHA256 and SHA512 map to an ECDSA algorithm; for any other digest the value is
			// returned with no algorithm set.
			if(digestAlgorithm == DigestAlgorithm.SHA256) {
				signatureValue.setAlgorithm(SignatureAlgorithm.ECDSA_SHA256);
			}
			else if(digestAlgorithm == DigestAlgorithm.SHA512) {
				signatureValue.setAlgorithm(SignatureAlgorithm.ECDSA_SHA512);
			}
			
			LOGGER.debug("Signature created via C# application");
			return signatureValue;
		} catch (Exception e) {
			LOGGER.error("Exception",e);
		}
		return null;
	}

	/**
	 * With no key entry and an MSCAPI token, the certificate is fetched from CngProvider under CN
	 * + '-' + serial, the alias form isEszigCertChoosen splits. With a key entry, its own
	 * certificate is returned; otherwise the result is null.
	 */
	public static CertificateToken getCertificateToken(DSSPrivateKeyEntry privateKey,
			AbstractSignatureTokenConnection signingToken, CertificateSelector certificateInfo) throws Exception {
		CertificateToken certificateToken = null;
		if (privateKey == null && signingToken instanceof MSCAPISignatureToken)// C# alkalmazás használata MSCAPI esetén
		{
		    try {

		        byte[] cert = veltavo.CngProvider.GetCertByAlias(certificateInfo.getCommonName() + '-' + certificateInfo.getSerialNumber());
		        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		        LOGGER.debug("cert byteLength: {}",cert.length);
		        try (InputStream in = new ByteArrayInputStream(cert)) {
		            X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(in);
		            certificateToken = new CertificateToken(x509Cert);
		        }
		    } 
		    catch (Exception e) {
		        // Any failure here, including a null selector, is logged and turned into a
		        // DSSException naming the selector.
		        LOGGER.error("CertificateToken nem hozható létre C# alkalmazás használatával. [" + ((certificateInfo != null) ? (certificateInfo.getCommonName() + " - " + certificateInfo.getSerialNumber()) : "nincs megadva cert info") + "]", e);
		        throw new DSSException("Tanúsítvány nem található! [" + ((certificateInfo != null) ? (certificateInfo.getCommonName() + " - " + certificateInfo.getSerialNumber()) : "nincs megadva") + "]");
		    }
		}
		else if (privateKey != null)
		{
		    certificateToken = privateKey.getCertificate();
		}
		return certificateToken;
	}

	public static KEAESZSecurityProvider getSigningToken(byte[] signatureToken, String signatureTokenPassword,
			StoreType signatureTokenType, Integer slotIndex) {
		LOGGER.info("getSigningToken: " + ((signatureToken != null) ? Integer.toString(signatureToken.length) : "nincs token") + " " + signatureTokenType + " " + slotIndex);
		KEAESZSecurityProvider keaeszSecurityProvider = null;
		// Switching on a null store type throws NullPointerException, and a type without a case
		// leaves the result null; a null slot index means slot 0.
		switch (signatureTokenType)
		{
		    case MSCAPI: keaeszSecurityProvider = new MSCAPIProvider(); break;

		    case JKS: keaeszSecurityProvider = new JKSProvider(signatureToken, signatureTokenPassword); break;
		    
		    case PKCS11: keaeszSecurityProvider = new PKCS11Provider(signatureToken, signatureTokenPassword, (slotIndex == null) ? 0 : slotIndex); break;

		    case PKCS12: keaeszSecurityProvider = new PKCS12Provider(signatureToken, signatureTokenPassword); break;
		    
		}
		return keaeszSecurityProvider;
	}

    /**
     * Turns a 64-byte raw r||s pair into a DER SEQUENCE of two INTEGERs, adding a 0x00 pad byte to
     * any half whose top bit is set so that it stays positive.
     */
    private static byte[] transfromOriginalSignatureToEcdsaSignature(byte[] originalSignature) throws IOException {
		int r_start = originalSignature[0] & 0xFF;
    	int s_start = originalSignature[32] & 0xFF;

    	// r és s DER INTEGER formában 34 vagy 35 bájt (tag + hossz + [0] + érték)
    	
    	// 0x30 # SEQUENCE
    	// 1 # r,s hossza
    	// 0x02 # INTEGER
    	// 1 # r hossza
    	// 0 # ha r > 127
    	// x # r
    	// 0x02 # INTEGER
    	// 1 # s hossza
    	// 0 # ha s > 127
    	// x # s
    	int r_length = 0;
    	int s_length = 0;
    	
    	int r_offset = 0;
    	int s_offset = 0;
    	
    	// Example: if r starts 0x9A and s starts 0x41, r takes 35 bytes (tag, length 33, pad, 32
    	// value bytes) and s takes 34, giving a 71-byte array whose SEQUENCE length byte is 69.
    	if(r_start > 127) {
    		r_length = 35;
    		r_offset = 3;
    	}
    	else {
    		r_length = 34;
    		r_offset = 2;
    	}
    	
    	if(s_start > 127) {
    		s_length = 35;
    		s_offset = 3;
    	}
    	else {
    		s_length = 34;
    		s_offset = 2;
    	}
    	
    	
    	// The two extra bytes are the SEQUENCE tag and length; the length fits one byte because
    	// the sum is at most 70.
    	byte[] ecdsaDerSignatureValue = new byte[r_length+s_length+2];
    	ecdsaDerSignatureValue[0] = 0x30;
    	ecdsaDerSignatureValue[1] = (byte) (r_length+s_length);
    	ecdsaDerSignatureValue[2] = 0x02;
    	ecdsaDerSignatureValue[3] = (byte) (r_length -  2);
    	
    	if(r_offset==3){
    		ecdsaDerSignatureValue[4] = 0x00;
		}
    	
    	for (int i = 0; i < originalSignature.length / 2; i++) {
			ecdsaDerSignatureValue[i+2+r_offset] = originalSignature[i];
		}
    	
    	ecdsaDerSignatureValue[r_length+2] = 0x02;
    	ecdsaDerSignatureValue[r_length+3] = (byte) (s_length -  2);
    	if(s_offset == 3) {
    		ecdsaDerSignatureValue[r_length+4] = 0x00;
    	}
    	
    	int j = 0;
    	// s is copied from input byte 32 onward, placed after its own tag, length and optional
    	// pad.
    	for (int i = 32; i < originalSignature.length; i++) {
    		ecdsaDerSignatureValue[r_length+s_offset+2+j] = originalSignature[i];
    		j++;
		}
    	return ecdsaDerSignatureValue;
    }
	
	/**
	 * Example: 255 gives "FF", and 4095 gives "FFF", padded to "0FFF"; selector serials must use
	 * this uppercase, even-length form to match.
	 */
	public static String getSerialNumberInHexa(BigInteger serialNumberInDecimal)
    {
        String response = serialNumberInDecimal.toString(16).toUpperCase();
        // páratlan hosszúságú hexa sorozatszám kiegészítése vezető nullával
        if ((response.length() % 2) != 0) 
        {
            response = "0" + response;
        }
        return response;
    }
	
	/**
	 * The alias is split at its last '-', so a CN containing hyphens still parses. The method
	 * returns true for the first certificate with equal CN and hex serial whose issuer CN equals
	 * either given name.
	 */
	public static boolean isEszigCertChoosen(KEAESZSecurityProvider provider, String alias, String testNISZCAIssuerName, String niszCAIssuerName)
    {
        try
        {
            List<CertificateToken> listOfCertificates = provider.listCertificates();
            
            String commonName = alias.substring(0, alias.lastIndexOf("-")).trim();
            String serialNumber = alias.substring(alias.lastIndexOf("-") + 1).trim();
            LOGGER.debug("commonName: {}", commonName);
            LOGGER.debug("serialNumber: {}", serialNumber);
        
            for (CertificateToken certificateToken : listOfCertificates)
            {
                String certCommonName = extractCN(certificateToken);
                if (certCommonName != null)
                {
                    if (certCommonName.equals(commonName) && getSerialNumberInHexa(certificateToken.getSerialNumber()).equals(serialNumber))
                    {
                    	LOGGER.debug("Megtaláltuk a kiválasztott tanúsítványt!");
                        String issuerName = extractCN(certificateToken.getIssuerToken());
                        LOGGER.debug("issuerName: {}", issuerName);
                        LOGGER.debug("testNISZCAIssuerName: {}", testNISZCAIssuerName);
                        LOGGER.debug("niszCAIssuerName: {}", niszCAIssuerName);
                        
                        if (issuerName.equals(testNISZCAIssuerName) || issuerName.equals(niszCAIssuerName))
                        {
                        	LOGGER.debug("eSziges tanúsítvány!");
                            return true;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception, such as an alias without '-', a certificate without an issuer token,
            // or an issuer without a CN, is logged and yields false.
            LOGGER.error("Exception", e);
        }
        return false;
    }
	
	/**
	 * Re-parses the certificate's DER encoding with Bouncy Castle and returns the first attribute
	 * value of the first RDN holding a CN, or null when the subject has no CN.
	 */
	public static String extractCN(final CertificateToken certificateToken) throws Exception
    {
        X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(certificateToken.getEncoded());
        X500Name x500Name = x509CertificateHolder.getSubject();
        RDN[] rdns = x500Name.getRDNs(BCStyle.CN);
        if (rdns.length == 0)
        {
            return null;
        }
        RDN rdn = rdns[0];
        return IETFUtils.valueToString(rdn.getFirst().getValue());
    }
}
