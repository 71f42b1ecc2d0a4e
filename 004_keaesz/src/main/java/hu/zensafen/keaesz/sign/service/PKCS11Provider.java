package hu.zensafen.keaesz.sign.service;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PKCS11 csatolóját használó aláírás készítés.
 *
 */
public class PKCS11Provider extends KEAESZSecurityProvider  
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PKCS11Provider.class);
    
    public PKCS11Provider(final byte[] p11Data, final String password, final int slotIndex)
    {
        this(new ByteArrayInputStream(p11Data), password, slotIndex);
    }
    
    /**
     * PKCS#11 driver supplied as bytes. It is written to a temporary .p11 file because the token
     * is opened from a library path. The input stream is always closed, even on failure.
     */
    public PKCS11Provider(final InputStream p11InputSream, final String password, final int slotIndex)
    {
        File p11file;
        try {
            // The temporary file is not deleted here, because the token may still load the library
            // from that path after construction; it goes when the program exits.
            p11file = File.createTempFile("keystore_", ".p11", new File(System.getProperty("java.io.tmpdir")));
            p11file.deleteOnExit();
            try (FileOutputStream fos = new FileOutputStream(p11file)) 
            {
                org.apache.commons.io.IOUtils.copy(p11InputSream, fos);
            }
            // A null password throws NullPointerException here, unlike the driver path
            // constructor, which allows null.
            abstractSignatureTokenConnection = new Pkcs11SignatureToken(installProvider(p11file.getCanonicalPath(), slotIndex), password.toCharArray(), slotIndex);
        }
        catch (IOException e) {
            LOGGER.error("Error creating PKCS11 stub file. [" + System.getProperty("java.io.tmpdir") + "]", e);
            throw new IllegalStateException(e);
        }
        finally {
            try
            {
                p11InputSream.close();
            } 
            catch (Exception e) {
                LOGGER.warn("Cannot close provider input stream.");
            }
        }
    }
    
    /**
     * Opens a driver already installed on disk. A null password is passed on as null.
     */
    public PKCS11Provider(final String pkcs11DriverDDLSO, final String password, final int slotIndex)
    {
        abstractSignatureTokenConnection = new Pkcs11SignatureToken(installProvider(pkcs11DriverDDLSO, slotIndex), (password != null) ? password.toCharArray() : null, slotIndex);
    }

    /**
     * DSS builds SunPKCS11 through a constructor Java 9+ lacks, but first reuses an installed
     * provider whose info contains the path it is given: so one configured for this library and
     * slot is installed here, and its own name is handed on as that path.
     */
    private static String installProvider(final String library, final int slotIndex)
    {
        try {
            File config = File.createTempFile("pkcs11_", ".cfg");
            org.apache.commons.io.FileUtils.writeStringToFile(config, "name = SmartCard" + UUID.randomUUID()
                    + "\nlibrary = \"" + library.replace("\\", "\\\\") + "\"\nslotListIndex = " + slotIndex, "UTF-8");
            Provider provider = Security.getProvider("SunPKCS11").configure(config.getAbsolutePath());
            Security.addProvider(provider);
            config.delete();
            return provider.getName();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        catch (ProviderException e) {
            throw new DSSException("Not a PKCS#11 library", e);
        }
    }
}
