/*
 * Loads a language's semantic net resource into a graph of terms and concepts, with specific
 * concepts linked under generic ones, and builds smaller graphs from attested terms. Parsing reads
 * sections in a fixed order: term records first, then concepts that list 1-based term ids, then
 * link lines of concept ids. Each section header moves a state forward, and ids resolve by
 * position in the lists built earlier, so terms must load before concepts and concepts before
 * links. createSubGraph copies attested terms, their concepts and the concepts on their generic
 * paths into a new graph, reusing copies found by name. disambiguate counts attested terms
 * recursively, then visits top concepts and their specifics.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytic.ResourceProviderSemNet;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.utils.FileContentProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LIT resources
 * read in from the semantic net resource of a language
 */
@SuppressWarnings("boxing")
public class SkosGraph
{
	private static final Logger logger = LogManager.getLogger(SkosGraph.class.getName());

	/**
	 * Concept loading looks up terms by 0-based position in this collection, so its order must
	 * match the order of term records in the resource.
	 */
	private SkosTerms terms = new SkosTerms();

	// concepts or concept clusters
	private SkosConcepts concepts = new SkosConcepts();

	public SkosTerms getTerms()
	{
		return terms;
	}

	public SkosConcepts getConcepts()
	{
		return concepts;
	}

	/**
	 * Adds a copy of the concept only when no concept of that name exists here. Each of its terms
	 * is then matched by name to an existing term copy, or copied and added, and attached with
	 * addOrReplaceTerm. Calling it twice for one concept reuses the same copies.
	 */
	public void deepCopy(SkosConcept concept)
	{
		SkosConcept conceptCopy = getConcepts().get(concept.getName());
		if (conceptCopy == null)
		{
			conceptCopy = new SkosConcept(concept);
			getConcepts().add(conceptCopy);
		}

		for (SkosTerm cptTerm : concept.getTerms())
		{
			SkosTerm termCopy = getTerms().get(cptTerm.getName());
			if (termCopy == null)
			{
				termCopy = new SkosTerm(cptTerm);
				getTerms().add(termCopy);
			}
			conceptCopy.addOrReplaceTerm(termCopy);
		}
	}

	/**
	 * @param attestedTerms
	 * @return a new Skos graph with attested terms and the relevant SkosConcepts
	 *         (those concepts along connectivity paths from attested terms to the root)
	 */
	public SkosGraph createSubGraph(Set<SkosTerm> attestedTerms)
	{
		SkosGraph subGraph = new SkosGraph();

		Set<SkosConcept> attestedConcepts = new HashSet<SkosConcept>(); // linked to of the attested terms

		// 1/ add the attested terms
		for (SkosTerm attestedTerm : attestedTerms)
		{
			// Attested terms are copied before the concepts so that deepCopy finds them by name
			// and attaches these copies instead of making second ones.
			subGraph.getTerms().add(new SkosTerm(attestedTerm)); // copy without links
			Set<SkosConcept> concepts = attestedTerm.getConcepts(); // original concepts
			attestedConcepts.addAll(concepts);
		}

		// Deep copy attested concepts with their terms
		for (SkosConcept concept : attestedConcepts)
			subGraph.deepCopy(concept);

		// nbPaths adds up every returned path, including paths the set treats as equal, so it can
		// be larger than allPathsToRoot.size().
		int nbPaths = 0;
		Set<Path<SkosConcept>> allPathsToRoot = new HashSet<Path<SkosConcept>>();
		for (SkosConcept attestedConcept : attestedConcepts)
		{
			Set<Path<SkosConcept>> paths = attestedConcept.getPaths(LinkType.HAS_GEN);
			nbPaths += paths.size();
			allPathsToRoot.addAll(paths);
		}

		logger.debug(nbPaths + " paths");

		// add paths to taxonomy as Concept clusters
		logger.debug("Copying paths ...");
		int nbConceptsCopied = 0;
		int nbLinksAdded = 0;
		for (Path<SkosConcept> path : allPathsToRoot)
		{
			// Each adjacent pair in a path is taken as (specific, generic). A path [a, b, c]
			// yields two links, b over a and c over b. A path of one concept yields none, though
			// that concept was already copied above.
			for (int ij = 0; ij < path.length() - 1; ij++)
			{
				SkosConcept pSpec = path.get(ij);
				SkosConcept pSpecCopy = subGraph.getConcepts().get(pSpec.getName());
				if (pSpecCopy == null)
				{
					pSpecCopy = new SkosConcept(pSpec);
					subGraph.getConcepts().add(pSpecCopy);
					nbConceptsCopied++;
				}

				SkosConcept pGen = path.get(ij + 1);
				SkosConcept pGenCopy = subGraph.getConcepts().get(pGen.getName());
				if (pGenCopy == null)
				{
					pGenCopy = new SkosConcept(pGen);
					subGraph.getConcepts().add(pGenCopy);
					nbConceptsCopied++;
				}

				pGenCopy.addSpecific(pSpecCopy);

				// Copies for which isCorpusAttested is false get only the original concept's
				// display term, not its full term list.
				if (!pSpecCopy.isCorpusAttested())
					pSpecCopy.addTerm(pSpec.getDisplayTerm());
				if (!pGenCopy.isCorpusAttested())
					pGenCopy.addTerm(pGen.getDisplayTerm());

				nbLinksAdded++;
				logger.debug("Add to corpus Skos: " + pGenCopy + "\tHAS_SPE\t" + pSpecCopy);
			}
		}
		logger.debug(nbLinksAdded + " links copied to subGraph");

		return subGraph;
	}

	public void disambiguate()
	{
		// The recursive counts must be computed first because the sort below orders top concepts
		// by them.
		concepts.computeNbRecursiveAttestedTerms();

		List<SkosConcept> topConcepts = concepts.getTopNodes();
		Collections.sort(topConcepts, SkosConcept.DESC_R_ATTESTED_TERM_COMPARATOR);

		int nbTermsDisambiguated = 0;
		for (SkosConcept topConcept : topConcepts)
		{
			// Sums the counts returned by disambiguateTerms. A concept that getSpecificsR returns
			// under two top concepts is processed once for each of them.
			nbTermsDisambiguated += topConcept.disambiguateTerms(false);

			for (Node spe : topConcept.getSpecificsR())
			{
				SkosConcept speConcept = (SkosConcept) spe;
				nbTermsDisambiguated += speConcept.disambiguateTerms(false);
			}
		}
		logger.info("Disambiguate: " + nbTermsDisambiguated + " terms disambiguated");
	}

	public void remove(SkosConcept deadConcept)
	{
		// The concept's links are removed first, and only then is the concept taken out of the
		// collection.
		deadConcept.removeLinks();
		concepts.remove(deadConcept);
	}

	/**
	 * Logs ambiguous terms for which exactly one of their concepts holds another attested unambiguous term.
	 */
	public void disambiguateSynonyms()
	{
		for (SkosTerm term : getTerms())
		{
			// Only terms with at least two concepts and a getNbD of at least one are considered.
			if (term.getNbConcepts() < 2)
				continue;

			if (term.getNbD() < 1)
				continue;

			List<SkosConcept> cptsWithUnambiguousTerm = new ArrayList<SkosConcept>();

			for (SkosConcept cpt : term.getConcepts())
			{
				// A concept is added once for each qualifying unambiguous term. A concept with two
				// such terms makes the list size 2, so nothing is logged for that term.
				for (SkosTerm unambigTerm : cpt.getUnambiguousTerms())
				{
					if (unambigTerm.getName().equals(term.getName()))
						continue;

					if (unambigTerm.getNbD() > 0)
					{
						cptsWithUnambiguousTerm.add(cpt);
					}
				}
			}

			if (cptsWithUnambiguousTerm.size() == 1)
				logger.debug(term + " disambiguated as " + cptsWithUnambiguousTerm.get(0));
		}
	}

	@SuppressWarnings("unused")
	private void disambiguateUsingSynonyms()
	{
		// The break below depends on this descending order: once a concept has fewer than two
		// attested terms, the concepts after it are skipped. This assumes getNodeList returns the
		// list that the loop iterates.
		Collections.sort(concepts.getNodeList(), SkosConcept.DESC_ATTESTED_TERM_COMPARATOR);

		for (SkosConcept cpt : concepts)
		{
			if (cpt.getNbAttestedTerms() < 2)
				break;

			cpt.disambiguateTerms(true);
		}
	}

	/**
	 * PARSING OF LIT TEXT FILE
	 */
	private enum State
	{
		/**
		 * The parser moves from UNDEF to TERMS to CONCEPTS to LINKS, each step triggered by a
		 * header line. It never moves back.
		 */
		TYPES, TERMS, CONCEPTS, LINKS, UNDEF
	}

	private final String TERMS_ELEMENT = "<lexGroup name=\"terms\"";
	private final String CONCEPTS_ELEMENT = "<lexGroup lang=\"en\" elem =\"ct\"";
	private final String CONCEPT_VECTORS_ELEMENT = "<lexGroup lang=\"en\" elem =\"cv\"";
	private final String END_ELEMENT = "</";

	// term record: term form followed by a number
	private final Pattern RE_TERM_RECORD = Pattern.compile("^(.+) (\\d+)$");

	/**
	 * Load concepts
	 * create concepts with terms
	 *
	 * @param lines
	 */
	private void loadSpssmlLITElines(List<String> lines)
	{
		int nbLinks = 0;
		int nbTerms = 0;
		int nbConcepts = 0;

		State state = State.UNDEF;

		for (String line : lines)
		{
			// Closing-tag lines are skipped in every state. Only the three header prefixes change
			// state.
			if (line.startsWith(END_ELEMENT))
				continue;

			// Everything before the terms header is ignored.
			if (state == State.UNDEF)
			{
				if (line.startsWith(TERMS_ELEMENT))
					state = State.TERMS;

				continue;
			}

			// terms
			if (state == State.TERMS)
			{
				if (line.startsWith(CONCEPTS_ELEMENT))
				{
					state = State.CONCEPTS;
					continue;
				}
				Matcher m = RE_TERM_RECORD.matcher(line);
				if (m.matches())
				{
					String termForm = m.group(1);
					@SuppressWarnings("unused")
					int nb = Integer.parseInt(m.group(2));
					SkosTerm term = new SkosTerm(termForm);
					terms.add(term);
					nbTerms++;
				}
				else
					throw new IllegalStateException("Uexpected line format:" + line);
			}
			// concepts
			else if (state == State.CONCEPTS)
			{
				if (line.startsWith(CONCEPT_VECTORS_ELEMENT))
				{
					state = State.LINKS;
					continue;
				}
				nbConcepts++;
				// A concept's name is its 1-based position in the concept section, which matches
				// the ids on link lines. The third concept line is named "3", and
				// stringId2concept("3") reads index 2.
				String conceptId = Integer.toString(nbConcepts);
				SkosConcept concept = new SkosConcept(conceptId);

				for (String sId : readIdLine(line))
				{
					int id = Integer.parseInt(sId);
					// Term ids are 1-based: id 5 reads the fifth term record, at index 4.
					SkosTerm term = terms.get(id - 1); // warning: no term after 'id-1'

					if (term != null)
						concept.addTerm(term);
				}
				// If no id on the line resolves to a term, the concept stays empty and loading
				// stops with an exception.
				if (concept.isEmpty())
					throw new IllegalStateException("Emtpy concept:" + line);
				concepts.add(concept);
			}
			// links between specficic and generic concepts
			else if (state == State.LINKS)
			{
				List<String> conceptIds = readIdLine(line);
				if (conceptIds.size() > 0)
				{
					// A link line gives a specific concept id followed by generic ids. The assert
					// expects one generic, but when assertions are off the loop links every id
					// after the first.
					assert conceptIds.size() == 2;
					SkosConcept specificConcept = stringId2concept(conceptIds.get(0));

					for (int i = 1; i < conceptIds.size(); i++)
					{
						SkosConcept genericConcept = stringId2concept(conceptIds.get(i));
						genericConcept.addSpecific(specificConcept);
						nbLinks++;
					}
				}
			}
		}
	}

	public void loadSpssmlLITEfromJAR(Language lang) throws CategoryBuilderException
	{
		InputStream inputStream = ResourceProviderSemNet.getSemNet(lang);
		BufferedReader bufferedReader = null;

		try
		{
			try
			{
				// The resource is decoded as UTF-8 and read fully into memory. The reader is
				// closed before parsing starts.
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				List<String> lines = FileContentProvider.getBufferAsList(bufferedReader);
				bufferedReader.close();
				loadSpssmlLITElines(lines);
			}
			catch (UnsupportedEncodingException e)
			{
				// TODO Add resource path
				throw new CategoryBuilderException("error while loading semantic net resources", e);
			}
			finally
			{
				// This is a second close on the same reader, which has no effect on a
				// BufferedReader that is already closed.
				if (bufferedReader != null)
					bufferedReader.close();
				// inputStream is closed by bufferedReader.close() (chained close)
			}
		}
		catch (IOException e)
		{
			// TODO Add resource path
			throw new CategoryBuilderException("error while loading semantic net resources", e);
		}
	}

	/**
	 * Runs the same state machine as loadSpssmlLITElines, but it reads lines straight from the
	 * stream and logs the three counts at the end. A malformed line throws IllegalStateException,
	 * and the finally block closes both streams before it propagates.
	 */
	public void loadSpssmlLITE(Language lang) throws IOException
	{
		int nbLinks = 0;
		int nbTerms = 0;
		int nbConcepts = 0;

		InputStream inputStream = ResourceProviderSemNet.getSemNet(lang);

		BufferedReader rdr = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		String line = "";

		State state = State.UNDEF;

		try
		{
			while ((line = rdr.readLine()) != null)
			{
				if (line.startsWith(END_ELEMENT))
					continue;

				if (state == State.UNDEF)
				{
					if (line.startsWith(TERMS_ELEMENT))
						state = State.TERMS;

					continue;
				}

				// terms
				if (state == State.TERMS)
				{
					if (line.startsWith(CONCEPTS_ELEMENT))
					{
						state = State.CONCEPTS;
						continue;
					}
					Matcher m = RE_TERM_RECORD.matcher(line);
					if (m.matches())
					{
						String termForm = m.group(1);
						@SuppressWarnings("unused")
						int nb = Integer.parseInt(m.group(2));
						SkosTerm term = new SkosTerm(termForm);
						terms.add(term);
						nbTerms++;
					}
					else
						throw new IllegalStateException("Uexpected line format:" + line);
				}
				// concepts
				else if (state == State.CONCEPTS)
				{
					if (line.startsWith(CONCEPT_VECTORS_ELEMENT))
					{
						state = State.LINKS;
						continue;
					}
					nbConcepts++;
					String conceptId = Integer.toString(nbConcepts);
					SkosConcept concept = new SkosConcept(conceptId);

					for (String sId : readIdLine(line))
					{
						int id = Integer.parseInt(sId);
						SkosTerm term = terms.get(id - 1); // warning: no term after 'id-1'

						if (term != null)
							concept.addTerm(term);
					}
					if (concept.isEmpty())
						throw new IllegalStateException("Emtpy concept:" + line);
					concepts.add(concept);
				}
				// links between specficic and generic concepts
				else if (state == State.LINKS)
				{
					List<String> conceptIds = readIdLine(line);
					if (conceptIds.size() > 0)
					{
						assert conceptIds.size() == 2;
						SkosConcept specificConcept = stringId2concept(conceptIds.get(0));

						for (int i = 1; i < conceptIds.size(); i++)
						{
							SkosConcept genericConcept = stringId2concept(conceptIds.get(i));
							genericConcept.addSpecific(specificConcept);

							// Checks, with assertions on, that each specific concept has exactly
							// one generic once it is linked.
							assert specificConcept.getGenerics().size() == 1;

							nbLinks++;
						}
					}
				}
			}
		}
		catch (EOFException e)
		{
			// An EOFException only prints its stack trace. The counts are still logged after the
			// streams are closed.
			e.printStackTrace();
		}
		finally
		{
			inputStream.close();
			rdr.close();
		}

		logger.debug(nbTerms + " terms, " + nbConcepts + " concepts, " + nbLinks + " links");
	}

	// concept ids are 1-based
	private SkosConcept stringId2concept(String sId)
	{
		int id = Integer.parseInt(sId);
		// Ids in the concept section are 1-based, and concepts are stored in that order.
		return concepts.get(id - 1);
	}

	// splits a line into its space-separated ids
	private List<String> readIdLine(String line)
	{
		StringBuilder idBuf = new StringBuilder(8);
		List<String> ids = new ArrayList<String>();

		// Each space ends a token: "12 7" gives ["12", "7"]. Two adjacent spaces or a trailing
		// space produce an empty token, which Integer.parseInt then rejects in the callers.
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == ' ')
			{
				ids.add(idBuf.toString());
				idBuf.delete(0, 8);
			}
			else
				idBuf.append(c);
		}
		ids.add(idBuf.toString());
		return ids;
	}

	/**
	 * Reads search strings from standard input until the input ends or an empty line is entered.
	 * Unknown terms are skipped without output. For each concept of a found term, it prints the
	 * concept after "=>", then asks the concept to print its recursive generics and specifics,
	 * then prints "<=".
	 */
	public static void test(SkosGraph semanticNet)
	{
		BufferedReader isr = new BufferedReader(new InputStreamReader(System.in));
		BufferedWriter isw = new BufferedWriter(new OutputStreamWriter(System.out));
		String searchTerm;

		try
		{
			while (true)
			{
				isw.newLine();
				isw.write("Search for term: ");
				isw.flush();
				searchTerm = isr.readLine();
				if (searchTerm == null || searchTerm.isEmpty())
				{
					isw.write("Quitting");
					isw.newLine();
					isw.flush();
					return;
				}
				SkosTerm term = semanticNet.getTerms().get(searchTerm);
				if (term == null)
					continue;

				for (SkosConcept cpt : term.getConcepts())
				{
					isw.write("=>");
					isw.write(cpt.toString());
					isw.newLine();
					isw.flush();

					cpt.printRecursiveGenerics();
					cpt.printRecursiveSpecifics();
					isw.write("<=");
					isw.newLine();
					isw.flush();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Loads the English semantic net by streaming and then starts the interactive lookup loop.
	 */
	public static void main(String[] args) throws IOException
	{
		SkosGraph semanticNet = new SkosGraph();
		semanticNet.loadSpssmlLITE(Language.en);
		test(semanticNet);
	}
}
