/*
 * Builds a diagnostic zip archive and reports whether any logger runs at debug level. The archive
 * holds the files written by the application's Logback file appenders, plus dumps of the system
 * properties and the user configuration. debugInfoCompressor asks logFiles for the existing
 * appender files, found by walking every logger in the Logback context. It then hands them to
 * zipFiles, which writes one entry per distinct file name and then the two configuration entries.
 * Both lookups cast the SLF4J factory to a Logback LoggerContext, so they depend on Logback being
 * the bound SLF4J implementation.
 */
package hu.zensafen.keaesz.standalone.utils;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.view.utils.LoggerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogCollector {

    private static final Logger LOGGER = LoggerHelper.getLogger();

    /**
     * A log fájlok és a konfiguráció zip fájlba csomagolása.
     *
     * @param outputFile a létrehozandó zip fájl
     * @throws Exception
     */
    public static void debugInfoCompressor(File outputFile) throws Exception {
        LOGGER.debug("logCompressor");
        List<File> logFiles = logFiles();
        if (logFiles != null) {
            // This runs even when the list is empty, producing an archive that holds only the
            // configuration entries.
            zipFiles(logFiles, outputFile);
            LOGGER.debug("Compressed debug log file: " + outputFile.getAbsolutePath());
        } else {
            LOGGER.debug("No log files found.");
        }
    }

    private static List<File> logFiles() throws Exception {
        List<File> response = new ArrayList<File>();
        // This cast throws ClassCastException when SLF4J is bound to anything other than Logback,
        // and the exception propagates to the caller.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        if (context != null) {
            // Every logger is visited, so a file appender attached to several loggers is added
            // once per logger; zipFiles later drops the repeated names.
            for (ch.qos.logback.classic.Logger logger : context.getLoggerList()) {
                for (Iterator<Appender<ILoggingEvent>> appenderIterator = logger.iteratorForAppenders(); appenderIterator.hasNext();) {
                    Appender<ILoggingEvent> appender = appenderIterator.next();
                    LOGGER.debug("Appender: " + appender.getName());
                    if (appender instanceof ConsoleAppender) {
                        ConsoleAppender consoleAppender = (ConsoleAppender) appender;
                    } else if (appender instanceof FileAppender) {
                        FileAppender fileAppender = (FileAppender) appender;
                        // Only files that already exist on disk are collected. An appender whose
                        // path has not been written yet is ignored.
                        File fileAppenderFile = new File(fileAppender.getFile());
                        if (fileAppenderFile.exists()) {
                            response.add(fileAppenderFile);
                            LOGGER.debug("Appender file: " + fileAppenderFile.getAbsolutePath());
                        }
                    } else if (appender instanceof RollingFileAppender) {
                        RollingFileAppender rollingFileAppender = (RollingFileAppender) appender;
                        File fileAppenderFile = new File(rollingFileAppender.getFile());
                        if (fileAppenderFile.exists()) {
                            response.add(fileAppenderFile);
                            LOGGER.debug("Appender file: " + fileAppenderFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return response;
    }

    private static void zipFiles(List<File> inputFiles, File outputFile) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            try (ZipOutputStream zipStream = new ZipOutputStream(fos)) {
                ZipEntry zipEntry = null;

                // zip files
                List<String> files = new ArrayList<String>();
                for (File inputFile : inputFiles) {
                    String entryName = inputFile.getName();
                    // Entries are keyed by bare file name, so of two log files with the same name
                    // in different directories only the first reaches the archive. This also keeps
                    // ZipOutputStream from rejecting a duplicate entry name with a ZipException.
                    if (!files.contains(entryName)) {
                        files.add(entryName);

                        zipEntry = new ZipEntry(entryName);
                        zipEntry.setCreationTime(FileTime.fromMillis(inputFile.lastModified()));
                        zipEntry.setComment("VELTAVO log file.");
                        // putNextEntry closes the previously open entry, so each file's bytes land
                        // only in its own entry.
                        zipStream.putNextEntry(zipEntry);

                        // read input file and write to zip file
                        try (FileInputStream in = new FileInputStream(inputFile)) {
                            byte[] b = new byte[2048];
                            int count;
                            int length = 0;
                            // The file is copied in 2048-byte chunks until read returns -1 at end
                            // of file.
                            while ((count = in.read(b)) > 0) {
                                zipStream.write(b, 0, count);
                                length += count;
                            }
                        }
                    }
                }

                // add system properties
                boolean attachProperties = true;
                if (attachProperties) {
                    String configStr = VeltavoSystemPropertyProvider.getInstance().dumpProperties();
                    byte[] config = null;
                    if (configStr != null) {
                        // one property per line
                        configStr = configStr.replace("{", "");
                        configStr = configStr.replace("}", "");
                        configStr = configStr.replace(", ", "\r\n");
                        // getBytes without a charset uses the platform default encoding, as does
                        // the configuration entry below.
                        config = configStr.getBytes();
                    }
                    if (config != null) {
                        zipEntry = new ZipEntry("veltavo.properties");
                        zipEntry.setComment("VELTAVO property file.");
                        zipStream.putNextEntry(zipEntry);
                        zipStream.write(config, 0, config.length);
                    }
                }

                // add user configuration
                boolean attachUserConfig = true;
                if (attachUserConfig) {
                    // The configuration dump is stored unchanged as the veltavo.config entry, and
                    // a null dump leaves the entry out.
                    String configStr = VeltavoPropertyProvider.getInstance().dumpConfiguration();
                    byte[] config = null;
                    if (configStr != null) {
                        config = configStr.getBytes();
                    }
                    if (config != null) {
                        zipEntry = new ZipEntry("veltavo.config");
                        zipEntry.setComment("VELTAVO user config file.");
                        zipStream.putNextEntry(zipEntry);
                        zipStream.write(config, 0, config.length);
                    }
                }

                // finish the zip file
                zipStream.closeEntry();
            }
        }
    }

    /**
     * Log szint ellenőrzése.
     *
     * @return true, ha van debug szinten engedélyezett logger
     */
    public static boolean hasDebugLevelLoggerEnabled() {
        // Returns true as soon as any one logger in the context has debug enabled. Any failure,
        // including a context that is not Logback, is logged and gives false.
        boolean response = false;
        try {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            if (context != null) {
                for (ch.qos.logback.classic.Logger logger : context.getLoggerList()) {
                    if (logger.isDebugEnabled()) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Cannot determine the log level");
        }
        return response;
    }

}
