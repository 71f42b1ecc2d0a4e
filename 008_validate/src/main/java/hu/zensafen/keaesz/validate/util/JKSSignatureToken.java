/*
 * Opens a password-protected JKS keystore file and wraps the certificate stored under each alias
 * as a DSS CertificateToken. The constructor only stores the password and checks that the file
 * exists. The keystore is opened and read afresh on each getAllKeys call, and the stream is closed
 * when reading ends.
 */
package hu.zensafen.keaesz.validate.util;

import eu.europa.esig.dss.DSSBadPasswordException;
import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JKSSignatureToken {
	private char[] password;
	private File jksFile;

    private static final Logger LOGGER = LoggerFactory.getLogger(JKSSignatureToken.class);
	
	/**
	 * Fails at construction with DSSException when the file is absent, so getAllKeys can assume it
	 * existed at that point.
	 */
	public JKSSignatureToken(char[] password,File jksFile) { 
		this.password = password;
		if (!jksFile.exists()) { 
			throw new DSSException("File Not Found " + jksFile.getAbsolutePath());
		}
		this.jksFile = jksFile;
	}
	
    public List<CertificateToken> getAllKeys() throws DSSException {
    	List<CertificateToken> list = new ArrayList<CertificateToken>();
        try {
    		KeyStore keyStore;
    		try (InputStream input = new FileInputStream(jksFile )) { 
    			keyStore = KeyStore.getInstance("JKS");
    			// A wrong password or a file that is not a JKS keystore makes load throw, which
    			// the outer catch turns into a DSS exception.
    			keyStore.load(input, password);
    			LOGGER.debug("KeyStore elemek szama: {}",keyStore.size());
    			Enumeration<String> aliases = keyStore.aliases();
    			while (aliases.hasMoreElements()) { 
    				String alias = aliases.nextElement();
    				LOGGER.debug("A kovetkezo alias feldolgozasa: {}",alias);
    				try { 
	    				// An alias whose certificate cannot be cast or wrapped is logged and
	    				// skipped, so the list may hold fewer tokens than the keystore has
	    				// entries.
	    				list.add(new CertificateToken((X509Certificate) keyStore.getCertificate(alias)));
    				} catch (Exception addError) { 
    					LOGGER.warn("A következő alias nem sikerült hozzáadni a biztonsági listához! Alias: {}", alias);
    				}
    			}
    		}

        } catch (Exception e) {
            // A BadPaddingException cause is reported as a bad-password exception; any other
            // failure, including I/O, is rethrown as DSSException with the original as its cause.
            if (e.getCause() != null && e.getCause() instanceof BadPaddingException) {
                    throw new DSSBadPasswordException(DSSBadPasswordException.MSG.PKCS12_BAD_PASSWORD);
            } else {
                throw new DSSException(
                        "Can't initialize Sun PKCS#12 security provider. Reason: " + e.getMessage(), e);
            }
        }
        return list;
    }
}
