/*
 * Checks the help menu's log collection. After one log line is written, the zip that
 * DebugLogCollector.debugInfoCompressor builds must hold the log, properties and config entries.
 * The DEBUG check must follow the level set on the hu.zensafen logger.
 */
package hu.zensafen.keaesz.standalone.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import hu.zensafen.keaesz.standalone.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/** Help menu, log collection: the zip of the log files, the program's properties and the settings. */
public class DebugLogCollectorTest {

	@BeforeClass
	public static void standIns() throws Exception {
		StandIns.start();
	}

	@Test
	public void zipHoldsLogFilePropertiesAndConfiguration() throws Exception {
		// Logs a line first so the log file has been written before it is packed into the zip.
		LoggerFactory.getLogger(DebugLogCollectorTest.class).info("a line for the log file");
		File zip = new File(Files.createTempDirectory("dump").toFile(), "VeltavoDump.zip");
		DebugLogCollector.debugInfoCompressor(zip);
		List<String> names = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			// Only the entry names are gathered; the contents of the entries are not checked.
			zipFile.stream().forEach(e -> names.add(e.getName()));
		}
		// The name list is the failure message, so a missing log entry shows what the zip held
		// instead.
		assertTrue(names.toString(), names.contains("veltavo.log"));
		assertTrue(names.contains("veltavo.properties"));
		assertTrue(names.contains("veltavo.config"));
	}

	/** The menu item is enabled only while some logger logs at DEBUG. */
	@Test
	public void debugLevelEnablesTheMenuItem() {
		Logger logger = (Logger) LoggerFactory.getLogger("hu.zensafen");
		// The logger's own level is kept (null when it inherits) and put back in finally, so later
		// tests see the logger as it was.
		Level level = logger.getLevel();
		try {
			logger.setLevel(Level.INFO);
			assertFalse(DebugLogCollector.hasDebugLevelLoggerEnabled());
			logger.setLevel(Level.DEBUG);
			assertTrue(DebugLogCollector.hasDebugLevelLoggerEnabled());
		} finally {
			logger.setLevel(level);
		}
	}
}
