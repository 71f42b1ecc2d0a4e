package hu.zensafen.keaesz.standalone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import hu.zensafen.keaesz.standalone.StandIns;
import hu.zensafen.keaesz.standalone.model.ExtraData;

import java.io.File;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * eKAT: the GOVCA_AUTH_CERT key store password kept as ExtraData XML, RSA-encrypted with the key
 * pair of a JKS eKAT key store (here the stand-ins' signer.jks, alias signer).
 */
public class EncryptDecryptUtilsTest {

	private static String keyStore;

	@BeforeClass
	public static void standIns() throws Exception {
		// Store password "test", alias "signer" and key password "test" are used by both tests
		// below.
		keyStore = new File(StandIns.start(), "signer.jks").getPath();
	}

	@Test
	public void passwordRoundTripsThroughTheEKATKeyStore() throws Exception {
		ExtraData data = new ExtraData();
		// The password goes into ExtraData only encrypted with the public key and Base64-encoded.
		// The saved XML must name the field but never hold the clear text.
		data.setTimestampPassword(Base64.getEncoder().encodeToString(EncryptDecryptUtils.encrypt("jelszó",
				EncryptDecryptUtils.getPublicKeyFromKeyStore(keyStore, "test", "signer"))));
		String saved = EncryptDecryptUtils.getEncryptedExtraData(data);
		assertNotEquals(-1, saved.indexOf("timestampPassword"));
		assertEquals(-1, saved.indexOf("jelszó"));

		// Reading back reverses every step: parse the XML, Base64-decode, then decrypt with the
		// private key of the same alias.
		String encrypted = EncryptDecryptUtils.getExtraData(saved).getTimestampPassword();
		assertEquals("jelszó", EncryptDecryptUtils.decryptAsString(Base64.getDecoder().decode(encrypted),
				EncryptDecryptUtils.getPrivateKeyFromKeyStore(keyStore, "test", "signer", "test")));
	}

	/** An alias without a private key gives no key; unreadable saved data gives no ExtraData. */
	@Test
	public void noKeyForAnUnknownAliasAndNoDataFromBrokenXml() throws Exception {
		// An absent alias gives null rather than an exception, and so does XML that does not
		// parse.
		assertNull(EncryptDecryptUtils.getPrivateKeyFromKeyStore(keyStore, "test", "nincs", "test"));
		assertNull(EncryptDecryptUtils.getExtraData("<nem-xml"));
	}
}
