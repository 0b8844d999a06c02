package com.ibm.spss.textanalytics.testutil;

import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * A storage folder extracted from the shipped example (example/dicts, example/resource.xml) as the README's commands
 * do it: SPSSToAQLConverter -mode core, spssml and final, then SPSSTextExtractor compiling all modules and extracting
 * the given documents (one a line, extraction "all", language en) into the storage folder.
 */
public class ExtractedStorage {

	/** the storage folder (repository) that ExtractionReaderLucene & co. read */
	public final Path storage;
	/** the converted linguistic resources: the rootDir of SPSSTextExtractor and the scorers */
	public final Path root;
	/** the SPSSML resource used */
	public final Path spssml;

	private ExtractedStorage(Path storage, Path root, Path spssml) {
		this.storage = storage;
		this.root = root;
		this.spssml = spssml;
	}

	/** The example folder, from the module folder (Maven) or from the project folder. */
	public static Path example() {
		Path example = Paths.get("example");
		return Files.isDirectory(example) ? example.toAbsolutePath() : Paths.get("..", "example").toAbsolutePath().normalize();
	}

	/**
	 * createDirectories accepts an existing folder, so a second call with the same tempDir writes
	 * into the same root and storage.
	 */
	public static ExtractedStorage create(Path tempDir, String... documents) throws Exception {
		Path example = example();
		Path root = tempDir.resolve("root");
		Path storage = Files.createDirectories(tempDir.resolve("storage"));
		Path spssml = example.resolve("resource.xml");
		// One document per line; Files.write ends each with a line separator.
		Path corpus = Files.write(tempDir.resolve("documents.txt"), Arrays.asList(documents));

		// The three conversions run in this order and all write into root, which the extractor
		// then reads as its rootDir.
		SPSSToAQLConverter.main(new String[] { "-mode", "core", "-lang", "en", "-input", example.resolve("dicts").toString(), "-outputdir", root.toString() });
		SPSSToAQLConverter.main(new String[] { "-mode", "spssml", "-lang", "en", "-input", spssml.toString(), "-outputdir", root.toString() });
		SPSSToAQLConverter.main(new String[] { "-mode", "final", "-lang", "en", "-outputdir", root.toString() });

		SPSSTextExtractor extractor = new SPSSTextExtractor();
		extractor.setRootDir(root.toString());
		extractor.setModuleLangs(new String[] { "en" });
		extractor.setCorpusLang("en");
		extractor.setInputSpssml(spssml.toString());
		extractor.setExtractMode("all");
		// The first init compiles all modules into root; the second, with compilation off, sets
		// the extractor up on the compiled modules.
		extractor.setCompil(SPSSTextExtractor.CompilationMode.all);
		extractor.init();
		extractor.setCompil(SPSSTextExtractor.CompilationMode.none);
		extractor.init();
		extractor.setInputPath(corpus.toString());
		// Text mode reads the input file as plain text, one document per line.
		extractor.setCorpusMode("text");
		extractor.setLucenePath(storage.toString());
		extractor.extractAllDocuments();
		extractor.release();
		return new ExtractedStorage(storage, root, spssml);
	}
}
