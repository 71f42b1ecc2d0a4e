/*
 * Builds a DSS Pkcs12SignatureToken from a PKCS#12/PFX file, stream or byte array and stores it in
 * the inherited connection field for the base class to query.
 */
package hu.zensafen.keaesz.sign.service;

import eu.europa.esig.dss.token.Pkcs12SignatureToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * PKCS12/PFX alapú aláírás készítés.
 *
 */
public class PKCS12Provider extends KEAESZSecurityProvider 
{
    public PKCS12Provider(final File p12file, final String password)
    {
        try {
            // The checked IOException from the file-based token constructor becomes unchecked, so
            // callers need no throws clause.
            abstractSignatureTokenConnection = new Pkcs12SignatureToken(p12file, password);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public PKCS12Provider(final InputStream p12InputSream, final String password)
    {
        abstractSignatureTokenConnection = new Pkcs12SignatureToken(p12InputSream, password);
    }
    
    public PKCS12Provider(final byte[] p12Data, final String password)
    {
        this(new ByteArrayInputStream(p12Data), password);
    }
}
