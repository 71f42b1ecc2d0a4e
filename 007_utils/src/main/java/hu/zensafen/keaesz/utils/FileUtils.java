/*
 * Static helpers that read whole files into byte arrays and write bytes, streams or another file's
 * contents to a named path. They also turn file names into working-directory-relative or canonical
 * forms. The byte-array save delegates to the stream save, which takes over and closes the stream
 * it is given.
 */
package hu.zensafen.keaesz.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);
	private static final File TEMP_DIRECTORY = new File(System.getProperty("java.io.tmpdir"));

	public static byte[] getBytesFromFile(File file) throws IOException {
		try (InputStream is = new FileInputStream(file)) {
			return IOUtils.toByteArray(is);
		}
	}

	public static void save(final byte[] content, final String fileName) throws Exception {
		save(new ByteArrayInputStream(content), fileName);
		LOGGER.debug("File saved: [" + fileName + "] content length: ["
				+ ((content != null) ? content.length : "null") + "]");
	}

	public static void save(final InputStream content, final String fileName) throws IOException {
		// FileOutputStream creates or truncates the target, so an existing file is overwritten.
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			IOUtils.copy(content, fos);
		} finally {
			// The input stream is closed even when copying fails, and a failing close is ignored
			// so it cannot hide the copy's own exception.
			try {
				content.close();
			} catch (Exception e) {
			}
		}
	}

	public static void save(File file, String fileName) throws Exception {
		try (InputStream is = new FileInputStream(file); OutputStream os = new FileOutputStream(new File(fileName))) {
			IOUtils.copy(is, os);
		}
	}

	@Deprecated
	public static void saveFile(final byte[] content, final String fileName) throws Exception {
		save(content, fileName);
	}

	public static String getRelativePath(String filename) {
		// Appending the separator keeps a sibling such as /home/app2/x from matching a working
		// directory of /home/app; with it, /home/app/data/x.xml becomes ./data/x.xml.
		if (filename.startsWith(System.getProperty("user.dir") + File.separator)) {
			// Replaces only the leading working directory, not later occurrences.
			return "." + filename.substring(System.getProperty("user.dir").length());
		}
		return filename;
	}

	public static String getCanonicalPath(String filename) {
		try {
			return new File(filename).getCanonicalPath();
		} catch (IOException ex) {
			LOGGER.error("File error", ex);
		}
		// Reached only when canonicalisation throws, so callers must handle null.
		return null;
	}

	public static File getTempFileDirectory() {
		return TEMP_DIRECTORY;
	}

}
