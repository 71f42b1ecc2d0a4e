package hu.zensafen.keaesz.validate.util;

import eu.europa.esig.dss.utils.Utils;

public class ConverterUtils {

	/**
	 * Turns a Base64 value (e.g. a DSS document digest) into lower-case hex.
	 */
	public static String convertBase64ToHex(String base64) {
		return Utils.toHex(Utils.fromBase64(base64));
	}
}
