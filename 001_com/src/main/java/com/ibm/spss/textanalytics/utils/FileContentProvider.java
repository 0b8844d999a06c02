package com.ibm.spss.textanalytics.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The lines of a UTF-8 text file, a stream or a resource embedded in the jar.
 * A file that cannot be read gives an empty list (logged).
 */
public class FileContentProvider {

	private static final Logger log = LogManager.getLogger(FileContentProvider.class);

	public static List<String> getBufferAsList(BufferedReader reader) throws IOException {
		List<String> lines = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null)
			lines.add(line);
		return lines;
	}

	public static List<String> getFileAsList(String path) {
		try {
			return Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			log.error("Cannot read " + path + ": " + e);
			return new ArrayList<String>();
		}
	}

	/** The lines of the stream (closed afterwards), or null without a stream. */
	public static List<String> getFileAsList(InputStream inputStream) {
		if (inputStream == null)
			return null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			return getBufferAsList(reader);
		} catch (IOException e) {
			log.error("Cannot read stream: " + e);
			return new ArrayList<String>();
		}
	}

	/** The lines of the class path resource at path (e.g. "/aql/sentence.aql"), looked up from clazz. */
	public static List<String> getEmbededFileAsList(Class<?> clazz, String path) {
		InputStream inputStream = clazz.getResourceAsStream(path);
		if (inputStream == null) {
			log.error("Embedded resource not found: " + path);
			return new ArrayList<String>();
		}
		return getFileAsList(inputStream);
	}
}
