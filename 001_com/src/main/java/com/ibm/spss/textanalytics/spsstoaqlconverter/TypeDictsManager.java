package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.spssml.SpssmlAnchor;
import com.ibm.spss.textanalytics.utils.FileContentProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts the (language independent) core type dictionaries into the table of typed dictionaries,
 * temp/type_base.txt: one line per type, "(priorityLevel, 'regexp', 'TypeName')", the format of
 * UserTermsManager's type_user_<lang>.txt, read by ConceptTypingApplier.
 * 
 * Input: the file types.txt of the dictionaries folder, one term per line "TypeName:anchor:form"
 * (anchor as in SpssmlAnchor, ENT when empty; lines starting with #xx# are comments).
 * The order in which the types first appear gives their priority (1, 2, ...).
 */
public class TypeDictsManager {
	private static final Logger log = LogManager.getLogger(TypeDictsManager.class.getName());

	/** priority of the core types, from the table shipped with the jar (/langDicPoses/type_base.txt) or the last one generated */
	static Map<String, Integer> mapCoreTypeName2Priority = new HashMap<String, Integer>();

	static {
		List<String> tuples = FileContentProvider.getFileAsList(TypeDictsManager.class.getResourceAsStream("/langDicPoses/type_base.txt"));
		if (tuples != null) {
			for (String tuple : tuples) {
				if (tuple.startsWith("(")) {
					mapCoreTypeName2Priority.put(tuple.substring(tuple.lastIndexOf(", '") + 3, tuple.length() - 2),
							Integer.valueOf(tuple.substring(1, tuple.indexOf(',')).trim()));
				}
			}
		}
	}

	/**
	 * @param inputDir folder of the TA dictionaries (holding types.txt)
	 * @param outputDir the table is written in outputDir/temp/type_base.txt
	 * @param langs languages converted: the table serves all of them
	 */
	public void generateTable(String inputDir, String outputDir, String[] langs) throws IOException {
		// type name -> regexps of its terms, in order of appearance
		Map<String, StringBuilder> mapTypeToRegexp = new LinkedHashMap<String, StringBuilder>();
		for (String line : FileContentProvider.getFileAsList(inputDir + File.separator + "types.txt")) {
			line = line.replace("\ufeff", "");
			if (line.trim().isEmpty() || line.startsWith("#xx#")) continue;
			String[] fields = line.split(":", 3);
			if (fields.length < 3 || fields[2].trim().isEmpty()) {
				log.warn("type dictionary line skipped (wrong format): " + line);
				continue;
			}
			String anchor = fields[1].trim().isEmpty() ? SpssmlAnchor.ENTIRE : fields[1].trim();
			StringBuilder regexp = mapTypeToRegexp.computeIfAbsent(fields[0].trim(), k -> new StringBuilder());
			if (regexp.length() > 0) {
				regexp.append("|");
			}
			regexp.append(SpssmlAnchor.convertToRegexp(fields[2].trim().toLowerCase(), anchor, true));
		}

		File dir = new File(outputDir + "/temp");
		dir.mkdirs();
		BufferedWriter txt = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, "type_base.txt")), "UTF-8"));
		mapCoreTypeName2Priority.clear();
		int priority = 1;
		for (Map.Entry<String, StringBuilder> entry : mapTypeToRegexp.entrySet()) {
			txt.write("(" + priority + ", '" + entry.getValue().toString().replace("\\", "\\\\").replace("'", "\\'") + "', '" + entry.getKey() + "')");
			txt.newLine();
			mapCoreTypeName2Priority.put(entry.getKey(), priority);
			priority++;
		}
		txt.close();
		log.info(mapTypeToRegexp.size() + " core types written in " + dir + "/type_base.txt for languages " + String.join(",", langs));
	}
}
