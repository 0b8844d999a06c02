// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers. It does not
// interpret AQL: execute() computes the output views that this project reads straight from the
// document text, the per-type concept dictionaries and the follow-to-lead tables:
// - concepts.Final_Concepts (module concepts) and pseudoterms.Final_ConceptsAndPseudoTerms (module
//   pseudoterms): one tuple per whole-word, case-insensitive match of a concept dictionary entry,
//   except entries of the exclude dictionaries;
// - tla.Final_Tlas (module tla): one tuple per two neighbouring concept matches in one sentence;
// - lw_tokens.Tokens and sentence_en.Sentences_en: java.text.BreakIterator words and sentences;
// - nonlings.Nonling (module nonlings), scoring.ConceptDescriptors and scoring.BaseDescriptors
//   (module scoring): present and empty.
// Concept dictionaries are those of a module named concept_<lang>, compiled (<type>_<lang>.dict) or
// external (concept_<lang>.dict_<type>_<lang>), as the converters name them: the file name without
// "dict_" and "_<lang>" is the type name. Type "Excluded" and dictionaries named excludes_<lang>
// hold the excluded terms.
package com.ibm.avatar.api;

import com.ibm.avatar.algebra.datamodel.FieldType;
import com.ibm.avatar.algebra.datamodel.Span;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.avatar.algebra.datamodel.TupleSchema;
import com.ibm.avatar.algebra.util.tokenize.TokenizerConfig;
import com.ibm.avatar.api.exceptions.TextAnalyticsException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class OperatorGraph {

	private static final Pattern BLANKS = Pattern.compile("[\\p{Cntrl}\\p{Space}]+");
	private static final FieldType T = FieldType.TEXT_TYPE;
	private static final FieldType S = FieldType.SPAN_TYPE;

	private final Set<String> modules;
	/** normalized dictionary entry -> type names */
	private final Map<String, Set<String>> entryTypes = new HashMap<>();
	private final Set<String> excluded = new HashSet<>();
	private final Map<String, String> followToLead = new HashMap<>();
	private int maxEntryTokens = 1;
	private final TupleSchema docSchema = new TupleSchema(new String[] { "label", "text" }, new FieldType[] { T, T });

	private OperatorGraph(String[] modules) {
		this.modules = new HashSet<>(Arrays.asList(modules));
	}

	/**
	 * Fails when a module has no compiled file on the module path. Every compiled module there may be
	 * imported, so the dictionaries of all of them are loaded. A missing external file counts as empty.
	 */
	public static OperatorGraph createOG(String[] moduleNames, String modulePath, ExternalTypeInfo externalTypeInfo,
			TokenizerConfig tokenizerConfig) throws TextAnalyticsException {
		File dir = new File(URI.create(modulePath));
		for (String module : moduleNames)
			if (!new File(dir, module + CompileAQL.MODULE_FILE_EXT).isFile())
				throw new TextAnalyticsException("Module " + module + " is not compiled in " + modulePath);
		OperatorGraph og = new OperatorGraph(moduleNames);
		try {
			for (File tam : dir.listFiles((d, n) -> n.endsWith(CompileAQL.MODULE_FILE_EXT))) {
				String module = "";
				for (String line : Files.readAllLines(tam.toPath(), UTF_8)) {
					if (line.startsWith("module "))
						module = line.substring(7);
					else if (line.startsWith("dict ")) {
						Path dict = Paths.get(line.substring(5));
						og.addDictionary(module, dict.getFileName().toString().replaceFirst("\\.dict$", ""), dict, true);
					}
				}
			}
			for (Map.Entry<String, String> e : externalTypeInfo.dictionaries.entrySet()) {
				String name = e.getKey();
				int dot = name.indexOf('.');
				og.addDictionary(name.substring(0, dot), name.substring(dot + 1), Paths.get(URI.create(e.getValue())), false);
			}
			for (Map.Entry<String, String> e : externalTypeInfo.tables.entrySet()) {
				Path table = Paths.get(URI.create(e.getValue()));
				if (!e.getKey().contains("followlead_mapping_table") || !Files.exists(table))
					continue;
				List<String> rows = Files.readAllLines(table, UTF_8);
				for (int r = 1; r < rows.size(); r++) { // row 0 names the columns (follow,lead)
					List<String> fields = csvFields(rows.get(r));
					if (fields.size() > 1)
						og.followToLead.put(fields.get(0), fields.get(1));
				}
			}
		} catch (IOException e) {
			throw new TextAnalyticsException("Cannot load modules from " + modulePath, e);
		}
		return og;
	}

	/** Columns: 0 label, 1 text. */
	public TupleSchema getDocumentSchema() {
		return docSchema;
	}

	/** No AQL is read, so an external view has a single text column here. */
	public TupleSchema getExternalViewSchema(String viewName) {
		return new TupleSchema(new String[] { "text" }, new FieldType[] { T });
	}

	/**
	 * Computes the output views named in the header of this file from the document's text (all of
	 * them when outputViews is null). No computed view reads an external view, so externalViews is unused.
	 */
	public Map<String, TupleList> execute(Tuple docTuple, String[] outputViews, Map<String, TupleList> externalViews) {
		Text doc = docSchema.textAcc("text").getVal(docTuple);
		String text = doc.getText();
		Locale locale = doc.getLanguage() == null ? Locale.ROOT : Locale.forLanguageTag(doc.getLanguage().toString());
		Map<String, TupleList> views = new LinkedHashMap<>();

		List<int[]> toks = split(BreakIterator.getWordInstance(locale), text);
		TupleList tokView = view(views, "lw_tokens.Tokens", new String[] { "tok" }, S);
		for (int[] t : toks)
			tokView.add(new Tuple(new Span(doc, t[0], t[1])));
		List<int[]> sentences = split(BreakIterator.getSentenceInstance(locale), text);
		TupleList sentView = view(views, "sentence_en.Sentences_en", new String[] { "sentence" }, S);
		for (int[] s : sentences)
			sentView.add(new Tuple(new Span(doc, s[0], s[1])));

		// concept matches, by begin then end: {span, type, lead}
		List<Object[]> matches = new ArrayList<>();
		for (int i = 0; i < toks.size(); i++)
			for (int j = i; j < toks.size() && j < i + maxEntryTokens; j++) {
				String key = normalize(text.substring(toks.get(i)[0], toks.get(j)[1]));
				if (!entryTypes.containsKey(key) || excluded.contains(key))
					continue;
				Span span = new Span(doc, toks.get(i)[0], toks.get(j)[1]);
				for (String type : entryTypes.get(key))
					matches.add(new Object[] { span, type, followToLead.getOrDefault(key, key) });
			}
		if (modules.contains("concepts")) {
			TupleList v = view(views, "concepts.Final_Concepts", new String[] { "concept", "typeName", "lead", "isInflected" }, S, T, T, T);
			for (Object[] m : matches)
				v.add(new Tuple(m[0], text(m[1]), text(m[2]), text("0")));
		}
		if (modules.contains("pseudoterms")) {
			TupleList v = view(views, "pseudoterms.Final_ConceptsAndPseudoTerms",
					new String[] { "concept", "span", "typeName", "lead", "isInflected" }, S, S, T, T, T);
			for (Object[] m : matches)
				v.add(new Tuple(m[0], m[0], text(m[1]), text(m[2]), text("0")));
		}
		if (modules.contains("tla"))
			addTlas(view(views, "tla.Final_Tlas", TLA_COLUMNS, TLA_TYPES), doc, matches, sentences);
		if (modules.contains("nonlings"))
			view(views, "nonlings.Nonling", new String[] { "concept", "typeName" }, S, T);
		if (modules.contains("scoring"))
			for (String name : new String[] { "scoring.ConceptDescriptors", "scoring.BaseDescriptors" })
				view(views, name, new String[] { "Name", "occ", "typeName", "match" }, T, FieldType.INT_TYPE, T,
						FieldType.SCALAR_LIST_TYPE);

		if (outputViews != null)
			views.keySet().retainAll(Arrays.asList(outputViews));
		return views;
	}

	private static final String[] TLA_COLUMNS = new String[28];
	private static final FieldType[] TLA_TYPES = new FieldType[28];
	static {
		String[] head = { "pattern_val", "patternSetName", "patternName", "outputRank" };
		for (int c = 0; c < 4; c++) {
			TLA_COLUMNS[c] = head[c];
			TLA_TYPES[c] = c == 0 ? S : T;
		}
		for (int k = 1; k <= 6; k++) {
			String[] slot = { "concept" + k, "type" + k, "span_concept" + k, "span_type" + k };
			for (int c = 0; c < 4; c++) {
				TLA_COLUMNS[4 * k + c] = slot[c];
				TLA_TYPES[4 * k + c] = c == 2 ? S : T;
			}
		}
	}

	/**
	 * One TLA per two neighbouring, not overlapping concept matches of one sentence: slot 1 and 2 hold
	 * their lead, type and span, slots 3 to 6 are "Null".
	 */
	private static void addTlas(TupleList tlas, Text doc, List<Object[]> matches, List<int[]> sentences) {
		for (int i = 0; i + 1 < matches.size(); i++) {
			Span a = (Span) matches.get(i)[0];
			Span b = (Span) matches.get(i + 1)[0];
			if (b.getBegin() < a.getEnd() || sentenceOf(sentences, a) != sentenceOf(sentences, b))
				continue;
			Object[] values = new Object[28];
			values[0] = new Span(doc, a.getBegin(), b.getEnd());
			values[1] = text("neighbouring concepts");
			values[2] = text("concept_concept");
			values[3] = text("1");
			for (int k = 1; k <= 6; k++) {
				Object[] m = k <= 2 ? matches.get(i + k - 1) : new Object[] { null, "Null", "Null" };
				values[4 * k] = text(m[2]);
				values[4 * k + 1] = text(m[1]);
				values[4 * k + 2] = m[0];
				values[4 * k + 3] = text(m[1]);
			}
			tlas.add(new Tuple(values));
		}
	}

	private static int sentenceOf(List<int[]> sentences, Span span) {
		for (int s = 0; s < sentences.size(); s++)
			if (span.getBegin() < sentences.get(s)[1])
				return s;
		return -1;
	}

	/** Reads a dictionary this stand-in uses: one entry a line, '#' starts a comment line, '\' escapes. */
	private void addDictionary(String module, String name, Path file, boolean required)
			throws IOException, TextAnalyticsException {
		boolean excludes = name.startsWith("excludes_");
		if (!excludes && !module.startsWith("concept_"))
			return;
		if (!Files.exists(file)) {
			if (required)
				throw new TextAnalyticsException("Dictionary file not found: " + file);
			return;
		}
		String type = name.replaceFirst("^dict_", "").replaceFirst("_[^_]*$", "");
		for (String line : Files.readAllLines(file, UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String entry = normalize(line.replaceAll("\\\\(.)", "$1"));
			if (excludes || type.equals("Excluded"))
				excluded.add(entry);
			else {
				entryTypes.computeIfAbsent(entry, k -> new LinkedHashSet<>()).add(type);
				maxEntryTokens = Math.max(maxEntryTokens, split(BreakIterator.getWordInstance(Locale.ROOT), entry).size());
			}
		}
	}

	/** Fields of a CSV row: a field may be double-quoted ("" is a quote inside), '\' escapes a character. */
	private static List<String> csvFields(String row) {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < row.length(); i++) {
			char c = row.charAt(i);
			if (c == '\\' && i + 1 < row.length())
				field.append(row.charAt(++i));
			else if (c == '"' && quoted && i + 1 < row.length() && row.charAt(i + 1) == '"')
				field.append(row.charAt(++i));
			else if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else
				field.append(c);
		}
		fields.add(field.toString());
		return fields;
	}

	/** {begin, end} of the non-blank pieces that the break iterator cuts the text into, trailing blanks left out. */
	private static List<int[]> split(BreakIterator breaker, String text) {
		List<int[]> pieces = new ArrayList<>();
		breaker.setText(text);
		for (int b = breaker.first(), e = breaker.next(); e != BreakIterator.DONE; b = e, e = breaker.next()) {
			int end = e;
			while (end > b && BLANKS.matcher(text.substring(end - 1, end)).matches())
				end--;
			if (end > b)
				pieces.add(new int[] { b, end });
		}
		return pieces;
	}

	private static String normalize(String s) {
		return BLANKS.matcher(s).replaceAll(" ").trim().toLowerCase(Locale.ROOT);
	}

	private static Text text(Object s) {
		return new Text((String) s, null);
	}

	private static TupleList view(Map<String, TupleList> views, String name, String[] columns, FieldType... types) {
		TupleList list = new TupleList(new TupleSchema(columns, types));
		views.put(name, list);
		return list;
	}
}
