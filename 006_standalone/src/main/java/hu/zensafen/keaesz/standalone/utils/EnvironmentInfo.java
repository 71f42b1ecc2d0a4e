/*
 * Writes every JVM system property to the debug log, one line each, with the property name padded
 * to a fixed column width.
 */
package hu.zensafen.keaesz.standalone.utils;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentInfo.class);

    public static void dumpEnvironmentInfo() {
        Properties systemProperties = System.getProperties();
        if (systemProperties != null) {
            for (Object key : systemProperties.keySet()) {
                // A key that is not a String fails the cast and is skipped silently, so one odd
                // entry does not stop the dump.
                try {
                    String paramName = (String) key;
                    LOGGER.debug("System property - " + padRight(paramName, 30) + ": " + System.getProperty(paramName));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    private static String padRight(String s, int n) {
        if (s != null) {
            // %1$-30s left-justifies the name in 30 characters, so os.name (7 characters) gains 23
            // trailing spaces. Longer names are kept whole.
            return String.format("%1$-" + n + "s", s);
        } else {
            return null;
        }
    }

}
