/*
 * Loads the classpath messages.properties once, on first use of the class, and serves its entries
 * by key. A load failure logs the error and ends the process.
 */
package hu.zensafen.keaesz.standalone.msg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Szovegek kezelese
 * 
 */
public class Messages {

	private static final Logger LOGGER = LoggerFactory.getLogger(Messages.class);

	private static final Properties props = new Properties();

	static {
		try (InputStream input = Messages.class.getResourceAsStream("/messages.properties")) {
			props.load(input);
			LOGGER.debug("Az üzenetek betöltődtek");
		} catch (IOException ex) {
			LOGGER.error("Az üzenetek betöltése nem sikerült", ex);
			System.exit(-1);
		}
	}

	/**
	 * Returns null, with a warning, for a key the file lacks, so callers must handle null.
	 */
	public static String getValue(String key) {
		if (props.containsKey(key)) {
			return props.getProperty(key);
		}
		LOGGER.warn("Nem található üzenet: " + key);
		return null;
	}

}
