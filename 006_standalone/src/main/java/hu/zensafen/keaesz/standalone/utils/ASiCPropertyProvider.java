/*
 * Loads the asic.properties classpath resource once, when the class is first initialized, and
 * serves its entries through a static lookup by key.
 */
package hu.zensafen.keaesz.standalone.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASiCPropertyProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASiCPropertyProvider.class);

    private static final Properties props;

    static {
        props = new Properties();
        try (InputStream input = ASiCPropertyProvider.class.getResourceAsStream("/asic.properties")) {
            props.load(input);
            LOGGER.debug("Az asic property-k betöltődtek");
        } catch (IOException ex) {
            LOGGER.error("Az asic property-k betöltése nem sikerült", ex);
            // A failed read ends the whole JVM with status -1 instead of continuing with an empty
            // property set.
            System.exit(-1);
        }
    }

    public static String getValue(String key) {
        // A missing key is logged as a warning and yields null, so callers must handle null.
        if (props.containsKey(key)) {
            return props.getProperty(key);
        } else {
            LOGGER.warn("Nem található üzenet: " + key);
            return null;
        }
    }

}
