/*
 * Loads the help keys once from a classpath resource when the class is first used, then answers
 * lookups from that shared table. An unknown key returns null and logs a warning.
 */
package hu.zensafen.keaesz.standalone.help;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpKeys {

	private static final Logger LOGGER = LoggerFactory.getLogger(HelpKeys.class);

	private static final Properties props = new Properties();

	static {
		try (InputStream is = HelpKeys.class.getResourceAsStream("/help_keys.properties")) {
			props.load(is);
			LOGGER.debug("A súgó kulcsok betöltődtek");
		} catch (IOException e) {
			LOGGER.error("A súgó kulcsok betöltése nem sikerült", e);
		}
	}

	public static String getValue(String key) {
		
		// containsKey separates a missing key from a stored value so the miss can be logged.
		if (props.containsKey(key)) {
			return props.getProperty(key);		
		} else {
			LOGGER.warn("Nem található súgó kulcs: " + key);
			return null;
		}
	}
}
