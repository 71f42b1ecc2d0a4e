package hu.zensafen.keaesz.standalone.utils;

import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.ExtraData;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptDecryptUtils {

    private static Logger LOGGER = LoggerFactory.getLogger(EncryptDecryptUtils.class);

    /**
     * ExtraData objektum xml-lé alakítása.
     *
     * @param data
     * @return
     */
    public static String getEncryptedExtraData(ExtraData data) {
        String response = null;
        if (data != null) {
            response = XStreamUtils.xmlFromObject(data);
        }
        return response;
    }

    /**
     * ExtraData visszaalakítás xml-ből.
     *
     * @return
     */
    public static ExtraData getExtraData(String xml) {
        ExtraData response = null;
        if (xml != null) {
            try {
                response = (ExtraData) XStreamUtils.objectFromXML(xml);
            } catch (Exception e) {
                LOGGER.error("Cannot decrypt message.");
            }
        }
        return response;
    }

    /**
     * Encrypt the given text with the public key from the configured keystore.
     *
     * @param message
     * @return
     * @throws Exception
     */
    public static byte[] encrypt(String message) throws Exception {
        PublicKey publicKey = getPublicKeyFromKeyStore(VeltavoSystemPropertyProvider.getInstance().getEKATKeystorePath(),
            VeltavoSystemPropertyProvider.getInstance().getEKATKeystorePassword(),
            VeltavoSystemPropertyProvider.getInstance().getEKATKeystoreAlias());

        return encrypt(message.getBytes(StandardCharsets.UTF_8), publicKey);
    }

    /**
     * Encrypt the given text with public key.
     *
     * @param message
     * @param publicKey
     * @return
     * @throws Exception
     */
    public static byte[] encrypt(String message, PublicKey publicKey) throws Exception {
        return encrypt(message.getBytes(StandardCharsets.UTF_8), publicKey);
    }

    /**
     * Encrypt the given text with public key.
     *
     * @param message
     * @param publicKey
     * @return
     * @throws Exception
     */
    public static byte[] encrypt(byte[] message, PublicKey publicKey) throws Exception {
        LOGGER.debug("encrypt");
        Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        encrypt.init(Cipher.ENCRYPT_MODE, publicKey);
        return encrypt.doFinal(message);
    }

    /**
     * Parses string as BASE64 data, then decrypts the data with the private key from the configured keystore.
     *
     * @param encryptedMessage
     * @return
     * @throws Exception
     */
    public static String decryptAsString(String encryptedMessage) throws Exception {
        PrivateKey privateKey =
            getPrivateKeyFromKeyStore(VeltavoSystemPropertyProvider.getInstance().getEKATKeystorePath(),
                VeltavoSystemPropertyProvider.getInstance().getEKATKeystorePassword(),
                VeltavoSystemPropertyProvider.getInstance().getEKATKeystoreAlias(),
                VeltavoSystemPropertyProvider.getInstance().getEKATKeystorePassword());

        return decryptAsString(Base64.getDecoder().decode(encryptedMessage), privateKey);
    }

    /**
     * Decrypt the given byte array with private key.
     *
     * @param encryptedMessage
     * @param privateKey
     * @return
     * @throws Exception
     */
    public static String decryptAsString(byte[] encryptedMessage, PrivateKey privateKey) throws Exception {
        // Decrypted bytes are read as UTF-8, matching how encrypt(String) turns text into bytes.
        return new String(decrypt(encryptedMessage, privateKey), StandardCharsets.UTF_8);
    }

    /**
     * Decrypt the given byte array with private key.
     *
     * @param encryptedMessage
     * @param privateKey
     * @return
     * @throws Exception
     */
    public static byte[] decrypt(byte[] encryptedMessage, PrivateKey privateKey) throws Exception {
        LOGGER.debug("decrypt");
        Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        decrypt.init(Cipher.DECRYPT_MODE, privateKey);
        return decrypt.doFinal(encryptedMessage);
    }

    /**
     * A megadott JKS keystore-ból kinyeri az adott aliashoz tartozó tanúsítvány publikus kulcsát.
     *
     * @param keyStoreFilePath
     * @param keyStorePassword
     * @param privateKeyCertAlias
     * @return a publikus kulcs
     * @throws Exception
     */
    public static PublicKey getPublicKeyFromKeyStore(String keyStoreFilePath, String keyStorePassword,
        String privateKeyCertAlias) throws Exception {
        KeyStore keystore = KeyStore.getInstance("JKS");

        try (InputStream kspstream = new FileInputStream(keyStoreFilePath)) {
            keystore.load(kspstream, keyStorePassword.toCharArray());
        }

        // getCertificate returns null for an unknown alias, so the next line then throws
        // NullPointerException.
        Certificate cert = keystore.getCertificate(privateKeyCertAlias);
        return cert.getPublicKey();
    }

    /**
     * A megadott JKS keystore-ból kinyeri az adott aliashoz tartozó privát kulcsot.
     * A kulcs jelszavaként a keystore jelszavát használja.
     *
     * @param keyStoreFilePath
     * @param keyStorePassword
     * @param privateKeyCertAlias
     * @param privateKeyPassword
     * @return a privát kulcs, vagy null, ha az aliashoz nem privát kulcs tartozik
     * @throws Exception
     */
    public static PrivateKey getPrivateKeyFromKeyStore(String keyStoreFilePath, String keyStorePassword,
        String privateKeyCertAlias, String privateKeyPassword) throws Exception {
        PrivateKey privateKey = null;
        KeyStore keystore = KeyStore.getInstance("JKS");

        try (InputStream kspstream = new FileInputStream(keyStoreFilePath)) {
            keystore.load(kspstream, keyStorePassword.toCharArray());
        }

        Key key = keystore.getKey(privateKeyCertAlias, keyStorePassword.toCharArray());
        if (key instanceof PrivateKey) {
            // The key pair is only built to return its private half, so the certificate lookup
            // does not change the result.
            Certificate cert = keystore.getCertificate(privateKeyCertAlias);
            PublicKey publicKey = cert.getPublicKey();
            KeyPair keyPair = new KeyPair(publicKey, (PrivateKey) key);
            privateKey = keyPair.getPrivate();
        }

        return privateKey;
    }

}
