/*
 * Reads an extraction store kept as several Lucene indexes and answers term, type, document and
 * lead/follow questions from them. Three index readers hold per-document term vectors on their
 * "content" field, a mapping reader holds lead/follow groups with their counts, four frequency
 * readers serve term lists ranked by a frequency, and a TLA reader serves pattern matches. open()
 * must run first: it opens the readers and builds the lead-term enumeration that getLeadTermNbDoc
 * seeks into, under a shared lock and behind an LRU cache. Most query methods turn a string
 * expression into a Lucene boolean query and hand it to one reader, while the inner iterators walk
 * the mapping index and skip entries below count thresholds. main opens a store at a path and
 * prints the answer to one command-line action.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;
import com.ibm.spss.textanalytics.utils.LRUCache;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class ExtractionReaderLucene 
	extends StorageManagerLucene
	implements ExtractionReader {
	private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(ExtractionReaderLucene.class.getName());
	/**
	 * Static, so it is shared by every instance; main fills it from -types, and the links action
	 * uses it as the allowed target term types.
	 */
	private static Set<String>	ltypes = new HashSet<String>();
	
	/**
	 * Each of these three readers opens its own index directory, and the methods below query all
	 * three on the "content" field.
	 */
	private ExtractionIndexReaderLucene		leadtermIndexReader = new ExtractionIndexReaderLucene(this, "leadterm");
	private ExtractionIndexReaderLucene		extractedtermIndexReader = new ExtractionIndexReaderLucene(this, "extractedterm");
	private ExtractionIndexReaderLucene		typeIndexReader = new ExtractionIndexReaderLucene(this, "type");		//to retrieve the nb occ for a type
	/**
	 * Methods that need the mapping reader go through getLeadTermMappingReader(), so a reader
	 * installed with setLeadTermMappingReader is used by all of them, including the iterators.
	 */
	private LeadTermMappingReaderLucene			leadTermMappingReader = new LeadTermMappingReaderLucene(this);
	/**
	 * openExtractionReaders gives this reader the same storage path as the enclosing reader before
	 * it opens it.
	 */
	private TLAReaderLucene					tlaReader = new TLAReaderLucene();
	
	/**
	 * Prints the assembled text to standard out; every caller in main returns right after calling
	 * it, so nothing else runs.
	 */
	private static void showHelp() {
		String	s = "";
		s += "";
		s += "";	
		System.out.println(s);
	}
	
	/**
	 * Built by open() over the lead-term "content" field and left null when that field has no
	 * terms. Each seekExact moves its position, so getLeadTermNbDoc only uses it while holding
	 * myLRUCacheLock.
	 */
	TermsEnum termsEnumForGetNbDocs = null;
	
	/**
	 * Frequency readers used only by getTopMostFreq_v2, which picks one of them from the sort kind
	 * and the search kind; openFreqReaders and closeFreqReaders open and close all four together.
	 */
	private ExtractionFreqReader			leadTermNbDocReader = new ExtractionFreqReader(this, StorageManagerLucene.LEADTERM_NBDOC_INDEX.DIR_NAME);
	private ExtractionFreqReader			typeNbDocReader = new ExtractionFreqReader(this, StorageManagerLucene.TYPE_NBDOC_INDEX.DIR_NAME);
	private ExtractionFreqReader			leadTermNbOccReader = new ExtractionFreqReader(this, StorageManagerLucene.LEADTERM_NBOCC_INDEX.DIR_NAME);
	private ExtractionFreqReader			typeNbOccReader = new ExtractionFreqReader(this, StorageManagerLucene.TYPE_NBOCC_INDEX.DIR_NAME);

	/**
	 * Reads args as flag/value pairs and matches flags without regard to case; unknown flags are
	 * ignored, and a flag given as the last argument with no value throws
	 * ArrayIndexOutOfBoundsException. The lead, follow and links actions read the -list values and
	 * links also reads -linktypes, so those flags must be given for those actions.
	 */
	public static void 	main(String[] args) {
		String			path = "./talucene";
		String			mode = "term";
		String			action = "top";
		int				max = 50;
		List<String> llist = null;
		List<String> 	lslinktypes=null;
		String dispquery=null;
		System.out.println("SPSS TA Extractor Prototype for v17 - Storage Viewer Module Started (type -help for details).");
		System.out.println("");

		// -mode sets the search kind on only one of these two configs, and the top action later
		// picks the config the same way: term or type uses the extraction config, any other mode
		// uses the TLA config.
		XtrTopMostFreqConfig xtrTopMostFreqConfig = new XtrTopMostFreqConfig();
		TLATopMostFreqConfig tlaTopMostFreqConfig = new TLATopMostFreqConfig();
		// The step of 2 jumps over each flag's value, so args[i+1] is always the value that
		// belongs to args[i].
		for (int i=0; i<args.length; i+=2) {
			if (args[i].equalsIgnoreCase("-help")) {
				showHelp();
				return;
			} else if (args[i].equalsIgnoreCase("-path")) {
				path = args[i+1];
			} else if (args[i].equalsIgnoreCase("-mode")) {
				mode = args[i+1];
				if (mode.equalsIgnoreCase("type")) {
					xtrTopMostFreqConfig.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
				} else if (mode.equalsIgnoreCase("term")) {
					xtrTopMostFreqConfig.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
				} else if (mode.equalsIgnoreCase("tlatype")) {
					tlaTopMostFreqConfig.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
				} else if (mode.equalsIgnoreCase("tlaterm")) {
					tlaTopMostFreqConfig.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
				} else {
					showHelp();
					return;
				}
			} else if (args[i].equalsIgnoreCase("-action")) {
				action = args[i+1];
				if (!action.equalsIgnoreCase("top") && !action.equalsIgnoreCase("disp") && 
					!action.equalsIgnoreCase("lead") && !action.equalsIgnoreCase("follow") &&  !action.equalsIgnoreCase("tla")&& !action.equalsIgnoreCase("links")) {
					showHelp();
					return;
				}
			} else if (args[i].equalsIgnoreCase("-max")) {
				// The same number is the page size for top and tla, and for disp it is used
				// directly as a Lucene document id.
				max = Integer.valueOf(args[i+1]);
			} else if (args[i].equalsIgnoreCase("-docFreqThreshold")) {
				// The threshold flags set both configs, so they apply whichever mode is chosen.
				xtrTopMostFreqConfig.setMinNbD(Integer.parseInt(args[i + 1]));
				tlaTopMostFreqConfig.setMinNbD(Integer.parseInt(args[i + 1]));
			} else if (args[i].equalsIgnoreCase("-globalFreqThreshold")) {
				xtrTopMostFreqConfig.setMinNbOcc(Integer.parseInt(args[i + 1]));
				tlaTopMostFreqConfig.setMinNbOcc(Integer.parseInt(args[i + 1]));
			} else if (args[i].equalsIgnoreCase("-sort")) {
				String ssort = args[i+1];
				if (ssort.equalsIgnoreCase("doc")) {
					xtrTopMostFreqConfig.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
					tlaTopMostFreqConfig.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
				} else if (ssort.equalsIgnoreCase("global")) {
					xtrTopMostFreqConfig.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
					tlaTopMostFreqConfig.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
				} else {
					showHelp();
					return;
				}
			} else if (args[i].equalsIgnoreCase("-search")) {
				xtrTopMostFreqConfig.setSearchForm(args[i + 1]);
				
			}else if (args[i].equalsIgnoreCase("-query")) {
				dispquery = args[i + 1];
			}else if (args[i].equalsIgnoreCase("-anchor")) {
				String sanchor = args[i+1];
				if (sanchor.equalsIgnoreCase("EXACT")) {
					xtrTopMostFreqConfig.setSearchFormAnchor(Anchor.EXACT);
				} else if (sanchor.equalsIgnoreCase("CONTAINS")) {
					xtrTopMostFreqConfig.setSearchFormAnchor(Anchor.CONTAINS);
				} else if (sanchor.equalsIgnoreCase("STARTWITH")) {
					xtrTopMostFreqConfig.setSearchFormAnchor(Anchor.STARTWITH);
				} else if (sanchor.equalsIgnoreCase("ENDWITH")) {
					xtrTopMostFreqConfig.setSearchFormAnchor(Anchor.ENDWITH);
				} else {
					showHelp();
					return;
				}
				
			} else if (args[i].equalsIgnoreCase("-types")) {
				// The list goes to two places: the static ltypes used by links, and the extraction
				// config's type filter used by top.
				ltypes.addAll(Arrays.asList(args[i+1].split(",")));
				xtrTopMostFreqConfig.setTypes(Arrays.asList(args[i + 1].split(",")));
			} else if (args[i].equalsIgnoreCase("-list")) {
				llist=Arrays.asList(args[i + 1].split(","));
			} else if (args[i].equalsIgnoreCase("-typepattern")) {
				tlaTopMostFreqConfig.setTypePattern(args[i + 1]);
			} else if (args[i].equalsIgnoreCase("-linktypes")) {
				lslinktypes =Arrays.asList(args[i + 1].split(","));
			}
		}
		
		try {
			Date 	start = new Date();
			// open() on this reader also opens its own TLA reader, so the separate TLA reader and
			// lead-term index reader below are extra handles on the same path. The TLA text
			// lookups take the lead-term index reader as an argument.
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(path);
			extractionReader.open();

			TLAReaderLucene tlaReader = new TLAReaderLucene();
			tlaReader.setStoragePath(path);
			tlaReader.open();
			
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(path);
			ExtractionIndexReaderLucene leadtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			leadtermIndexReader.open();
			
			if (action.equalsIgnoreCase("top")) {
				if (mode.equalsIgnoreCase("term") || mode.equalsIgnoreCase("type")) {
					extractionReader.doTopMostFreqTest(xtrTopMostFreqConfig, max);
				} else {
				doTlaTopMostFreqTest(tlaReader, tlaTopMostFreqConfig, max);
				}
			} else if (action.equalsIgnoreCase("disp")) {
				if (mode.equalsIgnoreCase("term")) {
					System.out.println("best highlight:");
					// For term mode the same document is printed twice, first with only the best
					// highlighted fragment (besthighlight true) and then as the whole highlighted
					// text.
					System.out.println(extractionReader.getDocForTermByLuceneDocId(max, dispquery, true,false));
					System.out.println("entire highlighted doc:");
					System.out.println(extractionReader.getDocForTermByLuceneDocId(max, dispquery,false,false));
					
				
				}else if (mode.equalsIgnoreCase("type")) {
					System.out.println(extractionReader.getDocForTermByLuceneDocId(max, dispquery, true,false));
				}else if (mode.startsWith("tlaterm")) {
					System.out.println(tlaReader.getDocTextForTermByLuceneDocId(max, dispquery, false, false, true, leadtermIndexReader));
				}else if (mode.startsWith("tlatype")) {
					System.out.println(tlaReader.getDocTextForTypeByLuceneDocId(max, dispquery,false, false, true, leadtermIndexReader));
				}
			} else if (action.equalsIgnoreCase("tla")) {
				// With no -query, every TLA match is printed. Highlighting by the term pattern is
				// tried first, and the type pattern is used when that produces empty text, so the
				// printed pattern is the one that produced the text.
				if(dispquery==null){
					Iterator<TLAInfo>  tlaIterator = tlaReader.getTlaMatches();
					int i = 0;
					while(tlaIterator.hasNext()){
						TLAInfo tla = tlaIterator.next();
						String pattern = tla.getTermPattern();
						String text = tlaReader.getDocTextForTermByLuceneDocId(tla.getDocId(), pattern, true,false, true, leadtermIndexReader);
						if(text.isEmpty()){
						 pattern = tla.getTypePattern();
						 text = tlaReader.getDocTextForTypeByLuceneDocId(tla.getDocId(), pattern, true,false, true, leadtermIndexReader);
					
						}
						System.out.println(tla.toTlaNodeString() + "\t" + pattern + "\t" + text);
						i++;
						}
				}else{
					// With -query, the query becomes the config's filter query and only page 1 of
					// max results is fetched.
					tlaTopMostFreqConfig.setFilterQuery(dispquery);
					PagedResult<TLAInfo>TLAInfos=tlaReader.getTlaMatchesWithFilterQuery(tlaTopMostFreqConfig, max, 1);
					System.out.println(TLAInfos.toString());
				}
			} else if (action.equalsIgnoreCase("lead")) {
				for (String follow : llist) {
					System.out.println("leadterm for '" + follow + "=" + extractionReader.getLeadTerm(follow));
				}
				System.out.println("");
			} else if (action.equalsIgnoreCase("follow")) {
				for (String lead : llist) {
					System.out.println("follow(s) for '" + lead + "'");
					List<String> follows = extractionReader.getFollowTerms(lead);
					for (String follow : follows) {
						System.out.println(follow);

					}
					System.out.println("");
				}
			} else if (action.equalsIgnoreCase("links")) {
				// LinkType.valueOf throws IllegalArgumentException for a name that is not a
				// constant, and this aborts the run because only StorageException is caught.
				LinkReader linkReader= new LinkReaderLucene(path);
				linkReader.open();
				Set<LinkType> llinktypes = new HashSet<>();
				for (String slinkType : lslinktypes) {
					LinkType linkType = LinkType.valueOf(slinkType);
					llinktypes.add(linkType);
				}
				for (String srcTerm : llist) {

					// One lookup per source term in -list: outgoing links only, limited to the
					// chosen link types and to the target types from -types.
					GetLinksConfig config = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING, srcTerm);
					config.setLinkTypes(llinktypes);
					config.setTargetTermTypes(ltypes);
					Iterator<LinkInfo> links = linkReader.getLinks(config);
					while (links.hasNext()) {
						LinkInfo linkInfo = links.next();
						System.out.println(linkInfo.toString());
					}
				}
				linkReader.close();
			}

			// Readers are closed only on the normal path. A StorageException thrown earlier jumps
			// to the catch, which prints the trace without closing them.
			leadtermIndexReader.close();

			extractionReader.close();
			tlaReader.close();
			
			System.out.println("");
			System.out.println("Overall time to perform this search : " + TimeUtil.getElapsedTime(start));
			System.out.println("");
			
			
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints page 1 of the top-frequency list, with at most maxPerPage entries, after echoing the
	 * config used.
	 */
	void doTopMostFreqTest(XtrTopMostFreqConfig xtrTopMostFreqConfig, int maxPerPage) throws StorageException {
		PagedResult<TermInfo>	termInfos = this.getTopMostFreq(xtrTopMostFreqConfig, maxPerPage, 1);
		System.out.println("Top most frequent Lead :");
		System.out.println("------------------------");
		System.out.println("Setting: " + xtrTopMostFreqConfig.toString());
		System.out.println("------------------------");
		for (TermInfo term : termInfos.getList()) {
			System.out.println(term.toString());
		}	
	}
	
	/**
	 * Static because it works on a TLA reader passed in, not on this reader.
	 */
	static void doTlaTopMostFreqTest(TLAReaderLucene tlaReader, TLATopMostFreqConfig tlaTopMostFreqConfig, int maxPerPage) throws StorageException {
		PagedResult<TLAInfo> tlaInfos = tlaReader.getTopMostFreq(tlaTopMostFreqConfig, maxPerPage, 1);
		System.out.println("Top most frequent TLAs :");
		System.out.println("------------------------");
		System.out.println("Setting: " + tlaTopMostFreqConfig.toString());
		System.out.println("------------------------");
		for (TLAInfo tla: tlaInfos.getList()) {
			System.out.println(tla.toString());
		}	
	}
	
	
	/**
	 * Reports open only when both the lead-term index and the mapping reader are open; the type,
	 * extracted-term and TLA readers are not checked.
	 */
	@Override
	public boolean isOpen() {
		return isOpenExtractionReaders();
	}

	public LeadTermMappingReaderLucene getFollowTermReader() {
		return this.getLeadTermMappingReader();
	}
	
	public ExtractionIndexReaderLucene getLeadTermReader() {
		return leadtermIndexReader;
	}	
	
	@Override
    public TLAReaderLucene getTLAReader() {
		return tlaReader;
	}
	
	/**
	 * Scans the lead-term mapping index one Lucene document at a time in id order. Each advance()
	 * stops on the next live entry that meets the occurrence and document thresholds, and it
	 * leaves that entry's values in the fields for the subclass to read.
	 */
	private static abstract class AbstractTermIterator {
		
		protected ExtractionReaderLucene	extractionReader = null;
		protected TermsEnum 	termsEnum = null;
		protected boolean		hasNext = false;
		/**
		 * Starts at -1 because advance() pre-increments, so the first document examined is id 0.
		 */
		protected int			docId = -1;
		/**
		 * Set on the first advance() from the mapping index's maxDoc, which counts deleted slots;
		 * liveDocs is used to skip those.
		 */
		protected int			maxDoc = -1;
		/**
		 * The defaults of 1 reject entries with zero counts; TermInfoIterator's plain constructor
		 * passes 0 so that every live entry passes.
		 */
		protected long			minNbOcc = 1;
		protected long			minNbDoc = 1;
		
		protected String		term = null;
		protected String		type = null;
		protected int			nbDoc = -1;
		protected long			nbOcc = -1;
		protected long			nbOwnOcc = -1;
		protected List<String>	followTerms = null;
		protected boolean		includeFollowTerms = true;
		protected boolean		includeNbDoc = true;
		
		public long getMinNbOcc() {
			return minNbOcc;
		}

		public void setMinNbOcc(long minNbOcc) {
			this.minNbOcc = minNbOcc;
		}
		
		public boolean isIncludeFollowTerms() {
			return includeFollowTerms;
		}
		public void setIncludeFollowTerms(boolean includeFollowTerms) {
			this.includeFollowTerms = includeFollowTerms;
		}

		public boolean isIncludeNbDoc() {
			return includeNbDoc;
		}
		
		public void setMinNbDoc(int minNbDoc) {
			this.minNbDoc = minNbDoc;
		}
		
		
		/**
		 * Clears every field first, so once the scan ends the fields read as null or -1 and
		 * hasNext is false. Example with minNbOcc=5 and minNbDoc=2: an entry with termFreq 7 and
		 * docFreq 1 is skipped, and the next one with 7 and 3 stops the loop. The document count
		 * is only read once the occurrence test passes, and with includeNbDoc false the occurrence
		 * test alone decides.
		 */
		void advance() throws StorageException {
			try {
				followTerms = null;
				type 		= null;
				term 		= null;
				nbDoc 		= -1;
				nbOcc 		= -1;
				nbOwnOcc	= -1;
				hasNext		= false;
				
				if (maxDoc == -1) {
					maxDoc = (extractionReader.getLeadTermMappingReader().getIndexReader()).maxDoc();
				}
				if (extractionReader != null) {
					Bits	liveDocs = MultiBits.getLiveDocs(extractionReader.getLeadTermMappingReader().getIndexReader());
					while (++docId < maxDoc) {
						// A null liveDocs means the index has no deletions, so every id below
						// maxDoc is read.
						if (liveDocs == null || liveDocs.get(docId)) {
							Document 	doc = extractionReader.getLeadTermMappingReader().getIndexReader().document(docId);
							
							TermInfo termInfo = extractionReader.getLeadTermMappingReader().getLeadTermInfo(doc, docId);
							
							this.term 		= termInfo.getForm();
							
							if (includeFollowTerms) {
								this.followTerms = termInfo.getFollowTerms();
							}
							
							this.type 		= termInfo.getType();
							this.nbOcc 		= termInfo.getTermFreq();
							if (this.nbOcc >=  minNbOcc) {
								if (!includeNbDoc) {
									break;
								}
								this.nbDoc		= termInfo.getDocFreq();
								if (this.nbDoc >= minNbDoc) {
									break;
								}
							}
						}
					}
				}
				// The loop ends with docId == maxDoc when nothing qualified, so hasNext is true
				// only when a break left docId on a real entry.
				if (docId < maxDoc) {
					hasNext = true;
				}
			} catch (IOException e) {
				throw new StorageException("error in advance");
			}
		}
	}
	/**
	 * Each constructor ends by calling advance(), so hasNext() is correct before the first next()
	 * and the first entry is already loaded.
	 */
	private static class TermInfoIterator extends AbstractTermIterator implements Iterator<TermInfo> {
		TermInfoIterator(ExtractionReaderLucene extractionReaderLucene) throws StorageException {
			// Passes thresholds of 0, replacing the defaults of 1, so every live mapping entry is
			// returned.
			this(extractionReaderLucene, 0, 0);
		}
		
		TermInfoIterator(ExtractionReaderLucene extractionReaderLucene, int minNbOcc, int minNbDoc) throws StorageException {
			super();
			this.extractionReader = extractionReaderLucene;
			this.setMinNbOcc(minNbOcc);
			this.setMinNbDoc(minNbDoc);
			advance();
		}

		/**
		 * Keeps the default thresholds of 1 and turns follow-term loading off before loading the
		 * first entry, so the returned TermInfo objects carry null follow terms.
		 */
		TermInfoIterator(ExtractionReaderLucene extractionReaderLucene, boolean includeFollowTerms) throws StorageException {
			super();
			this.extractionReader = extractionReaderLucene;
			this.termsEnum = termsEnum;
			this.includeFollowTerms = false;
			
			advance();
		}
		
		@Override
		public boolean hasNext() {
			return this.hasNext;
		}

		@Override
		public TermInfo next() {
			// The current values are copied into a new TermInfo before advance() clears them. A
			// failure while advancing is printed and ends the iteration, because advance() sets
			// hasNext to false before it reads.
			TermInfo termInfo = new TermInfo(this.term, this.type, this.nbDoc, this.nbOcc, this.followTerms);
			try {
				advance();
			} catch (StorageException e) {
				e.printStackTrace();
			}
			return termInfo;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Non-static, so it reads documents through the enclosing reader's mapping reader. It walks a
	 * postings list of mapping documents, such as all lead terms of one type, and skips each one
	 * whose stored leadtermNboccs is below minNbOcc.
	 */
	public abstract class LeadTermMappingIterator {
		protected PostingsEnum 	docsEnum = null;
		protected boolean		hasNext = false;
		protected int			docId = -1;
		protected Document 		document = null;
		protected TermInfo		leadTermMappingInfo = null;
		int				minNbOcc = 0;
		
		public int getMinNbOcc() {
			return minNbOcc;
		}
		public void setMinNbOcc(int minNbOcc) {
			this.minNbOcc = minNbOcc;
		}

		void advance() throws StorageException {
			try {
				long	nbOcc;
				hasNext = false;
				if (docsEnum != null) {
					do {
						// nextDoc() signals the end with DocIdSetIterator.NO_MORE_DOCS, which
						// equals Integer.MAX_VALUE; returning here leaves hasNext false.
						if ((docId = docsEnum.nextDoc()) == Integer.MAX_VALUE) {
							return;
						}
						document = getLeadTermMappingReader().getIndexReader().document(docId);
						leadTermMappingInfo = getLeadTermMappingReader().getLeadTermInfo(this.document, docId);
						// Every visited document must store a numeric leadtermNboccs, because
						// Long.parseLong throws NumberFormatException for null or non-numeric
						// text. Example with minNbOcc=3: documents with counts 1 and 4 are
						// visited, the first is skipped and the second becomes current.
						String nbOccsStr = this.document.get("leadtermNboccs");
						nbOcc = Long.parseLong(nbOccsStr);
					} while (nbOcc < minNbOcc);
					hasNext = true;
				}
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
		LeadTermMappingIterator(PostingsEnum docsEnum, int minNbOcc) throws StorageException {
			this.docsEnum = docsEnum;
			this.minNbOcc = minNbOcc;
			advance();
		}
		
		/**
		 * With docsEnum left null, advance() only clears hasNext, so this builds an empty iterator
		 * for lookups that found nothing.
		 */
		LeadTermMappingIterator() throws StorageException {
			advance();
		}

		
		public boolean hasNext() {
			return hasNext;
		}
		/**
		 * Returns the entry loaded by the previous advance() and then loads the next one, so the
		 * value handed out is not overwritten by the step ahead.
		 */
		public TermInfo next() {
			TermInfo info = leadTermMappingInfo;
			try {
				advance();
			} catch (StorageException e) {
				e.printStackTrace();
			}
			return info;
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Adds the Iterator interface over methods the base class already has, so these objects can be
	 * returned as Iterator<TermInfo>.
	 */
	public class LeadTermMappingInfoIterator extends LeadTermMappingIterator implements Iterator<TermInfo> {
		LeadTermMappingInfoIterator(PostingsEnum docsEnum, int minNbOcc) throws StorageException {
			super(docsEnum, minNbOcc);
		}
		
		LeadTermMappingInfoIterator() throws StorageException {
			super();
		}
	}
	
	/**
	 * Walks the same kind of postings list as LeadTermMappingIterator but yields only the stored
	 * "leadterm" form. Documents without a leadtermNboccs value are skipped instead of failing.
	 */
	public class TermFormIterator implements Iterator<String> {
		protected PostingsEnum 	docsEnum = null;
		protected boolean		hasNext = false;
		protected int			docId = -1;
		protected Document 		document = null;
		int						minNbOcc = 0;
		
		public int getMinNbOcc() {
			return minNbOcc;
		}
		public void setMinNbOcc(int minNbOcc) {
			this.minNbOcc = minNbOcc;
		}

		void advance() throws StorageException {
			try {
				hasNext = false;
				if (docsEnum != null) {
					while ((docId = docsEnum.nextDoc()) != Integer.MAX_VALUE) {
						document = getLeadTermMappingReader().getIndexReader().document(docId);
						String nbOccsStr = document.get("leadtermNboccs");
						if (nbOccsStr != null) {
							long nbOcc = Long.parseLong(nbOccsStr);
							if (nbOcc >= minNbOcc) {
								hasNext = true;
								break;
							}
						}
					}
				}
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
		TermFormIterator(PostingsEnum docsEnum, int minNbOcc) throws StorageException {
			this.docsEnum = docsEnum;
			this.minNbOcc = minNbOcc;
			advance();
		}
		
		TermFormIterator() throws StorageException {
			advance();
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}
		@Override
		public String next() {
			String termForm = null;
			try {
				termForm = document.get("leadterm");
				advance();
			} catch (StorageException e) {
				e.printStackTrace();
			}
			return termForm;
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	
	
	/**
	 * Both helpers read the term dictionary of the "content" field of their index.
	 */
	private TermsEnum getLeadTermsEnum() throws StorageException {
		return leadtermIndexReader.getTermEnums("content");
	}

	private TermsEnum getExtractedTermsEnum() throws StorageException {
		return extractedtermIndexReader.getTermEnums("content");
	}
	
	/**
	 * Seeks the type name in the mapping index's by-type terms; that term's postings are the
	 * mapping documents of lead terms with this type. A type that is not found gives an empty
	 * iterator, not null.
	 */
	@Override
	public Iterator<String> getLeadTermsByType(String typeName, int minNbOcc) throws StorageException {
		try {
			TermsEnum typeEnum = getLeadTermMappingReader().getLeadFollowMapTermsEnum_byLeadTermType();
			if (typeEnum.seekExact(new BytesRef(typeName))) {
				PostingsEnum	docsEnum = null;
				PostingsEnum mappingDocs = typeEnum.postings(docsEnum);
				return new TermFormIterator(mappingDocs, minNbOcc);
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return new TermFormIterator();
	}
	
	/**
	 * Works like getLeadTermsByType but yields full TermInfo objects built by the mapping reader
	 * instead of bare forms.
	 */
	public Iterator<TermInfo> getLeadTermInfosByType(String typeName, int minNbOcc) throws StorageException {
		try {
			TermsEnum typeEnum = getLeadTermMappingReader().getLeadFollowMapTermsEnum_byLeadTermType();
			if (typeEnum.seekExact(new BytesRef(typeName))) {
				PostingsEnum	docsEnum = null;
				PostingsEnum mappingDocs = typeEnum.postings(docsEnum);
				return new LeadTermMappingInfoIterator(mappingDocs, minNbOcc);
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return new LeadTermMappingInfoIterator();
	}
	
	
	
	
	/**
	 * No thresholds, so every live mapping entry is returned.
	 */
	@Override
	public Iterator<TermInfo> getLeadTermInfos() throws StorageException {
		return new TermInfoIterator(this);
	}
	
	@Override
	public Iterator<TermInfo> getLeadTermInfos(int minNbOcc, int minNbDoc) throws StorageException {
		return new TermInfoIterator(this, minNbOcc, minNbDoc);
	}
	
	public List<LeadTermMappingReaderLucene.TermTypePair> getLeadTermsWhichContainString(String substring, String typeName) throws StorageException {
		return getLeadTermMappingReader().getLeadTermsWhichContainString(substring, typeName);
	}
	
	/**
	 * A wildcard that fails to parse is logged and gives an empty list, so the caller sees the
	 * same result as when nothing matches.
	 */
	@Override
	public List<LeadTermMappingReaderLucene.TermTypePair> getLeadTermsMatching(DescriptorExpr wildcardDescriptor, String typeName) throws StorageException {
		try {
			return getLeadTermMappingReader().getLeadTermsMatching(wildcardDescriptor, typeName);
		}
		catch (org.apache.lucene.queryparser.classic.ParseException e) {
			ExtractionReaderLucene.log.error(e);
			return Collections.emptyList();
		}
	}

	public List<TermInfo> getTopMostFreq_v2(XtrTopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {
		return getTopMostFreq_v2(config, maxPerPage, pageNum, null);
	}
	
	/**
	 * Picks one of the four frequency readers, for example doc-frequency sort with TERM search
	 * reads leadTermNbDocReader. The loop stops at the first entry below the minimum for the sort
	 * frequency, which assumes getTermInfosByFreq yields entries from highest to lowest. Paging
	 * counts only entries that pass every filter: with maxPerPage=50 and pageNum=3, matches 1 to
	 * 100 are skipped and 101 to 150 are returned.
	 */
	public List<TermInfo> getTopMostFreq_v2(XtrTopMostFreqConfig config, int maxPerPage, int pageNum, DescriptorFilter filter) throws StorageException {
		ExtractionFreqReader	extractionFreqReader = null;
		boolean	searchKindIsTerm = config.getSearchKind() == TopMostFreqConfig.SearchKind.TERM;
		boolean sortByDocFreq = config.getSortKind() == TopMostFreqConfig.SortKind.BY_DOC_FREQ;
		if (sortByDocFreq) {
			extractionFreqReader = searchKindIsTerm ? leadTermNbDocReader : typeNbDocReader; 
		} else {		
			extractionFreqReader = searchKindIsTerm ? leadTermNbOccReader : typeNbOccReader; 
		}
		Set<String>	validTypes = null;
		// An empty type list means no type filter; validTypes stays null and every type passes.
		if (!config.getTypes().isEmpty()) {
			validTypes = new HashSet<String>(config.getTypes());
		}
		
		List<TermInfo> result = new ArrayList<TermInfo>();
		int		count = 0;
		
		int			i = 0;
		Iterator<TermInfo> tops = extractionFreqReader.getTermInfosByFreq();
		while (tops.hasNext()) {
			TermInfo top = tops.next();
			// By operator precedence each && binds first, so only the frequency used for sorting
			// is tested against its minimum here.
			if (sortByDocFreq && (top.getDocFreq() < config.getMinNbD())
					 || (!sortByDocFreq && (top.getTermFreq() < config.getMinNbOcc()))){
				break;
			} 
			if (isValidTerm_V2(top, config, filter) && (validTypes == null || validTypes.contains(top.getType()))) {
				//skip terms belonging to previous pages
	  			if (++i <= (maxPerPage * (pageNum - 1))) {
	  				continue;
	  			}
	  			//sample (e.g. maxPerPage=50): 
	  			//	* page 1 => i = 1..50
	  			//	* page 2 => i = 51..100
				result.add(top);
	  			if (++count >= maxPerPage) {
	  				break;
	  			}
			}
		}
		return result;
	}	
	

	/**
	 * Runs four checks in turn: the document count must be in [minNbD, maxNbD], the occurrence
	 * count must reach minNbOcc, the filter must accept the form, and the form must match the
	 * anchored search form. Example: search form "data" with CONTAINS builds ".*data.*", which
	 * matches "big data set".
	 */
	private boolean isValidTerm_V2(TermInfo termInfo, XtrTopMostFreqConfig	config, DescriptorFilter filter) throws StorageException {
		//--- check docFreq
		if (config.getMinNbD() > termInfo.getDocFreq())	return false;
		if (termInfo.getDocFreq() > config.getMaxNbD())
				return false;
		
		//--- check termFreq
		if (config.getMinNbOcc() > termInfo.getTermFreq()) {
			return false;
		}
		
		//--- check searchForm
		if (config.getSearchForm() == null || config.getSearchForm().isEmpty()) {
			// With no search form, only the optional filter decides, and a null filter accepts
			// everything.
			return filter == null || filter.isValid(termInfo.getForm());
		}
		
		String	form = termInfo.getForm();

		if (filter != null && !filter.isValid(form)) return false;
		String match;
		switch (config.getSearchFormAnchor()) {
			// The search form goes into the regex as it is, so characters such as . or * in it
			// keep their regex meaning.
			case EXACT:		match = "^" + config.getSearchForm() + "$"; break;
			case CONTAINS:	match = ".*" + config.getSearchForm() + ".*"; break;
			case STARTWITH:	match = "^" + config.getSearchForm() + ".*"; break;
			case ENDWITH:	match = ".*" + config.getSearchForm() + "$"; break;
			default:	throw new StorageException("unexpacted Anchor: " + config.getSearchFormAnchor());
		}
		
		if (form.matches(match)) {
			return true;
		}
		return false;
	}	

	/**
	 * Reads the stored term vector of Lucene document idoc in the lead-term index. For each term
	 * it takes the index-wide document count from the cached getLeadTermNbDoc, the count within
	 * this document from the vector, and the type from the payload of the term's first position.
	 * Terms below minNbDoc are left out, and duplicates collapse according to TermInfo's equality.
	 * When nothing qualifies, the immutable empty set is returned, so callers must not add to it.
	 */
	public Set<TermInfo> getLeadTermInfoSetByDoc(int idoc, int minNbDoc) throws StorageException {
		IndexReader reader = leadtermIndexReader.getIndexReader();

		Set<TermInfo>	result = null;
		try {
			Terms terms = reader.getTermVector(idoc, "content");
			if (terms == null) {
				return Collections.emptySet();
			}
			TermsEnum 	termsEnum = terms.iterator();

			while (termsEnum.next() != null) {
				String term = termsEnum.term().utf8ToString();
				int nbDoc = getLeadTermNbDoc(term);
				if (nbDoc < minNbDoc) {
					continue;
				}

				// On a term vector's enum, totalTermFreq is the number of times the term occurs in
				// this one document.
				long nbOcc = termsEnum.totalTermFreq();				
				PostingsEnum positionsEnum = termsEnum.postings(null, PostingsEnum.ALL);
				if (positionsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
					int i = 0;
					// An if, not a loop, so only the first position is read; one TermInfo per
					// distinct term.
					if ( i<positionsEnum.freq() && positionsEnum.nextPosition()!= -1 ) {
						String typeName = positionsEnum.getPayload().utf8ToString();

						TermInfo termInfo =  new TermInfo(term, typeName, nbDoc, nbOcc);
						if (result == null) {
							result =  new HashSet<TermInfo>();
						}
						result.add(termInfo);
					} 
				}
			}
			return result==null?Collections.emptySet():result;
			
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
	}	
	
	
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.ExtractionReader#getLeadTermInfosByDoc(long, boolean)
	 */
	@Override
	public Iterator<TermInfo> getLeadTermInfosByDoc(long taDocId, boolean bOriginalOrder) throws StorageException {
		// Maps the application document id to a Lucene document through the lead-term index and
		// then uses the int overload.
		Doc_DocId	doc_docId = leadtermIndexReader.getLuceneDocFromTAdocId(taDocId);
		if (doc_docId == null) // no document with this id, as TLAReaderLucene answers it
			return Collections.emptyIterator();
		return getLeadTermInfosByDoc(doc_docId.docId, bOriginalOrder);
	}

	/*
	 *
	 * (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.extractor.ExtractionReader#getLeadTermInfosByDoc(int, boolean)
	 */
	
	
	@Override
	public Iterator<TermInfo> getLeadTermInfosByDoc(int idoc, boolean bOriginalOrder) throws StorageException {
		IndexReader reader = leadtermIndexReader.getIndexReader();
		try {
			Terms terms = reader.getTermVector(idoc, "content");
			if (terms == null) {
				// A document without a stored vector gives an iterator that is empty from the
				// start; its remove() does nothing.
				return new Iterator<TermInfo>() {
					@Override
					public boolean hasNext() {
						return false;
					}
					@Override
					public TermInfo next() {
						return null;
					}
					@Override
					public void remove() {
						;
					}
				};
			}
			TermsEnum 	termsEnum = terms.iterator();

			List<TermInfo>	terminfos = new ArrayList<TermInfo>();
			
			while (termsEnum.next() != null) {
				String term = termsEnum.term().utf8ToString();
				int nbDoc = getLeadTermNbDoc(term);
				
				long nbOcc = termsEnum.totalTermFreq();				
				PostingsEnum positionsEnum = termsEnum.postings(null, PostingsEnum.ALL);
				if (positionsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
					for (int i = 0; i<positionsEnum.freq() && positionsEnum.nextPosition()!= -1; i++) {				
						String typeName = positionsEnum.getPayload().utf8ToString();
						int startOffset = positionsEnum.startOffset();
						int endOffset = positionsEnum.endOffset();
						TermInfo termInfo =  new TermInfo(term, typeName, nbDoc, nbOcc, startOffset, endOffset);
						terminfos.add(termInfo);
					} 
				}
			}
			
			if (bOriginalOrder) {
				Collections.sort(terminfos, TermInfo.StartOffsetComparator);
			}
			
			return terminfos.iterator();
			
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
	}	

	/**
	 * Builds the same per-position entries as getLeadTermInfosByDoc(int, boolean) into a list,
	 * without the start-offset sort; a missing vector gives an empty list that can be modified.
	 */
	public List<TermInfo> getLeadTermInfosListByDoc(int idoc) throws StorageException {
		IndexReader reader = leadtermIndexReader.getIndexReader();
		List<TermInfo>	result = new ArrayList<TermInfo>();
		try {
			Terms terms = reader.getTermVector(idoc, "content");
			if (terms == null) {
				return result;
			}
			TermsEnum 	termsEnum = terms.iterator();

			while (termsEnum.next() != null) {
				String term = termsEnum.term().utf8ToString();
				int nbDoc = getLeadTermNbDoc(term);
				
				long nbOcc = termsEnum.totalTermFreq();				
				PostingsEnum positionsEnum = termsEnum.postings(null, PostingsEnum.ALL);
				if (positionsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
					for (int i = 0; i<positionsEnum.freq() && positionsEnum.nextPosition()!= -1; i++) {				
						String typeName = positionsEnum.getPayload().utf8ToString();
						int startOffset = positionsEnum.startOffset();
						int endOffset = positionsEnum.endOffset();
						TermInfo termInfo =  new TermInfo(term, typeName, nbDoc, nbOcc, startOffset, endOffset);
						result.add(termInfo);
					} 
				}
			}
			return result;
			
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
	}	
	
	
	@Override
	public int getNbLeadFollowGroups() {
		return getLeadTermMappingReader().getNbLeadFollowGroups();
	}

	
	@Override
	public long getNbTerms() throws StorageException {
		// Counts the elements of the lead-term "content" field; getNbLeadTerms returns this same
		// value.
		return this.leadtermIndexReader.getNbElems("content");
	}

	@Override
	public long getNbTypes() throws StorageException {
		return this.typeIndexReader.getNbElems("content");
	}
	
	/**
	 * Lists every type in the term order of the type index; a missing enumeration gives an empty
	 * list, not null.
	 */
	@Override
	public List<String> getTypes() throws StorageException {
		List<String>	types = new ArrayList<String>();
		TermsEnum 	termsEnum = this.typeIndexReader.getTermEnums("content");
		if (termsEnum == null) {
			return types;
		}
		try {
			while (termsEnum.next() != null) {
				String type = termsEnum.term().utf8ToString();
				types.add(type);
			}
			return types;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns null, not an empty iterator, when the type field has no terms. Each hasNext() call
	 * moves the enumeration one step and next() reads the current term, so callers must alternate
	 * one hasNext() with one next(): calling hasNext() twice skips a type. An I/O error ends the
	 * iteration in hasNext(), and in next() an empty form is returned.
	 */
	public Iterator<String> getTypesIterator() throws StorageException {
		final TermsEnum 	termsEnum = this.typeIndexReader.getTermEnums("content");
		if (termsEnum == null) {
			return null;
		}
		Iterator<String> iter = new Iterator<String>() {
			
			@Override
			public boolean hasNext() {
				boolean b=false;
				try {
					b= (termsEnum.next() != null);
					return b;
				} catch (IOException e) {
					return false;
				}
			}
			
			@Override
			public String next() {
				String type="";
				try {
					type = termsEnum.term().utf8ToString();
					return type;
				} catch (IOException e) {
					return type;
				}
				}
			
			@Override
			public void remove() {
				
			}
		}; 
		return (Iterator<String>)iter;
	}
	
	
	/**
	 * Counts only live documents of the lead-term index, so deleted documents are not included.
	 */
	public int getNbDocs() {
		return this.leadtermIndexReader.getNbLiveDocs();
	}
	
	public NbDocStats getNbDocStats() throws StorageException {
		return this.leadtermIndexReader.getNbDocStats();
	}
	
	public long getNbLeadAndForcedTerms() {
		return getLeadTermMappingReader().getNbLeadAndForcedTerms();
	}

	@Override
	public List<LeadTermMappingReaderLucene.SynoRuleMap> getSynoTerms() throws StorageException {
		return getFollowTermReader().getSynoTerms();
	}
	
	public long getNbLeadTermsHavingType(List<String> typeNames) throws StorageException {
		return getLeadTermMappingReader().getNbLeadTermsHavingType(typeNames);
	}

	public long getNbLeadTermsHavingType(List<String> typeNames, int minNbDoc) throws StorageException {
		return getLeadTermMappingReader().getNbLeadTermsHavingType(typeNames, minNbDoc);
	}

	@Override
	public long getNbLeadTerms() throws StorageException {
		return getNbTerms();
	}
	
	
	@Override
	public long getNbFollowTerms() throws StorageException {
		return getLeadTermMappingReader().getNbFollowTerms();
	}
	
	
	
	/**
	 * Same value as getLeadTermNbDoc(): the lead-term index's live document count.
	 */
	@Override
	public int getTermNbDoc() {
		return this.leadtermIndexReader.getIndexReader().numDocs();
	}

	@Override
	public int getLeadtermNbDocs(String termForm) throws StorageException {
		return this.leadtermIndexReader.getNbDocs("content", termForm);
	}

	@Override
	public int getTypeNbDoc(String typeName) throws StorageException {
		return this.typeIndexReader.getNbDocs("content", typeName);
	}

	@Override
	public long getTermNbOcc(String termForm) throws StorageException {
		return this.leadtermIndexReader.getNbOccs("content", termForm);
	}

	@Override
	public long getTypeNbOcc(String typeName) throws StorageException {
		return this.typeIndexReader.getNbOccs("content", typeName);
	}

	
	@Override
	public long getLeadTermNbOcc(String termForm) throws StorageException {
		try {
			// Total occurrences of the form across all documents of the lead-term index; a form
			// that is not indexed gives 0.
			return this.leadtermIndexReader.getIndexReader().totalTermFreq(new Term("content", termForm));
		} catch (IOException e) {
			throw new StorageException("error while computing getLeadTermNbOcc");
		}
	}
	
	@Override
	public int getLeadTermOwnNbOcc(String leadTerm) throws StorageException {
		return this.getLeadTermMappingReader().getLeadTermOwnNboccs(leadTerm);
	}

	@Override
	public int getLeadTermGroupNbOcc(String leadTerm) throws StorageException {
		return this.getLeadTermMappingReader().getLeadTermGroupNboccs(leadTerm);
	}
	
	@Override
	public int getLeadTermNbDoc() {
		return this.leadtermIndexReader.getIndexReader().numDocs();
	}
	
	/*
	 * map cache: (leadterm --> nbdoc)
	 * 
	 */
	private LRUCache<String, Integer>			termFormToNbDocCache = new LRUCache<String, Integer>(300000);
	
	/**
	 * Static, so one lock serializes getLeadTermNbDoc across every instance. It guards both the
	 * cache and the shared termsEnumForGetNbDocs, whose position each seek changes.
	 */
	private static final Object myLRUCacheLock = new Object();
	
	/**
	 * A form's count is looked up once and then served from the cache of up to 300000 entries.
	 * Forms that are not found are cached as 0 too, so repeated misses do not seek again. Example:
	 * the first call for a form seeks and caches docFreq 12, and the next call returns 12 without
	 * touching the enumeration. Before open() sets the enumeration, every uncached form is stored
	 * as 0.
	 */
	@Override
	public int getLeadTermNbDoc(String leadTermForm) throws StorageException {
		synchronized (myLRUCacheLock) {
			Integer	nbdocs;
			if ((nbdocs = termFormToNbDocCache.get(leadTermForm)) != null) {
				return nbdocs;
			}
			try {
				if (termsEnumForGetNbDocs != null && termsEnumForGetNbDocs.seekExact(new BytesRef(leadTermForm))) {
					nbdocs = termsEnumForGetNbDocs.docFreq();
				} else {
					nbdocs = 0;
				}
				termFormToNbDocCache.put(leadTermForm, nbdocs);
				return nbdocs;
			} catch (IOException e) {
				throw new StorageException("error ... ");
			}
		}
	}		

	@Override
	public int getFollowTermNbDoc(String followTermForm) throws StorageException {
		try {
			// Counts documents of the lead-term index whose "content" holds this form, read
			// straight from the index without the cache.
			return this.leadtermIndexReader.getIndexReader().docFreq(new Term("content", followTermForm));
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
	}	
	
	@Override
	public boolean isLeadTerm(String leadTermForm) throws StorageException {
		try {
			// An exact seek in the lead-term term dictionary; only a full-form match gives true.
			return getLeadTermsEnum().seekExact( new BytesRef(leadTermForm));
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
	}
	
	@Override
	public boolean isType(String typeName) throws StorageException {
		try {
			return typeIndexReader.getTermEnums("content").seekExact( new BytesRef(typeName));
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
	}
	
	public boolean isTerm(String leadOrFollow) throws StorageException {
		try {
			// Looks the form up in the extracted-term index, which openExtractionReaders opens
			// only if it is present.
			return getExtractedTermsEnum().seekExact( new BytesRef(leadOrFollow));
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
	}
	
	@Override
	public TermInfo getLeadTermInfo(String leadTermForm) throws StorageException {
		return getLeadTermMappingReader().getLeadTermInfo(leadTermForm);
	}
	
	/**
	 * Both follow-term lookups below return null for any input, so callers must allow for null.
	 */
	@Override
	public TermInfo getFollowTermInfo(String followTermForm) throws StorageException {
		return null;
	}
	
	@Override
	public Iterator<TermInfo> getFollowTermInfos() throws StorageException {
		return null;
	}
	
	/**
	 * Builds a TermInfo with an empty type and index-wide counts, or returns null when the form is
	 * not in the given enumeration.
	 */
	private TermInfo getTermInfo(TermsEnum termsEnum, String termForm) throws StorageException {
		try {
			if (!termsEnum.seekExact( new BytesRef(termForm))) {
				return null;
			}
			return new TermInfo(termsEnum.term().utf8ToString(), "", termsEnum.docFreq(), termsEnum.totalTermFreq());
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
	}
	
	public Iterator<String> getLeadTerms() throws StorageException {
		return getLeadTermMappingReader().getLeadTerms();
	}
	
	/**
	 * Two-stage lookup: the lead-term index is asked first unless pseudo-term tagging is disabled,
	 * then the mapping reader is asked with the same flag. The result is null when neither stage
	 * knows the term.
	 */
	@Override
	public String getLeadTermType(String leadTerm) throws StorageException {
		String type = null;
		if (!isDisablePseudoTermTagging()) {
			type = getLeadTermReader().getLeadTermType(leadTerm);
		}
		if (type == null) {
			LeadTermMappingReaderLucene.TermTypePair termTypePair = getLeadTermMappingReader().getLeadTermTypePair(leadTerm, isDisablePseudoTermTagging());
			if (termTypePair != null) {
				type = termTypePair.getType();
			}
		}
		return type;
	}

	@Override
	public List<String> getLeadTermType(List<String> leadTerms) throws StorageException {
		return getLeadTermMappingReader().getLeadTermType(leadTerms);
	}

	public LeadTermMappingReaderLucene.TermTypePair getLeadTermTypePair(String leadOrFollow) throws StorageException {
		return getLeadTermMappingReader().getLeadTermTypePair(leadOrFollow);
	}

	@Override
	public String getTermType(String termForm) throws StorageException {
		return getLeadTermMappingReader().getTermType(termForm);
	}

	public String getFollowTermType(String termForm) throws StorageException {
		return getLeadTermMappingReader().getFollowTermType(termForm);
	}

	@Override
	public String getLeadTerm(String followTerm) throws StorageException {
		return getLeadTermMappingReader().getLeadTerm(followTerm);
	}
	
	@Override
	public List<String> getFollowTerms(String leadTerm) throws StorageException {
		return getLeadTermMappingReader().getFollowTerms(leadTerm);
	}

	@Override
	public HashMap<String, String> getFollowsToLeadMap(int nbOccsThreshold) throws StorageException {
		return getLeadTermMappingReader().getFollowsToLeadMap(nbOccsThreshold);
	}
	
	/**
	 * Returns the same count as getLeadtermNbDocs.
	 */
	@Override
	@Deprecated
	public int getTermCumulNbDoc(String leadterm)throws StorageException {
		return getLeadtermNbDocs(leadterm);
	}	
	
	/**
	 * TYPE search is answered by the type index, and any other search kind by the lead-term index;
	 * this reader is passed along so the index reader can call back into it.
	 */
	public PagedResult<TermInfo> getTopMostFreq(XtrTopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {
		if (config.getSearchKind() == TopMostFreqConfig.SearchKind.TYPE) {
			ExtractionReaderLucene.log.debug("Get top most frequent types");
			return typeIndexReader.getTopMostFreq(this, config, maxPerPage, pageNum);
		}
		ExtractionReaderLucene.log.debug("Get top most frequent terms");
		return leadtermIndexReader.getTopMostFreq(this, config, maxPerPage, pageNum);
	}
	
	public PagedResult<TermInfo> getTopMostFreq(XtrTopMostFreqConfig config, int maxPerPage, int pageNum, DescriptorFilter filter) throws StorageException {
		if (config.getSearchKind() == TopMostFreqConfig.SearchKind.TYPE) {
			log.debug("Get top most frequent types");
			return typeIndexReader.getTopMostFreq(this, config, maxPerPage, pageNum, filter);
		}
		log.debug("Get top most frequent terms");
		return leadtermIndexReader.getTopMostFreq(this, config, maxPerPage, pageNum, filter);
	}
	
	/**
	 * Parses sexp into a boolean query on "content" and returns one page of matching documents
	 * from the lead-term index in the given sort order.
	 */
	public PagedResult<DocInfo> getDocsForTerm(int maxPerPage, int pageNum, String sexp, DocTextSort sortConfig) throws StorageException {
		Query	luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return leadtermIndexReader.getDocs(this, "content", maxPerPage, pageNum, luceneQuery, sortConfig);
	}
	
	public PagedResult<DocInfo> getDocsForTerm(int maxPerPage, int pageNum, String sexp) throws StorageException {
		Query	luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return leadtermIndexReader.getDocs(this, "content", maxPerPage, pageNum, luceneQuery);
	}
	
	public PagedResult<DocInfo> getDocsForType(int maxPerPage, int pageNum, String sexp, DocTextSort sortConfig) throws StorageException {
		Query	luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typeIndexReader.getDocs(this, "content", maxPerPage, pageNum, luceneQuery, sortConfig);
	}
	
	public PagedResult<DocInfo> getDocsForType(int maxPerPage, int pageNum, String sexp) throws StorageException {
		Query	luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typeIndexReader.getDocs(this, "content", maxPerPage, pageNum, luceneQuery);
	}
	
	/**
	 * Resolves the nth hit of the query to a Lucene document id first, then renders that
	 * document's text with the query highlighted.
	 */
	public String getNthDocForTerm(int nthdoc, String sexp, boolean besthighlight, boolean bJsonMode) throws StorageException {
		Query	luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return leadtermIndexReader.getDocTextByLuceneDocId(this, "content", leadtermIndexReader.getLuceneDocId(nthdoc, luceneQuery), luceneQuery, besthighlight, bJsonMode);
	}

	public String getNthDocForTypeByLuceneDocId(int nthdoc, String sexp, boolean besthighlight, boolean bJsonMode) throws StorageException {
		Query	luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typeIndexReader.getDocTextByLuceneDocId(this, "content", typeIndexReader.getLuceneDocId(nthdoc, luceneQuery), luceneQuery, besthighlight, bJsonMode);
	}
	
	/**
	 * Here the caller already has the Lucene document id, so no search is run; only the query's
	 * terms are highlighted.
	 */
	public String getDocForTermByLuceneDocId(int docid, String sexp, boolean besthighlight, boolean bJsonMode) throws StorageException {
		Query	luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return leadtermIndexReader.getDocTextByLuceneDocId(this, "content", docid, luceneQuery, besthighlight, bJsonMode);
	}
	
	/**
	 * Takes the application document id; the index reader maps it to a Lucene document.
	 */
	public String getDocForTermByTAdocId(long taDocId, String sexp, boolean besthighlight, boolean bJsonMode) throws StorageException {
		Query	luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return leadtermIndexReader.getDocTextByTAdocId(this, "content", taDocId, luceneQuery, besthighlight, bJsonMode);
	}
	
	public String getDocForTypeByLuceneDocId(int docid, String sexp, boolean besthighlight, boolean bJsonMode) throws StorageException {
		Query	luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typeIndexReader.getDocTextByLuceneDocId(this, "content", docid, luceneQuery, besthighlight, bJsonMode);
	}
	
	public String getDocForTypeByTAdocId(long taDocId, String sexp, boolean besthighlight, boolean bJsonMode) throws StorageException {
		Query	luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typeIndexReader.getDocTextByTAdocId(this, "content", taDocId, luceneQuery, besthighlight, bJsonMode);
	}
	
	
	
	public void getCandidateAcronymSynonyms() throws StorageException {
		leadtermIndexReader.getCandidateAcronymSynonyms();
	}	
	

	public void getCandidateSpecifics(int maxSpecifics) throws StorageException {
		leadtermIndexReader.getCandidateSpecifics(maxSpecifics);
	}
	
	/**
	 * The readers must be open before the merged MultiTerms view over every segment of the
	 * lead-term "content" field can be built. A missing field leaves termsEnumForGetNbDocs null.
	 */
	@Override
	public void open() throws StorageException {
		openExtractionReaders();
		
		Terms 	terms;
		try {
			terms = MultiTerms.getTerms(leadtermIndexReader.getIndexReader(), "content");
			if (terms != null) {
				termsEnumForGetNbDocs = terms.iterator();
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		
	}	
	
	/**
	 * Failures of the lead-term, type and TLA readers propagate to the caller. The extracted-term
	 * index and the mapping index are optional: a failure there is only logged at debug level and
	 * opening continues.
	 */
	void openExtractionReaders() throws StorageException {
		leadtermIndexReader.open();
		typeIndexReader.open();
		try {
			extractedtermIndexReader.open();
		}
		catch (StorageException e) {
			log.debug("extractedtermindex is not available");
		}
		try {
			getLeadTermMappingReader().open();
		} catch (StorageException e) {
			log.debug(StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME + "index is not available");
		}
		tlaReader.setStoragePath(getStoragePath());
		tlaReader.open();
	}
	
	
	/**
	 * The same test isOpen() uses: both the lead-term index and the mapping reader must be open.
	 */
	public boolean isOpenExtractionReaders() {
		return leadtermIndexReader.isOpen() && getLeadTermMappingReader().isOpen();
	}	

	/**
	 * Closes the readers in a fixed order. Errors from the extracted-term reader are swallowed,
	 * since that index may never have opened; an error from any other reader propagates and leaves
	 * the readers after it open.
	 */
	void closeExtractionReaders() throws StorageException {
		if (leadtermIndexReader != null) {
			leadtermIndexReader.close();
		}
		if (typeIndexReader != null) {
			typeIndexReader.close();
		}
		if (getLeadTermMappingReader() != null) {
			getLeadTermMappingReader().close();
		}
		if (extractedtermIndexReader != null) {
			try {
				extractedtermIndexReader.close();
			}
			catch (StorageException e) {;}
		}
		if (tlaReader != null) {
			tlaReader.close();
		}
	}	
	
	@Override
	public void close() throws StorageException {
		closeExtractionReaders();
	}
	
	
	/**
	 * Opens the four frequency readers in a fixed order; the first failure propagates and leaves
	 * the ones after it closed.
	 */
	private void openFreqReaders() throws StorageException {
		leadTermNbDocReader.open();
		typeNbDocReader.open();
		leadTermNbOccReader.open();
		typeNbOccReader.open();
	}
	
	private void closeFreqReaders() throws StorageException {
		this.leadTermNbDocReader.close();
		this.typeNbDocReader.close();
		this.leadTermNbOccReader.close();
		this.typeNbOccReader.close();
	}
	
	
	
	
	public long getSumTotalTermFreq() throws StorageException {
		// Sums occurrences of all terms over the whole lead-term index.
		return leadtermIndexReader.getSumTotalTermFreq();
	}

	public int getSumNbOccForDoc(int lucenedDocId) throws StorageException {
		// Sums the occurrences of all lead terms in one Lucene document.
		return leadtermIndexReader.getSumNbOccForDoc(lucenedDocId);
	}

	
	public String getDocTextByLuceneDocId(int lucenedDocId) throws StorageException  {
		return leadtermIndexReader.getDocTextByLuceneDocId(lucenedDocId);
	}

	Iterator<DocumentRecord> getDocumentRecords() throws StorageException {
		return leadtermIndexReader.getDocumentRecords();
	}

	public LeadTermMappingReaderLucene getLeadTermMappingReader() {
		return leadTermMappingReader;
	}

	public void setLeadTermMappingReader(LeadTermMappingReaderLucene leadTermMappingReader) {
		this.leadTermMappingReader = leadTermMappingReader;
	}

	/**
	 * Read by getLeadTermType: when true, the lead-term index lookup is skipped and the flag is
	 * passed on to the mapping reader.
	 */
	private boolean disablePseudoTermTagging = false;

	public boolean isDisablePseudoTermTagging() {
		return disablePseudoTermTagging;
	}

	public void setDisablePseudoTermTagging(boolean disablePseudoTermTagging) {
		this.disablePseudoTermTagging = disablePseudoTermTagging;
	}
}
