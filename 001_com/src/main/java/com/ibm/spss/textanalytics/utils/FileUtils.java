package com.ibm.spss.textanalytics.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File helpers handing on to commons-io.
 */
public class FileUtils {

	private static final Logger log = LogManager.getLogger(FileUtils.class);

	public static void copyDirectory(File srcDir, File destDir) throws IOException {
		org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir);
	}

	/** Writes the stream (closed afterwards) into the file, creating its parent folders. */
	public static void copyInputStreamToFile(InputStream inputStream, File file) {
		try {
			org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Deletes a file or folder if it exists; a folder with its content when recursive,
	 * otherwise only an empty one.
	 */
	public static void deletePath(String path, boolean recursive) {
		File file = new File(path);
		if (recursive)
			org.apache.commons.io.FileUtils.deleteQuietly(file);
		else
			file.delete();
		if (file.exists())
			log.warn("Could not delete " + path);
	}
}
