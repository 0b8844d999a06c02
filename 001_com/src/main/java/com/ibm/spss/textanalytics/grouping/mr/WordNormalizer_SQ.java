package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerHelper.CompoundAnalyserSplitHelper.CompoundAnalysisEdge;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main class for comparing words and links between words.
 * 
 * Sequential implementation, relies on strategy
 * map: [string-key; word1] [string-key; word2] [string-key; word3] [string-key; word4]
 * reduce ([word1, word4], [word2, word3])
 * 
 */
public class WordNormalizer_SQ 
{

	protected Dictionary       dictionary;
	protected WordNormalizerHelper wordNormalizerHelper;

	String globalWordListFile = null;
	String termListFile      = null;
	
	// sequential version
	protected Map<String, Word> globalWordList          = new HashMap<String, Word>();
	protected Map<String, Word> strippedGlobalWordList  = new HashMap<String, Word>();
	protected List<String>       globalTermList          = new ArrayList<String>();
	
	// LINKER INSTANCES
	private SuffixStripper_SQ        componentLinker;
	private CompoundAnalyserJoin_SQ  compoundAnalyserJoin;
	private SpellCorrector_SQ        spellCorrector;
	private CompoundAnalyserSplit_SQ compoundAnalyserSplit;
	
	// PARAMETERS
	private WordNormalizerParams params = new WordNormalizerParams();
	
	/**
	 * Constructor
	 * 
	 * @param dictionary Dictionary
	 */
	public WordNormalizer_SQ(Dictionary dictionary)
	{
		this(dictionary, new WordNormalizerParams());
	}
	
	/**
	 * Constructor
	 * 
	 * @param dictionary Dictionary
	 * @param params Parameters
	 */
	public WordNormalizer_SQ(Dictionary dictionary, WordNormalizerParams params)
	{
		setParams(params);
		this.wordNormalizerHelper = new WordNormalizerHelper(dictionary, params);
		this.dictionary           = dictionary;
		this.componentLinker      = new SuffixStripper_SQ();
		this.compoundAnalyserJoin = new CompoundAnalyserJoin_SQ();
		this.compoundAnalyserSplit= new CompoundAnalyserSplit_SQ();
		this.spellCorrector       = new SpellCorrector_SQ();
	}
	
	public String getGlobalWordListFile()            { return globalWordListFile;}
	public void   setGlobalWordListFile(String file) { globalWordListFile = file;} 
	
	public String getTermListFile()                  { return termListFile;}
	public void   setTermListFile(String file)       { termListFile = file;} 
	
	public long getWordNbOcc(String word)
	{
		Word wrd = globalWordList.get(word);
		if (wrd == null)
		{
			return -1;
		}
		return wrd.getNbOcc();
	}
	
	protected List<String> loadTermList(String inputCSVFile, int maxLines)
	{
		int nbLines  = 0;
		
		CSVParser csvParser = new CSVParser();
		try {
			csvParser.open(inputCSVFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		List<String> records = new ArrayList<String>();
		
		try {
			List<String> line = null;
			while( (line = csvParser.next()) != null)
			{
				String word   = line.get(0).trim();
				int    nbOccs = 1;
				boolean isTerm = true;
				if (line.size() > 1)
				{
				}
				if (line.size() > 3)
				{
					continue;
				}

				if (line.size() > 2 & nbLines > 0)
				{
					nbOccs = Integer.parseInt(line.get(2).trim());
				}
				
				records.add(word);
				if (nbLines >= maxLines)
				{
					break;
				}
				nbLines++;
				if (nbLines % 100000 == 0)
				{
				}
			}
			csvParser.close();
			
			return records;
			
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
		return records;
	}

	private List<Word> loadGlobalWordList(String globalWordListFile)
	{
		int nbLines  = 0;
		List<Word> records = new ArrayList<Word>();
		
		CSVParser csvParser = new CSVParser();
		
		try 
		{
			csvParser.open(globalWordListFile);
			
			List<String> line = null;
			while( (line = csvParser.next()) != null)
			{
				String word   = line.get(0).trim();
				int    nbOccs = 1;
				
				boolean isTerm = false;
				if (line.size() > 1)
				{
					nbOccs = Integer.parseInt(line.get(1).trim());
				}
				if (line.size() > 2)
				{
					String termFlag = line.get(2).trim();
					isTerm = termFlag.equals("1");
				}
				records.add(new Word(word, nbOccs, isTerm));
			}
			csvParser.close();
			return records;
		} 
		catch (IOException x) 
		{
			System.err.format("IOException: %s%n", x);
		}
		return records;
	}

	
	/**
	 * Initialize internal word and term lists
	 * used re-joiners. 
	 */
	@Deprecated
	public void loadWordsAndTerms()
	{
		if (   this.getParams().options.compoundAnalyser_Split || 
			   this.getParams().options.spellCorrector          ||
			   this.getParams().options.suffixStripper)
		{
			List<Word> words = loadGlobalWordList(this.globalWordListFile);
			for (Word word: words)
			{
				globalWordList.put(word.getForm(), word);
			}
		}
		
		if (getParams().options.compoundAnalyser_Join)
		{
			List<String> terms = loadTermList(termListFile, Integer.MAX_VALUE);
			for (String term: terms)
			{
				this.globalTermList.add(term);
			}
		}

	}
	
	/**
	 * Produce input data to both indexers from 
	 * two text file representing the C_G universe
	 * (see loadWordsAndTerms())
	 * 
	 */
	public Iterator<WordNormalizerRecord_MR> makeIteratorForTest()
	{
		List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();
		
		if (   this.getParams().options.compoundAnalyser_Split || 
			   this.getParams().options.spellCorrector          ||
			   this.getParams().options.suffixStripper)
		{
			List<Word> words = loadGlobalWordList(this.globalWordListFile);
			for (Word word: words)
			{
				WordNormalizerRecord_MR wordRecord = new WordNormalizerRecord_MR(word.getForm(), word.getNbOcc(), Collections.emptyList());
				wordRecord.setIsTerm(word.isTerm());
				records.add(wordRecord);
			}
		}
		
		if (getParams().options.compoundAnalyser_Join)
		{
			List<String> terms = loadTermList(termListFile, Integer.MAX_VALUE);
			for (String term: terms)
			{
				WordNormalizerRecord_MR termRecord = new WordNormalizerRecord_MR(term, -1, Collections.emptyList());
				termRecord.setIsTerm(true);
				records.add(termRecord);
			}
		}

		return records.iterator();
	}
	
	/**
	 * Load words and terms from dual-indexer inputs. 
	 */
	public void loadWordsAndTerms(Iterator<WordNormalizerRecord_MR> recordIter)
	{
		while (recordIter.hasNext())
		{
			WordNormalizerRecord_MR record = recordIter.next();
			String wordOrTerm = record.getSourceWord();
			int    nbOcc = (int) record.getNbOcc();
			boolean isTerm = record.isTerm(); 

			List<String> components = compoundAnalyserJoin.helper.componentize(wordOrTerm);
			if (getParams().options.compoundAnalyser_Join && isTerm && compoundAnalyserJoin.helper.componentsOk(components))
			{
				if (compoundAnalyserJoin.helper.componentsOk(components) )
				{
					this.globalTermList.add(wordOrTerm);
				}
			}

			if (components.size() == 1 )
			{
				this.globalWordList.put(wordOrTerm, new Word(wordOrTerm, nbOcc, isTerm));
			}
		}
	}
	
	public boolean doLoadGlobalWordList()
	{
		return	this.getParams().options.compoundAnalyser_Split ||
				this.getParams().options.spellCorrector         ||
				this.getParams().options.suffixStripper;
	}
	
	public boolean doLoadTermList()
	{
		return this.getParams().options.compoundAnalyser_Join;
	}
	
	public void loadGlobalWordList(Iterator<WordNormalizerRecord_MR> recordIter)
	{
		while (recordIter.hasNext())
		{
			WordNormalizerRecord_MR record = recordIter.next();
			String word = record.getSourceWord();
			int    nbOcc = (int) record.getNbOcc();
			boolean isTerm = record.isTerm();
			this.globalWordList.put(word, new Word(word, nbOcc, isTerm));
		}
	}
	
	public void loadTermList(Iterator<WordNormalizerRecord_MR> recordIter)
	{
		if (!this.getParams().options.compoundAnalyser_Join)
		{
			return;
		}
		
		while (recordIter.hasNext())
		{
			WordNormalizerRecord_MR record = recordIter.next();
			String term = record.getSourceWord();
			int    nbOcc = (int) record.getNbOcc();
			boolean isTerm = record.isTerm();
			List<String> components = compoundAnalyserJoin.helper.componentize(term);
			if (isTerm && compoundAnalyserJoin.helper.componentsOk(components))
			{
				if (compoundAnalyserJoin.helper.componentsOk(components) )
				{
					this.globalTermList.add(term);
				}
			}
		}
		
	}
	

	
	/**
	 * Generate all word links for the current corpus
	 * 
	 * @return List at word links
	 */
	public List<WordLink> run()
	{
		List<WordLink> links = new ArrayList<WordLink>();
		
		// JOIN
		if (params.options.compoundAnalyser_Join)
		{
			links.addAll(compoundAnalyserJoin.run());
		}
		
		// SUFFIX STRIPPER
		if (params.options.suffixStripper)
		{
			links.addAll(componentLinker.run());
		}
		
		// SPELLCHECK
		if (params.options.spellCorrector)
		{
			links.addAll(spellCorrector.run());
		}
		
		// SPLITTER
		if (params.options.compoundAnalyser_Split)
		{
			links.addAll(compoundAnalyserSplit.run());
		}
		
		return links;
	}
	
	/**
	 * 
	 * Split compounds based on known components (from dictionary).
	 *
	 */
	public class CompoundAnalyserSplit_SQ
	{
		public static final boolean DEBUG = false;

		private WordNormalizerHelper.CompoundAnalyserSplitHelper helper;

		
		CompoundAnalyserSplit_SQ()
		{
			helper = wordNormalizerHelper.new CompoundAnalyserSplitHelper();
		}
		
		// KEY: component key, VALUE: components sharing that key
		private Map<String,Set<String>> key2components = new HashMap<String,Set<String>>();
		private List<String>            candidateCompounds = new ArrayList<String>();
		
		/**
		 * Splitter link resolution
		 * 
		 * @return List of 'split' type links
		 */
		public List<WordLink> run()
		{
			map();
			return reduce();
		}
		
		/**
		 * Populate indexes
		 */
		private void map()
		{
			// in-memory replacement for distributed cache
			for (Map.Entry<String, Word> entry: globalWordList.entrySet())
			{
				String  word      = entry.getKey();
				Word  wordProps = entry.getValue();
				
				if (helper.isCandidateComponentOrCompound(word))
				{
					if (helper.isCandidateCompound(word, wordProps.getNbOcc(), wordProps.isTerm()))
					{
						candidateCompounds.add(word);
					}
					if (helper.isCandidateComponent(word, wordProps.getNbOcc(), wordProps.isTerm()))
					{

						String      key = helper.makeKey(word);
						Set<String> words = key2components.get(key);
						if (words == null)
						{
							words = new HashSet<String>();
							key2components.put(key, words);
						}
						words.add(word);
					
					}
				}
			}
		}
		
		/**
		 * Resolve splitting
		 *
		 * This is where we introduce the notions of Edge and Completed Edge 
		 * borrowed from graph algorithms.
		 * 
		 * @return List of 'split' type links
		 */
		private List<WordLink> reduce()
		{
			List<WordLink> links = new ArrayList<WordLink>();
			
			for (String candidateCompound: candidateCompounds)
			{
				// returns any found sequences of components 
				//
				// may return multiple possible splits for same compound
				
				List<CompoundAnalysisEdge> completedEdges = splitCompound(candidateCompound);
				if (completedEdges.isEmpty())
				{
					continue;
				}
				
				CompoundAnalysisEdge edgeWithShortestPath = findShortestEdge(completedEdges);
				String separatorFreeBestOpenForm = StringUtil.join(edgeWithShortestPath.path, ' ');

				// generate split link
				WordLink link = new WordLink(candidateCompound, LinkType.HAS_COMPONENTS_SPLIT, separatorFreeBestOpenForm);
				links.add(link);
			}
			
			return links;
		}

		/**
		 * Whether link morphemes are also kept as components
		 * when splitting a compound.
		 */
		public boolean INCLUDE_LINK_MORPHEMES_IN_COMPONENTS = false;
		
		/**
		 * Splits a compound into complete edges 
		 * (can fetch several possible split paths).
		 * 
		 * @param compound
		 * @return
		 */
		List<CompoundAnalysisEdge> splitCompound(String compound)
		{
			List<CompoundAnalysisEdge> completedEdges = new ArrayList<CompoundAnalysisEdge>();
			List<CompoundAnalysisEdge> activeEdges    = new ArrayList<CompoundAnalysisEdge>();
			
			WordNormalizerParams.Position allowedNumberPosition = helper.getParams().ALLOW_DIGITS_IN_COMPOUND;

			// add starting edge (just an empty edge)
			activeEdges.add(helper.new CompoundAnalysisEdge());
			
			while (!activeEdges.isEmpty())
			{
				List<CompoundAnalysisEdge> nextEdges = new ArrayList<CompoundAnalysisEdge>();
				
				for (CompoundAnalysisEdge edge: activeEdges)
				{
					if (edge.getNbComponents() >= helper.getMaxNbComponents())
					{
						continue;
					}
					
					// get initial part
					String suffix = null;
					
					// NUMBER
					
					String number = helper.getNumberPrefix(compound, edge.startOfSuffix);
					
					if(number != null && !number.isEmpty())
					{
						List<String> nextPath = new ArrayList<String>(edge.path);
						nextPath.add(number);

						int nextStartOfSuffix = edge.startOfSuffix + number.length();
						CompoundAnalysisEdge nextEdge = helper.new CompoundAnalysisEdge(nextPath, nextStartOfSuffix);
						if (nextStartOfSuffix == compound.length())
						{
							completedEdges.add(nextEdge);
						}
						else
						{
							nextEdges.add(nextEdge);
						}
						continue;
					}
					
					// COMPONENT
					
					suffix = compound.substring(edge.startOfSuffix);
					
					// the suffix may start with a link morpheme
					// like for instance 'o' in: electro-o-copie
					
					// add to edges if needed
					nextEdges.addAll( helper.handleLinkMorphemes(suffix, edge, INCLUDE_LINK_MORPHEMES_IN_COMPONENTS) );

					
					// NOW: component fetching rule
					
					String key = helper.makeKey(suffix);

					Set<String> components = key2components.get(key);
					if (components == null)
					{
						continue;
					}
					
					// is a component ?
					for (String component: components)
					{
						if (component.equals(compound))
						{
							continue;
						}
						
						// check that the suffix starts with this component
						if (component.length() > suffix.length())
						{
							continue;
						}
						
						if (!suffix.startsWith(component))
						{
							continue;
						}
						
							List<String> nextPath = new ArrayList<String>(edge.path);
							
							nextPath.add(component);

							int nextStartOfSuffix = edge.startOfSuffix + component.length();
							
							CompoundAnalysisEdge nextEdge = helper.new CompoundAnalysisEdge(nextPath, nextStartOfSuffix);
							
							if (nextStartOfSuffix == compound.length())
							{
								// completed !!
								completedEdges.add(nextEdge);
							}
							else
							{
								// not completed yet
								nextEdges.add(nextEdge);
							}
					}
				}

				activeEdges = nextEdges;
			}
			
			return completedEdges;
		}

		/**
		 * Make next edge for splitting some word
		 * 
		 * @param component
		 * @param edge
		 * @return
		 */
		CompoundAnalysisEdge makeNextEdge(String component, CompoundAnalysisEdge edge)
		{
			List<String> nextPath = new ArrayList<String>(edge.path);
			nextPath.add(component);
			int nextStartOfSuffix = edge.startOfSuffix + component.length();
			CompoundAnalysisEdge nextEdge = helper.new CompoundAnalysisEdge(nextPath, nextStartOfSuffix);
			return nextEdge;
		}

		/**
		 * Orders edges by their paths, using BY_DECREASING_LENGTH.
		 */
		private final Comparator<CompoundAnalysisEdge> BY_DECREASING_PATH_LENGTH = new Comparator<CompoundAnalysisEdge>() {
			public int compare(CompoundAnalysisEdge object1, CompoundAnalysisEdge object2)
			{
				return BY_DECREASING_LENGTH.compare(object1.path, object2.path);
			}
		};
		private CompoundAnalysisEdge findShortestEdge(List<CompoundAnalysisEdge> edges)
		{
			if (edges.size() > 0)
			{
				// sort so that the shortest path comes last
				Collections.sort(edges, BY_DECREASING_PATH_LENGTH);
				
				return edges.get(edges.size() - 1);
			}
			return null;
		}
	}
	
	
	public class CompoundAnalyserJoin_SQ
	{
		private static final boolean DEBUG = false;
				
		private WordNormalizerHelper.CompoundAnalyserJoinHelper helper;

		private Map<String,List<Word>> key2Terms = new HashMap<String,List<Word>>();

		public CompoundAnalyserJoin_SQ()
		{
			helper = wordNormalizerHelper.new CompoundAnalyserJoinHelper();
		}
		
		/**
		 * Collect terms, mapping them to key pairs
		 */
		public void map()
		{
			for (String termForm: globalTermList)
			{
				int nbOcc = 1;
				String term = helper.selectAndMaybeStripCandidate(termForm);
				if (term == null)
				{
					continue;
				}
			
				for (String key: helper.generateKeys(term))
				{
					List<Word> terms = key2Terms.get(key);
					if (terms == null)
					{
						terms = new ArrayList<Word>();
						key2Terms.put(key, terms);
					}
					terms.add(new Word(term, nbOcc, true));
				}
			}
		}
		
		/**
		 * Distribute terms around and compare those which
		 * are candidate to links
		 * 
		 * @return
		 */
		public List<WordLink> reduce()
		{
			int nbLinks = 0;
			List<WordLink> result = new ArrayList<WordLink>();
			for (String key: key2Terms.keySet())
			{
				List<String> termForms = new ArrayList<String>();
				for (Word term: key2Terms.get(key))
				{
					termForms.add(term.getForm());
				}
	
				// compare the terms sharing this key and link them
				Set<WordLink> links = helper.compareCompounds(termForms, key);
	
				result.addAll(links);
			}
			return result;
		}
		
		public List<WordLink> run()
		{
			map();
			return reduce();
		}

	}

	/**
	 * 
	 * Compute typos.
	 *
	 */
	public class SpellCorrector_SQ
	{
		private static final boolean DEBUG = false;
		
		private WordNormalizerHelper.SpellCorrectorHelper spellCorrectorHelper;

		private Map<String, List<Word>> key2Components = new HashMap<String, List<Word>>();
		
		
		public SpellCorrector_SQ()
		{
			spellCorrectorHelper = wordNormalizerHelper.new SpellCorrectorHelper();
		}
		
		/**
		 * Collect all words into a map, keyed by
		 * their fuzzy key
		 */
		private void map()
		{
			for (String word: globalWordList.keySet())
			{
				String key = spellCorrectorHelper.makeFuzzyKey(word);
				Word component = globalWordList.get(word);
				if (key == null || key.isEmpty())
				{
					continue;
				}
				
				// add component to corresponding to set
				List<Word> components = key2Components.get(key);
				if (components == null)
				{
					components = new ArrayList<Word>();
					key2Components.put(key, components);
				}
				components.add(component);
			}
		}
		
		/**
		 * Compute potential typos
		 * @return 
		 */
		private List<WordLink> reduce()
		{
			List<WordLink> links = new ArrayList<WordLink>();;
			for (String key: key2Components.keySet())
			{
				List<WordLink> linksForKey = spellCorrectorHelper.findLinks(key2Components.get(key));

				links.addAll(linksForKey);
			}
			return links;
		}
		
		/**
		 *  Runs the thing
		 *  
		 *  @return List links
		 */
		public List<WordLink> run()
		{
			map();
			return reduce();
		}

	}
	
	/**
	 * 
	 * Suffix stripper.
	 *
	 */
	public class SuffixStripper_SQ
	{
		private static final boolean DEBUG = false;
		private WordNormalizerHelper.SuffixStripperHelper helper;
		
		/**
		 *  Constructor.
		 */
		public SuffixStripper_SQ()
		{
			helper = wordNormalizerHelper.new SuffixStripperHelper();
		}
		
		public WordNormalizerHelper.SuffixStripperHelper getHelper() { return helper; }

		public void setHelper(WordNormalizerHelper.SuffixStripperHelper helper) { this.helper = helper; }

		
		// stop at the first attested lemma when following lemma paths
		public boolean TRY_JUST_ONE_LEMMA               = true;
		
		/*
		 * Suffix stripping is by default to one step only.
		 * When set, lemma and root paths are followed over several steps.
		 */
		public boolean ALLOW_MULTISTEP_DESUFFIXATION    = false;
		
		/**
		 * Computes the Suffix Stripper internal index. 
		 */
		public void map()
		{
			if (getParams().getSuffixStripperParams().isIGNORE_DIACRITICS())
			{
				for (Word word: globalWordList.values())
				{
					String wordForm = word.getForm();
					String strippedForm = dictionary.stripDiacritics(wordForm);
					if (!strippedForm.equals(wordForm))
					{
						strippedGlobalWordList.put(strippedForm, word);
				    }
				}
			}
			
		}
		
		/**
		 * Links words to lemmas (HAS_BASE) and to roots (HAS_LEAD).
		 */
		public List<WordLink> reduce()
		{
			List<WordLink> links = new ArrayList<WordLink>();
			
			for (String word: globalWordList.keySet())
			{
				if (ALLOW_MULTISTEP_DESUFFIXATION)
				{
					List<String> longestPath = findLongestPath(word);

					if (getParams().getSuffixStripperParams().isIGNORE_DIACRITICS())
					{
						word = dictionary.stripDiacritics(word);
					}
					helper.makeLinks(word, longestPath, links);
				}
				else
				{
					List<WordLink> wordLinks = desuffix(word);
					links.addAll(wordLinks);
				}
			}
			return links;
		}
		
		/**
		 * For debugging, trace all derivation paths.
		 * 
		 * @return
		 */
		public List<WordLink> reduceDebug()
		{
			List<WordLink> result = new ArrayList<WordLink>();
			BufferedWriter fw;
			try
			{
				int maxLen = -1;
				String morphoResourceDir = "../ResourceProviderMorpho/src/morpho/"; 	
				String tmpOutputFile = morphoResourceDir + "/tmpComponentLinkerOutput.txt";
				fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpOutputFile), "UTF-8"));
				
				List<String> sortedWords = new ArrayList<String>(globalWordList.keySet());
				Collections.sort(sortedWords);
	
				for (String word: sortedWords)
				{
					List<String> longestPath = findLongestPath(word);
					if (longestPath.size() > 1)
					{
						System.out.println(word + "\t" + longestPath);
						maxLen = longestPath.size();
					}
					System.out.print(word + "\t" + longestPath );
					fw.write(word + "\t" + longestPath );
	
					List<WordLink> links = new ArrayList<WordLink>();
					helper.makeLinks(word, longestPath, links);
					for (WordLink link: links)
					{
						fw.write("\t" + link );
						System.out.print("\t" + link );
					}
					fw.newLine();
					result.addAll(links);
				}
				fw.close();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return result;
		}
		
		
		/**
		 * Suffix stripper link resolution
		 * 
		 * @return List of suffix stripping links
		 */
		public List<WordLink> run()
		{
			map();
			return reduce();
		}
		
		/**
		 * Finds a potential lemma path for 
		 * a specific word or word-pos pair.
		 * 
		 * @return a potential lemma path.
		 */
		public List<String> findLongestPath(String word)
		{
			List<List<String>> paths = new ArrayList<List<String>>();
			findPathsR(word, word, "", new ArrayList<String>(), paths, new HashSet<String>());			
			if (paths.isEmpty())
			{
				return Collections.emptyList();
			}

			Collections.sort(paths, BY_DECREASING_LENGTH);
			List<String> longestPath = paths.get(0);
			return longestPath;
		}

		
		public List<WordLink> desuffix(String word)
		{
			List<WordLink> result = new ArrayList<WordLink>();
			
			boolean ignoreDiacritics = getParams().getSuffixStripperParams().isIGNORE_DIACRITICS(); 
			
			// SEARCH LEMMA => WORD
			List<String> candidateLemmas = dictionary.getLemmaList(word);

			for (String candidateLemma: candidateLemmas)
			{
				if (candidateLemma.equals(word))
				{
					break;
				}
				
				if (!isAttested(candidateLemma))
				{
					continue;
				}
				
				String lemma = candidateLemma;
				if (ignoreDiacritics)
				{
					lemma = dictionary.stripDiacritics(candidateLemma);
				}
				
				String initialForm = word;
				if (ignoreDiacritics)
				{
					initialForm = dictionary.stripDiacritics(word);
				}
				
				WordLink link = new WordLink(initialForm, LinkType.HAS_BASE, lemma);
				result.add(link);
				break;
			}
			
			// SEARCH ROOT => LEMMA
			if (getParams().getSuffixStripperParams().USE_DERIVATION)
			{
				List<String> candidateRootLemmas =  dictionary.getRootList(word);

				if (!candidateRootLemmas.isEmpty())
				{
					// we use the number of occurrence of some word to set its priority
					long maxNbOcc = -1;
					String bestCandidate = "";
					
					for (String candidateRootLemma: candidateRootLemmas)
					{
						if (candidateRootLemma.equals(word))
						{
							continue;
						}
						long nbOcc = getNbOcc(candidateRootLemma);
						if (nbOcc == 0)
						{
							if (isGoWord(candidateRootLemma))
							{
								// keep nbOcc = 0
							}
							else
							{
								nbOcc = -1;
							}
						}

						if (nbOcc > -1)
						{
							if (nbOcc > maxNbOcc)
							{
								bestCandidate = candidateRootLemma;
								maxNbOcc      = nbOcc;
							}
							else if (nbOcc == maxNbOcc && candidateRootLemma.length() < bestCandidate.length())
							{
								bestCandidate = candidateRootLemma;
							}
						}
					}

					if (maxNbOcc > -1)
					{
						String initialForm = word;
						if (ignoreDiacritics)
						{
							initialForm = dictionary.stripDiacritics(word);
						}
						String rootLemma = bestCandidate;
						if (ignoreDiacritics)
						{
							rootLemma = dictionary.stripDiacritics(bestCandidate);
						}
						
						WordLink link = new WordLink(initialForm, LinkType.HAS_LEAD, rootLemma);
							
						result.add(link);
					}

				}
			}
			return result;
		}


		/**
		 * Determines if word is attested in the corpus
		 * or in the go dictionary.
		 * 
		 * @param word
		 * 		the word
		 * @return
		 * 		true/false
		 */
		boolean isAttested(String word)
		{
			if      (isCorpusWord(word))
			{
				return true;
			}
			else if (isGoWord(word))
			{
				return true;
			}
			return false;
		}
		
		/**
		 * Determines if word is a word of the go dictionary.
		 * 
		 * @param word
		 * 		the word
		 * @return
		 * 		true/false
		 * 
		 * @see #isCorpusWord(String)
		 */
		boolean isGoWord(String word)
		{
			if (WordNormalizer_SQ.this.getParams().getSuffixStripperParams().USE_GO_WORDS)
			{
				return helper.isDictionaryWord(word);
			}
			return false;
		}		

		/**
		 * Determines if word is in corpus.
		 * 
		 * @param word
		 * 		the word
		 * @return
		 * 		true/false
		 */
		boolean isCorpusWord(String word)
		{
			if (globalWordList.get(word) != null)
			{
				return true;
			}
			
			if (   getParams().getSuffixStripperParams().isIGNORE_DIACRITICS() &&
				 strippedGlobalWordList.containsKey(dictionary.stripDiacritics(word) ) )
			{
				return true;
			}
			
			return false;
		}
		
	    /**
	     * Return the count of corresponding word, 
	     * either the count of the word form, if it exists, 
	     * or if absent, the count of its diacritic-stripped form,
	     * or 0.
	     * @param word
	     * 
	     * @return number of occurrences of word in words dictionary
	     */
		long getNbOcc(String word)
		{
			Word res = globalWordList.get(word);
			if (res != null)
			{
				return res.getNbOcc();
			}
			
			if (getParams().getSuffixStripperParams().isIGNORE_DIACRITICS())
			{
				String strippedForm = dictionary.stripDiacritics(word);
				if (!strippedForm.equals(word))
				{
					Word wordProps = strippedGlobalWordList.get(strippedForm);
					if (wordProps != null)
					{
						return wordProps.getNbOcc();
					}
				}
			}
			
			return 0;
		}
		
		/**
		 * Determines if word is in corpus with alternative spelling.
		 * @param word
		 * 		the word
		 * @return
		 * 		true/false
		 */
		boolean isCorpusWord(String word, String strippedWord)
		{
			if (globalWordList.get(word) != null)
			{
				return true;
			}
			
			if (   getParams().getSuffixStripperParams().isIGNORE_DIACRITICS() &&
					strippedGlobalWordList.containsKey(strippedWord) )
			{
				return true;
			}
			
			return false;
		}
		
		/**
		 * Finds all potential paths for 
		 * a specific word or word-pos pair.
		 */
		private void findPathsR(
				String word, String strippedWord, String flag, 
				List<String> path, List<List<String>> paths,
				Set<String> wordsAlreadyVisited)
		{
			boolean keepVisiting = wordsAlreadyVisited.add(word);
			
			if (!keepVisiting)
			{
				return;
			}

			boolean canDeinflectWord = false; 

			boolean isAttested = isAttested(word);
			
			if (isAttested)
			{
				if (flag != null && !flag.isEmpty())
				{
					String wordForm = word;
					boolean ignoreDiacritics = getParams().getSuffixStripperParams().isIGNORE_DIACRITICS();
					if (ignoreDiacritics)
					{
						wordForm = strippedWord;
					}
					path.add(wordForm + flag);
				}
			}

			if (isAttested)
			{
				canDeinflectWord = helper.canDeinflectWord(path);
			}
			
			if (canDeinflectWord)
			{
				// avoid looking twice at the same lemma
				Set<String> seen = new HashSet<String>();

				int nth = 1;
				
				for (String lemma: dictionary.getLemmaList(word))
				{
					String strippedLemma = lemma;
					if (helper.getParams().isIGNORE_DIACRITICS())
					{
						strippedLemma = dictionary.stripDiacritics(lemma);
					}
					
					if (!seen.add(lemma))
					{
						continue;
					}
					
					String nextFlag =  "_" + nth + "L"; 
					findPathsR(lemma, strippedLemma, nextFlag, new ArrayList<String>(path), paths, wordsAlreadyVisited);
					
					// stop at first attested lemma, if required
					if (TRY_JUST_ONE_LEMMA && isAttested(lemma))
					{
						break;
					}

					// lemma numbers in flags stop at 9
					if (nth < 9)
					{
						nth++;
					}
				}
			}
			
			if (isAttested && helper.getParams().isUSE_DERIVATION())
			{
				List<String> roots = helper.getRoots(word);

				for (String root: roots)
				{	
					String strippedRoot = root;
					if (helper.getParams().isIGNORE_DIACRITICS())
					{
						strippedRoot = dictionary.stripDiacritics(root);
					}
					
					findPathsR(root, strippedRoot, "_R", new ArrayList<String>(path), paths, wordsAlreadyVisited);
				}
			}
			
			if (isAttested)
			{
				if (!path.isEmpty())
				{
					paths.add(path);
				}
			}
			else
			{
				if (!path.isEmpty())
				{
					// unattested word: keep the path gathered so far
					paths.add(path);
				}
			}
			
		}
		
	}

	public WordNormalizerParams getParams() {
		return params;
	}

	public void setParams(WordNormalizerParams params) {
		this.params = params;
	}
	
	/**
	 * Compare lists by decreasing length, then by decreasing
	 * occurrence count of their last word, then by increasing
	 * length and alphabetical order of that word
	 */
	Comparator<List<String>> BY_DECREASING_LENGTH = new Comparator<List<String>>()
	{
		public int compare(List<String> object1, List<String> object2)
		{
			int val = object2.size() - object1.size();
			if (val == 0)
			{
				String word1 = WordNormalizerHelper.stripPathFlag(object1.get(object1.size() - 1) );
				String word2 = WordNormalizerHelper.stripPathFlag(object2.get(object2.size() - 1) );
				
				val = (int) (getWordNbOcc(word2) - getWordNbOcc(word1));
				if (val == 0)
				{
					val = word1.length() - word2.length();

					if (val == 0)
					{
						val = word1.compareTo(word2);
					}
				}
			}
			return val;
		}
	};
}
