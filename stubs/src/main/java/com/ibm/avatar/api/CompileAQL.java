// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers. It does not
// read AQL: "compiling" a module source folder writes <outputURI>/<module>.tam, a UTF-8 text file
//   module <module name, i.e. the folder name>
//   dict <absolute path of a .dict file found under the folder>     (one line per file)
// which OperatorGraph.createOG loads.
package com.ibm.avatar.api;

import com.ibm.avatar.api.exceptions.TextAnalyticsException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class CompileAQL {

	static final String MODULE_FILE_EXT = ".tam";

	public static void compile(CompileAQLParams params) throws TextAnalyticsException {
		File outDir = new File(URI.create(params.outputURI));
		for (String src : params.inputModules) {
			File dir = new File(URI.create(src));
			if (!dir.isDirectory())
				throw new TextAnalyticsException("Module source folder not found: " + src);
			List<String> lines = new ArrayList<>();
			lines.add("module " + dir.getName());
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				files.filter(f -> f.toString().endsWith(".dict")).sorted()
						.forEach(f -> lines.add("dict " + f.toAbsolutePath()));
				outDir.mkdirs();
				Files.write(new File(outDir, dir.getName() + MODULE_FILE_EXT).toPath(), lines, StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new TextAnalyticsException("Cannot compile module " + src, e);
			}
		}
	}
}
