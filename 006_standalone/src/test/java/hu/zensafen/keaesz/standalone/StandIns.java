package hu.zensafen.keaesz.standalone;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import javafx.application.Platform;

import stubs.LocalServers;

/**
 * Starts the stubs' local servers once per test JVM, on free ports with a fresh test PKI, puts the
 * PKI's classpath folder (config/veltavo.properties and the trust stores) ahead of the program's
 * resources and points the trusted-list settings at the servers. Call it before anything reads
 * the program's settings.
 */
public final class StandIns {

	private static File pki;

	public static synchronized File start() throws Exception {
		// Synchronized, so test classes in one JVM share one set of servers and one PKI.
		if (pki == null) {
			// Port 0 yields a free port, but the socket is closed before the stubs bind it.
			String http = freePort();
			System.setProperty("stubs.http.port", http);
			System.setProperty("stubs.https.port", freePort());
			File dir = Files.createTempDirectory("pki").toFile();
			LocalServers.start(dir);
			// The test classes root is searched first for "/" lookups, so the copied settings
			// shadow the program's own.
			FileUtils.copyDirectory(new File(dir, "classpath"), new File(StandIns.class.getResource("/").toURI()));
			System.setProperty("veltavo.lotl.url", "http://localhost:" + http + "/tsl/lotl.xml");
			System.setProperty("veltavo.lotl.keystore", new File(dir, "lotl-signers.p12").getPath());
			System.setProperty("veltavo.lotl.keystore.password", LocalServers.PASSWORD);
			// Set after the PKI folder is made, so only later temporary files go to the fresh
			// folder.
			System.setProperty("java.io.tmpdir", Files.createTempDirectory("tmp").toString());
			pki = dir;
		}
		return pki;
	}

	/** Starts the JavaFX toolkit, kept running when its last window closes. */
	public static void startToolkit() throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		try {
			// Platform.startup throws IllegalStateException when the toolkit already runs; that
			// counts as started.
			Platform.startup(started::countDown);
		} catch (IllegalStateException alreadyStarted) {
			started.countDown();
		}
		started.await(20, TimeUnit.SECONDS);
		// Keeps the toolkit alive after a test closes its last window, so later tests can still
		// use it.
		Platform.setImplicitExit(false);
	}

	/** Runs the call on the JavaFX thread and waits for its result. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		// An exception from the call comes back wrapped in ExecutionException; after 60 seconds a
		// TimeoutException.
		return task.get(60, TimeUnit.SECONDS);
	}

	private static String freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}
}
