package com.ibm.spss.textanalytics.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a UTF-8 CSV file record by record. Fields are separated by commas; a field may be
 * quoted with '"', and then holds commas, line breaks, "" for a quote and backslash escapes
 * (the follow/lead tables are written with "\\" for a backslash). Empty fields are kept.
 */
public class CSVParser {

	private BufferedReader reader;

	public void open(String path) throws FileNotFoundException, UnsupportedEncodingException {
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
	}

	public void open(InputStream inputStream) {
		reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
	}

	/** The fields of the next record, or null at the end of the file. */
	public List<String> next() throws IOException {
		String line = reader.readLine();
		if (line == null)
			return null;
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0;; i++) {
			if (i == line.length()) {
				if (!quoted)
					break;
				String more = reader.readLine();
				if (more == null)
					break;
				field.append('\n');
				line = more;
				i = -1;
				continue;
			}
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else if (c == '\\' && i + 1 < line.length()) {
					field.append(line.charAt(++i));
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}

	public void close() throws IOException {
		if (reader != null)
			reader.close();
		reader = null;
	}
}
