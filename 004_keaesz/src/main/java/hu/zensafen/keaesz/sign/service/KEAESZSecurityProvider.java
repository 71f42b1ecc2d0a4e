/*
 * Holds one DSS signature token connection, which each subclass constructor sets, and answers key
 * queries against it. listCertificates offers only certificates allowed for non-repudiation.
 * getDSSPrivateKeyEntry picks the key whose subject CN and optional hex serial match a selector,
 * using SignServiceUtil for CN extraction and serial formatting. Both methods read the token's
 * keys afresh on each call.
 */
package hu.zensafen.keaesz.sign.service;

import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.tsl.KeyUsageBit;
import eu.europa.esig.dss.x509.CertificateToken;

import hu.zensafen.keaesz.sign.model.CertificateSelector;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KEAESZSecurityProvider 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(KEAESZSecurityProvider.class);
    
    /**
     * Left null by this class, while listCertificates and getDSSPrivateKeyEntry dereference it, so
     * a subclass must assign it before either is called.
     */
    protected AbstractSignatureTokenConnection abstractSignatureTokenConnection;
    
    public List<CertificateToken> listCertificates()
    {
        List<CertificateToken> certs = new ArrayList<>();
        List<DSSPrivateKeyEntry> privateKeys = abstractSignatureTokenConnection.getKeys();
        
        if (privateKeys != null)
        {
            for (DSSPrivateKeyEntry privateKey : privateKeys)
            {
                // csak letagadhatatlansági (nonRepudiation) kulcshasználatú tanúsítványokat adunk vissza
                if (privateKey.getCertificate() != null && privateKey.getCertificate().getKeyUsageBits() != null)
                {
                    // A certificate is added at most once, because the loop breaks at the first
                    // nonRepudiation bit; keys with no certificate or no key-usage bits are
                    // skipped.
                    for (KeyUsageBit bit : privateKey.getCertificate().getKeyUsageBits())
                    {
                        if (bit != null)
                        {
                            if (bit == KeyUsageBit.nonRepudiation)
                            {
                                certs.add(privateKey.getCertificate());
                                break;
                            }
                        }
                    }
                }
            }
        }
        return certs;
    }
    
    public DSSPrivateKeyEntry getDSSPrivateKeyEntry(final CertificateSelector certificateInfo) throws Exception
    {
        if (certificateInfo != null)
        {
            LOGGER.info("Get certificate private key entry: " + certificateInfo.toString());
            
            List<DSSPrivateKeyEntry> privateKeys = abstractSignatureTokenConnection.getKeys();
            if (privateKeys != null)
            {
                for (DSSPrivateKeyEntry privateKey : privateKeys)
                {
                    String commonName = SignServiceUtil.extractCN(privateKey.getCertificate());
                    LOGGER.info("Private key: [" + commonName + "] [" + privateKey.getCertificate().getSubjectX500Principal().getName() + "] [" + SignServiceUtil.getSerialNumberInHexa(privateKey.getCertificate().getSerialNumber()) + "]");
                    // Matching is exact and the first match wins. The CN must equal the
                    // selector's, and a non-null selector serial must equal the uppercase,
                    // even-length hex from getSerialNumberInHexa, so serial 4095 matches only
                    // "0FFF". A null serial accepts the first key with that CN.
                    if (commonName != null && commonName.equals(certificateInfo.getCommonName()))
                    {
                        if (certificateInfo.getSerialNumber() != null && SignServiceUtil.getSerialNumberInHexa(privateKey.getCertificate().getSerialNumber()).equals(certificateInfo.getSerialNumber()))
                        {
                            return privateKey;
                        }
                        else if (certificateInfo.getSerialNumber() == null)
                        {
                            return privateKey;
                        }
                    }
                }
            }
        }
        // Reached for a null selector, a null key list or no matching key, so callers must handle
        // null.
        return null;
    }
    
    public AbstractSignatureTokenConnection getSigningToken()
    {
        return abstractSignatureTokenConnection;
    }
}
