/*
 * Keeps one shared DSS file-cache data loader that caches into a keaesz folder under the system
 * temp directory. Once the loader is more than six hours old, it is replaced with a newly built
 * one, and the age is checked on each getFileCacheDataLoader call.
 */
package hu.zensafen.keaesz.utils;

import eu.europa.esig.dss.client.http.commons.FileCacheDataLoader;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCacheSingleton {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);
	/**
	 * Six hours in milliseconds: 6 * 60 * 60 * 1000 = 21,600,000.
	 */
	private static final int EXPIRE = 6 * 60 * 60 * 1000;

	private static final FileCacheSingleton instance = new FileCacheSingleton();
	private FileCacheDataLoader fileCacheDataLoader;
	private Date creationDate;

	private FileCacheSingleton() {
		init();
	}

	public static FileCacheSingleton getInstance() {
		return instance;
	}

	private void init() {
		LOGGER.debug("Initialize FileCacheDataLoader");
		this.fileCacheDataLoader = new FileCacheDataLoader();
		this.fileCacheDataLoader.setFileCacheDirectory(
				new File(System.getProperty("java.io.tmpdir") + File.separator + "keaesz"));
		this.creationDate = new Date();
	}

	private void checkExpiration() {
		if (creationDate.getTime() + EXPIRE < new Date().getTime()) {
			LOGGER.debug("FileCacheDataLoader expired");
			init();
		}

	}

	public FileCacheDataLoader getFileCacheDataLoader() {
		checkExpiration();
		// Callers holding an earlier loader keep that loader after a renewal.
		return fileCacheDataLoader;
	}

}
