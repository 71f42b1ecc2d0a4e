/*
 * Builds a DSS JKSSignatureToken from a Java keystore and stores it in the inherited connection
 * field; the file, stream and byte-array constructors all end in that single token.
 */
package hu.zensafen.keaesz.sign.service;

import eu.europa.esig.dss.token.JKSSignatureToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * JavaKeystore alapú aláíráshoz.
 *
 */
public class JKSProvider extends KEAESZSecurityProvider 
{
    public JKSProvider(final File jksFile, final String password)
    {
        // The stream is closed as soon as the token is built, and an open or close failure is
        // rethrown unchecked.
        try (FileInputStream fis = new FileInputStream(jksFile))
        {
            abstractSignatureTokenConnection = new JKSSignatureToken(fis, password);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public JKSProvider(final InputStream jksInputStream, final String password)
    {
        abstractSignatureTokenConnection = new JKSSignatureToken(jksInputStream, password);
    }
    
    public JKSProvider(final byte[] jksData, final String password)
    {
        this(new ByteArrayInputStream(jksData), password);
    }
}
