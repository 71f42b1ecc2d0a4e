package hu.zensafen.keaesz.standalone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.zensafen.keaesz.standalone.StandIns;
import hu.zensafen.keaesz.standalone.model.UpdateResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Help menu, Frissítés: update.url of the stand-in's config, download over the update trust store. */
public class UpdateServiceTest {

	@BeforeClass
	public static void standIns() throws Exception {
		StandIns.start();
	}

	@Test
	public void checkFindsTheNewVersionAndDownloadsIt() throws Exception {
		UpdateService service = new UpdateService();
		UpdateResult result = service.checkUpdate();
		// A run that sets the stubs.update.version system property expects that version; without
		// it the expected version is 99.0.0.
		assertEquals(System.getProperty("stubs.update.version", "99.0.0"), result.getVersion());
		File dir = Files.createTempDirectory("update").toFile();
		service.downloadVersion(result, dir);
		// The saved name is the server's file name plus UpdateService.getExtension(). The content
		// check only asks that the downloaded body mentions that name.
		File file = new File(dir, result.getFileName() + UpdateService.getExtension());
		assertTrue(FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains(result.getFileName()));

		// a download that fails after the file is opened leaves no file behind and is not taken as done
		file.delete();
		// Appending "-nincs" makes the request fail. The test then expects an
		// IllegalStateException and no file left in the folder.
		result.setUrl(result.getUrl() + "-nincs");
		try {
			service.downloadVersion(result, dir);
			fail("failed download taken as done");
		} catch (IllegalStateException failed) {
			assertFalse(file.exists());
		}
	}

	/** The file name comes from the server: a name leaving the chosen folder is not written. */
	@Test
	public void nameOutsideTheFolderIsNotWritten() throws Exception {
		UpdateService service = new UpdateService();
		UpdateResult result = service.checkUpdate();
		File dir = Files.createTempDirectory("update").toFile();
		File sub = new File(dir, "sub");
		sub.mkdir();
		result.setFileName("../escaped");
		// From sub, "../escaped" would land in dir. The call returns normally here, and only the
		// absence of the file in dir is checked.
		service.downloadVersion(result, sub);
		assertFalse(new File(dir, "escaped" + UpdateService.getExtension()).exists());
	}
}
