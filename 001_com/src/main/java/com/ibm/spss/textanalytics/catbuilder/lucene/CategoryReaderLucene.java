/*
 * Reads a category hierarchy from a Lucene index in the "category" subdirectory of the storage
 * path, where each Lucene document is one category with fields such as id, name, parentId,
 * subcatIds, descriptors, literals, ruleLiterals, wildcards, sort and docId. open() must run
 * before any other call, since every lookup goes through the shared indexReader and indexSearcher.
 * The hierarchy is walked either through the stored subcatIds list of a parent or through the
 * indexed parentId term, and "__ROOT__" is the root id. getCategoryTree builds a CategoryInfo tree
 * recursively under a CategoryConfig; for scores it lazily opens a document match reader, and for
 * forced documents an extraction reader, and close() releases both. Membership checks go through
 * terms enums of the literals, ruleLiterals and wildcards fields, and the wildcard regex is
 * compiled once and cached.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryReader;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorFlag;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.lucene.TermsEnumWrapper;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReader;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Low level Categories File
 */
public class CategoryReaderLucene extends StorageManagerLucene implements CategoryReader {
	
	private static final Logger log = LogManager.getLogger(CategoryReaderLucene.class.getName());

	/**
	 * Fetches the literals and ruleLiterals terms enums once, so repeated membership checks skip
	 * the per-call field lookup done by the outer isInCategory and isInRule. The outer reader must
	 * already be open. Each check repositions the held enum with seekExact, so one instance serves
	 * one caller at a time.
	 */
	public class InCategoryFlagsCache {
		
		TermsEnum ruleLiteralsTermsEnum = null;
		TermsEnum literalsTermsEnum = null;
		
		/**
		 * @throws StorageException
		 */
		public InCategoryFlagsCache() throws StorageException {
			// Either enum is null when its field has no terms in the index; the check methods then
			// answer false.
			literalsTermsEnum = getLiteralsTermsEnum();
			ruleLiteralsTermsEnum = getRuleLiteralsTermsEnum();
		}
		
		/**
		 * @param descriptor
		 * @return boolean true if in rule
		 * @throws StorageException
		 */
		public boolean isInRule(String descriptor) throws StorageException {
			// Wildcards are tested before the literal lookup; matchesWildCard compiles the outer
			// reader's regex on its first call.
			if (matchesWildCard(descriptor))
				return true;
			if (ruleLiteralsTermsEnum != null)
				return isInTermsEnum(ruleLiteralsTermsEnum, descriptor);
			else
				return false;
		}
		/**
		 * @param descriptor
		 * @return boolean true if in category
		 * @throws StorageException
		 */
		public boolean isInCategory(String descriptor) throws StorageException {
			if (literalsTermsEnum != null)
				return isInTermsEnum(literalsTermsEnum, descriptor);
			else
				return false;
		}

		
	}
	/**
	 * Passed to StorageCategoryIterator by getCategories; its settings are CategoryConfig's
	 * defaults.
	 */
	public static final CategoryConfig defaultConfig = new CategoryConfig();
	private IndexReader indexReader = null;
	private IndexSearcher indexSearcher;

	/**
	 * Stays null until compiled, and stays null after compiling when the index holds no wildcard
	 * terms.
	 */
	private Pattern wildCardMatcher = null;
	/**
	 * Separates "never tried" from "tried and found no wildcards", so matchesWildCard does not
	 * rescan the wildcards field on every call.
	 */
	boolean wildCardMatcherCompiled = false;
	/**
	 * Released in close() once it has been created.
	 */
	private DocumentMatchReader documentMatchReader = null; // initialized lazily in getCategoryTree
	/**
	 * Created by createExtractionReader the first time a forced category is met with a non-empty
	 * repository; it maps user document ids to TA document ids and is released in close().
	 */
	private ExtractionReaderLucene extractionReader;
	
	protected static final String [] PRE_TAGS = {"{"};
	protected static final String [] POST_TAGS = {"}"};

	/**
	 * Joins a parent id and its path in getRealParentID_and_Path; for a parent with id "c7" and
	 * path "Food/Fruit" the value is "c7____Food/Fruit".
	 */
	public static final String CAT_ID_PATH_SEPARATOR="____";
	

	/**
	 * @param storagePath
	 * @throws StorageException
	 */
	public CategoryReaderLucene(String storagePath) throws StorageException {
		// Only records the path; no index is touched until open() is called.
		setStoragePath(storagePath);
	}

	public IndexReader getIndexReader() {
		return indexReader;
	}
	
	public IndexSearcher getIndexSearcher() {
		return indexSearcher;
	}
	
	@Override
	public void open() throws StorageException {
		Path dirPath = Paths.get(getStoragePath(),"category");
		try {
			Directory directory = FSDirectory.open(dirPath);
			// If the directory holds no index this throws an IOException, which is rethrown below
			// as a StorageException naming the path.
			indexReader = DirectoryReader.open(directory);
			if(indexReader!=null){
				indexSearcher = new IndexSearcher(indexReader);
			}
		} catch (IOException e) {
			throw new StorageException("error while opening " + dirPath + " : " + e);
		}
	}
	
	@Override
	public void close() throws StorageException {
		// documentMatchReader and extractionReader are non-null only if getCategoryTree created
		// them, so each is checked before closing.
		try {
			if(indexReader!=null)
				indexReader.close();
			if(documentMatchReader!=null)
				documentMatchReader.close();
			if(extractionReader!=null)
				extractionReader.close();
		} catch (IOException e) {
			throw new StorageException("error while closing category");
		}
	}
	
	/**
	 * Walks Lucene doc ids from 0 up to maxDoc, skipping deleted documents, and yields only
	 * identity fields for each category (no descriptors or subcat ids).
	 */
	private class StorageCategoryIterator implements Iterator<CategoryInfo> {
		protected int docId = 0;
		Bits liveDocs = null;
		
		/**
		 * @param config
		 * @throws StorageException
		 */
		StorageCategoryIterator(CategoryReader.CategoryConfig config) throws StorageException {			
			liveDocs = MultiBits.getLiveDocs(indexReader);
		}


		@Override
		public boolean hasNext() {
			// liveDocs is null when the index has no deletions, so every id below maxDoc counts as
			// live. next() relies on hasNext() having run first to step past deleted ids.
			while (docId < indexReader.maxDoc() && (liveDocs != null && !liveDocs.get(docId)))
				docId++;
			return (docId < indexReader.maxDoc());
		}

		@Override
		public CategoryInfo next() {
			CategoryInfo storageCategory = null;
			try {
				// On a StorageException the stack trace is printed and null is returned for this
				// position; docId still advances so iteration goes on.
				storageCategory = createFromDocId(docId);
			} catch (StorageException e) {
				e.printStackTrace();
			}
			docId++;
			return storageCategory;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	public int getNbCategories() {
		// numDocs counts live documents only, whereas the iterator bounds its scan with maxDoc,
		// which includes deleted ones.
		return indexReader.numDocs();
	}
	
	@Override
	public CategoryInfo getSubcatNamed(String catUID, String subCatName) throws StorageException {
		try {
			// Several categories can share a name under different parents, so every live document
			// holding this exact name term is checked for the wanted parent. Null postings means
			// the name is absent.
			PostingsEnum de = MultiTerms.getTermPostingsEnum(indexReader,"name", new BytesRef(subCatName));
			if (de==null)
				return null;
			int docId = -1;
			Bits liveDocs = MultiBits.getLiveDocs(indexReader);
			// LuceneUtils.nextLiveDoc skips deleted documents; the loop ends when it yields
			// Integer.MAX_VALUE.
			while ((docId=LuceneUtils.nextLiveDoc(de, liveDocs)) != Integer.MAX_VALUE) {
				Document doc = indexReader.document(docId);
				String subCatName0 = doc.get("name");
				if (subCatName0.equals(subCatName)) {
					String subcatParentId = doc.get("parentId");
					if (subcatParentId.equals(catUID)) 
						return getCategoryIdentity(doc);
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return null;
	}
	
	@Override
	public List<String> getSubcategoryNames(String catUID) throws StorageException {
		List<String> subcategoryNames = new ArrayList<String>();
		// The parent is loaded in full to get its stored subcatIds list, so names come back in
		// that list's order; ids with no live document are skipped. An unknown catUID gives an
		// empty list.
		CategoryInfo rootCat = getCategory(catUID);
		if (rootCat!=null) {
		for (String subcatId : rootCat.getSubcatIds()) {
			Doc_DocId doc_docId = getCategoryDoc(subcatId);
			if (doc_docId != null) {
				Document doc = doc_docId.doc;
				String subCatName = doc.get("name");
				subcategoryNames.add(subCatName);
			}
		}
		}
		return subcategoryNames;
	}
	
	/**
	 * Same name-then-parent search as getSubcategoryWithName, but it answers only whether a match
	 * exists.
	 */
	public boolean hasSubcategoryName(String catUID, String categoryName) throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "name");
			if (terms == null)
				return false;
			TermsEnum termsEnum = terms.iterator();
			if (termsEnum.seekExact(new BytesRef(categoryName)))  {
				PostingsEnum docsEnum = null;
				PostingsEnum subcatDocs = termsEnum.postings(docsEnum);
				int docId;
				Bits liveDocs = MultiBits.getLiveDocs(indexReader);
				while ((docId=LuceneUtils.nextLiveDoc(subcatDocs, liveDocs)) != Integer.MAX_VALUE) {
					Document doc = indexReader.document(docId);
					if (doc.get("parentId").equals(catUID)) 
						return true;
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return false;
	}
	
	/**
	 * Seeks the exact name term, then scans its live documents for one whose parentId equals
	 * catUID; the first such category is returned with identity fields only, else null.
	 */
	public CategoryInfo getSubcategoryWithName(String catUID, String categoryName) throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "name");
			if (terms == null)
				return null;
			TermsEnum termsEnum = terms.iterator();
			if (termsEnum.seekExact(new BytesRef(categoryName)))  {
				PostingsEnum docsEnum = null;
				PostingsEnum subcatDocs = termsEnum.postings(docsEnum);
				int docId;
				Bits liveDocs = MultiBits.getLiveDocs(indexReader);
				while ((docId=LuceneUtils.nextLiveDoc(subcatDocs, liveDocs)) != Integer.MAX_VALUE) {
					Document doc = indexReader.document(docId);
					if (doc.get("parentId").equals(catUID)) 
						return getCategoryIdentity(doc);
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return null;
	}
	
	@Override
	public Iterator<String> getCategoryNames() throws StorageException {
			
		TermsEnum termsEnum;
		try {
			// Each distinct name appears once, in the term dictionary's byte order, however many
			// categories carry it. Terms of deleted documents can remain until segments merge.
			Terms terms = MultiTerms.getTerms(indexReader, "name");
			if (terms == null)
				return Collections.emptyIterator();
			termsEnum = terms.iterator();
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return new TermsEnumWrapper (	termsEnum);
	}
	
	@Override
	public boolean isInCategory(String descriptor) throws StorageException {
		// look in literals terms enum
		TermsEnum literalsTermsEnum = getLiteralsTermsEnum();
		if (literalsTermsEnum != null)
			return isInTermsEnum(literalsTermsEnum, descriptor);
		else
			return false;
	}
	
	@Override
	public boolean isInRule(String descriptor) throws StorageException {
			// A descriptor that matches any stored wildcard counts as in a rule without any
			// literal lookup.
			if (matchesWildCard(descriptor))
				return true;
			TermsEnum ruleLiteralsTermsEnum = getRuleLiteralsTermsEnum();
			if (ruleLiteralsTermsEnum != null)
				return isInTermsEnum(ruleLiteralsTermsEnum, descriptor);
			else
				return false;
	}
	
	/**
	 * Three states: compiled pattern present, compiled with no wildcards (pattern null, flag true,
	 * answer false), or not yet compiled (compile now, then test). matches() needs the whole
	 * descriptor to match.
	 */
	public boolean matchesWildCard(String descriptor) throws StorageException {
		if (wildCardMatcher == null) {
			if (wildCardMatcherCompiled)
				return false;
			compileWildCardRegex();
			if (wildCardMatcher == null)
				return false;
		}
		Matcher m = wildCardMatcher.matcher(descriptor);
		return m.matches();
	}

	/**
	 * Returns null when no category has a literals term, which callers read as "not in any
	 * category".
	 */
	private TermsEnum getLiteralsTermsEnum() throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader,"literals");
			if (terms == null)
				return null;
			return terms.iterator();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Returns null when the ruleLiterals field has no terms; isInRule then answers false after the
	 * wildcard test.
	 */
	private TermsEnum getRuleLiteralsTermsEnum() throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader,"ruleLiterals");
			if (terms == null)
				return null;
			return terms.iterator();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	private TermsEnum getWildcardTermsEnum() throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader,"wildcards");
			if (terms == null)
				return null;
			return terms.iterator();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Converts every term of the wildcards field with WildCardUtils.wildCard2Regex and joins the
	 * results with "|" into one alternation, so a single matches() call tests all wildcards at
	 * once. For wildcard terms w1 and w2 the compiled pattern is "r1|r2".
	 */
	private void compileWildCardRegex() throws StorageException {
		
		TermsEnum termsEnum = getWildcardTermsEnum();
		// Returning here leaves wildCardMatcherCompiled false, so the field is looked up again on
		// the next call.
		if (termsEnum == null)
			return;		
		List<String> wildCardRegexes = new ArrayList<String>();
		try {
			while (termsEnum.next() != null) {
				String wildCard = termsEnum.term().utf8ToString();

				String wildCardRegex = WildCardUtils.wildCard2Regex(wildCard);
				wildCardRegexes.add(wildCardRegex);
			}
			if (!wildCardRegexes.isEmpty()) {
				String wildCardRegexOR = StringUtil.join(wildCardRegexes,"|");
				wildCardMatcher = Pattern.compile(wildCardRegexOR);
			}
				// Set even when no wildcards were found, so later calls return false straight
				// away.
				wildCardMatcherCompiled = true;
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * True when the term exists in the field and its postings hold at least one document; live
	 * docs are not checked here. The enum passed in is repositioned by seekExact.
	 */
	public boolean isInTermsEnum(TermsEnum termsEnum, String term) {

		try {
		if (!termsEnum.seekExact(new BytesRef(term))) 
			return false;

		PostingsEnum docsEnum = null;
		PostingsEnum mappingDocs = termsEnum.postings(docsEnum);
		
		// find matching concept categories
		if (mappingDocs.nextDoc() == Integer.MAX_VALUE) // no match
			return false;
		else
			return true; 	
		} catch (IOException e){
			// An IOException is printed and the method answers false.
			e.printStackTrace();
		}
		return false; 
	}
	
	/**
	 * Gathers distinct descriptors from live categories, stopping once maxDescriptors descriptors
	 * have been visited, duplicates included. With maxDescriptors 3 and descriptors a, a, b, c the
	 * counter passes a, a, b and stops at c, giving {a, b}. A limit of 0 gives an empty set.
	 */
	public Set<String> getDescriptors(int maxDescriptors) throws StorageException {
		Set<String> descs = new HashSet<String>();
		Bits liveDocs = MultiBits.getLiveDocs(indexReader);
		int nbDescriptors = 0;
		for (int docId = 0; docId < indexReader.maxDoc(); docId++) {
			if (liveDocs != null && !liveDocs.get(docId))
				continue;
			
			try {
				Document doc = indexReader.document(docId);
				
				List<String> catDescs =  getDescriptors(doc);
				for (String desc : catDescs) {
					if (nbDescriptors++ >= maxDescriptors)
						return descs;
					descs.add(desc);
				}					
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
		return descs;
	}
	
	@Override
	public Iterator<CategoryInfo> getCategories() throws StorageException {
		return new StorageCategoryIterator(defaultConfig);
	}
	
	/**
	 * The result is parallel to the input: index i holds the flag of descriptors[i], and
	 * DescriptorFlag.ERROR stands in for any descriptor the parser rejects.
	 */
	public List<DescriptorFlag> getDescriptorFlags(List<String> descriptors){
		DescriptorParser descriptorParser = new DescriptorParser();
		List<DescriptorFlag> descriptorFlags = new ArrayList<DescriptorFlag>(descriptors.size());
		for (String descriptor : descriptors) {
			try {
				DescriptorExpr expr = descriptorParser.parse(descriptor);
				descriptorFlags.add(expr.toFlag());
			} catch (DescriptorParseException e) {
				descriptorFlags.add(DescriptorFlag.ERROR);
			}
		}
		return descriptorFlags;
	}
	
	/**
	 * Full load: identity fields, then descriptors and their flags, then stored subcat ids. Null
	 * when no live document has this id.
	 */
	@Override
	public CategoryInfo getCategory(String catUID) throws StorageException {
		Doc_DocId ddid = getCategoryDoc(catUID);
		if (ddid == null)
			return null;
		CategoryInfo cat = getCategoryIdentity(ddid.doc);
		cat.setDescriptors(getDescriptors(ddid.doc));
		cat.setDescriptorFlags(getDescriptorFlags(cat.getDescriptors()));
		cat.setSubcatIds(getSubcatIds(ddid.doc));
		return cat;
	}
	
	@Override
	public String getCategoryPath(String catUID) throws StorageException {
		if (isRootID(catUID))
			return "";
		StringBuilder sb = new StringBuilder();
		getCategoryPathR(catUID, sb);
		return sb.toString();
	}
	
	/**
	 * Recurses to the top-level ancestor before appending, so names end up in root-to-leaf order.
	 */
	private void getCategoryPathR(String catUID, StringBuilder sb) throws StorageException {
		Doc_DocId ddid = getCategoryDoc(catUID);
		// If an ancestor has no live document, nothing is appended for it, and the descendants'
		// names still follow with their leading '/'.
		if (ddid == null)
			return;
		CategoryInfo cat = getCategoryIdentity(ddid.doc);
		String parentId = cat.getParentId();
		if (isRootID(parentId)) {
			sb.append(cat.getName());
			return;
		}
		else {
			getCategoryPathR(parentId, sb);
			sb.append('/').append(cat.getName());
			return;
		}
		
	}
	
	/**
	 * "__ROOT__" is the id of the root category, also used by hasRootCategory and the top-level
	 * counters.
	 */
	public boolean isRootID(String catId) {
		return catId.equals("__ROOT__");
	}
	
	/**
	 * Exact-term search on any field; the limit of Integer.MAX_VALUE returns every hit, in score
	 * order. Only identity fields are filled.
	 */
	public List<CategoryInfo> findCategories(String fieldName, String fieldValue) throws StorageException {
		List<CategoryInfo> foundCategories = new ArrayList<CategoryInfo>();	
		Query q = new TermQuery(new Term(fieldName, fieldValue));	
		try {
			TopDocs hits = indexSearcher.search(q, Integer.MAX_VALUE);
			if(hits==null)
			{
				return foundCategories;
			}
			ScoreDoc[] scoreDocs = hits.scoreDocs;
			for (ScoreDoc scoreDoc : scoreDocs) {
				Document doc;
					int docId = scoreDoc.doc;

					if (docId==Integer.MAX_VALUE)
						continue;

					doc = indexReader.document(docId);
			
					CategoryInfo catStats = getCategoryIdentity(doc);
					foundCategories.add(catStats);

			}
			return foundCategories;
		} catch (IOException e) {
			throw new StorageException("Unable to find: " + e);
		}
	}
	
	/**
	 * @return boolean true if there are forced in or out
	 * @throws StorageException
	 */
	public boolean hasForceInsOrOuts() throws StorageException {
		try {
			// True as soon as the sort field holds a FORCEIN or FORCEOUT term on any category.
			Terms terms = MultiTerms.getTerms(indexReader, "sort");
			if (terms == null)
				return false;
			TermsEnum termsEnum = terms.iterator();
			if (termsEnum.seekExact(new BytesRef(AbstractCategory.CategorySort.FORCEIN.toString())))
				return true;
			if (termsEnum.seekExact(new BytesRef(AbstractCategory.CategorySort.FORCEOUT.toString())))
				return true;
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return false;

	}
	
	/**
	 * Loads the category in full, so its subcat ids are available, then delegates to the
	 * CategoryInfo overload.
	 */
	public AbstractCategory.CategorySort getForcedDocIds(String catId, Set<String> forcedInDocIds, Set<String> forcedOutDocIds) throws StorageException {
		CategoryInfo cat = getCategory(catId);
		return getForcedDocIds(cat, forcedInDocIds, forcedOutDocIds);
	}
	
	/**
	 * A forced leaf adds its own docId; a forced container adds the docId of each direct subcat;
	 * any other category recurses only into its direct subcats that are forced in or out. The
	 * caller's sets are filled in place, and the category's own sort value is returned.
	 */
	public AbstractCategory.CategorySort getForcedDocIds(CategoryInfo cat, Set<String> forcedInDocIds, Set<String> forcedOutDocIds) throws StorageException {
		if (cat.isForceInLeaf()) {
			forcedInDocIds.add(cat.getDocId());
		}
		else if (cat.isForceOutLeaf()) {
			forcedOutDocIds.add(cat.getDocId());
		}
		else if (cat.isForceInContainer()) {
			for (String subcatId : cat.getSubcatIds()) {
				CategoryInfo forceInLeaf = getCategory(subcatId);
				forcedInDocIds.add(forceInLeaf.getDocId());
			}
		}
		else if (cat.isForceOutContainer()) {
			for (String subcatId : cat.getSubcatIds()) {
				CategoryInfo forceOutLeaf = getCategory(subcatId);
				forcedOutDocIds.add(forceOutLeaf.getDocId());
			}
		} 
		else {
			for (String subcatId : cat.getSubcatIds()) {
				CategoryInfo subcat = getCategory(subcatId);
				if (subcat.isForceInOrOut()) {
					getForcedDocIds(subcat, forcedInDocIds, forcedOutDocIds);
				}
			}
		}
		return cat.getSort();
	}

	/**
	 * Compute the ForceIn and ForceOut Categories for each forced in or out document
	 * @param forceIns map of docIds to list of Force-In Categories
	 * @param forceOuts map of docIds to list of Force-Out Categories
	 * @throws StorageException
	 */
	public void getForcedDocIdMaps(Map<String, Set<String>> forceIns, Map<String, Set<String>> forceOuts) throws StorageException {
		// Maps each forced user doc id to a set of "parentId____path" strings. A forced document's
		// parentId is its container, and getRealParentID_and_Path climbs one more level to the
		// category that holds the container. For leaf L under container C under category X with
		// path "A/X", docId maps to "X____A/X".
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "sort");
			if (terms == null)
				return;
			TermsEnum termsEnum = terms.iterator();
			if (termsEnum.seekExact(new BytesRef(AbstractCategory.CategorySort.FORCEIN.toString()))) 
			{
				PostingsEnum prevDocsEnum = null, docsEnum;
				docsEnum = termsEnum.postings( prevDocsEnum);
				int luceneDocId = -1;
				while ((luceneDocId = docsEnum.nextDoc()) != Integer.MAX_VALUE) {
					Document doc = indexReader.document(luceneDocId);
					String docId = doc.get("docId");
					// Forced entries with no docId, or an empty one, name no document and are
					// skipped.
					if (docId == null || docId.isEmpty())
						continue;
					String parentCatId = doc.get("parentId");
					// The maps may already hold entries from the caller; a set is created the
					// first time a doc id is seen and then grows across categories.
					Set<String> parentCats = forceIns.get(docId);
					if (parentCats==null)
					{
						parentCats = new HashSet<String>();
						forceIns.put(docId, parentCats);
					}
					String realParent = getRealParentID_and_Path(parentCatId);
					parentCats.add(realParent);
				}
			}		
			
			if (termsEnum.seekExact(new BytesRef(AbstractCategory.CategorySort.FORCEOUT.toString()))) 
			{
				PostingsEnum prevDocsEnum = null, docsEnum;
				docsEnum = termsEnum.postings( prevDocsEnum);
				int luceneDocId = -1;
				while ((luceneDocId = docsEnum.nextDoc()) != Integer.MAX_VALUE) {
					Document doc = indexReader.document(luceneDocId);
					String docId = doc.get("docId");
					if (docId == null || docId.isEmpty())
						continue;
					if (docId == null || docId.isEmpty())
						continue;
					String parentCatId = doc.get("parentId");
					Set<String> parentCats = forceOuts.get(docId);
					if (parentCats==null)
					{
						parentCats = new HashSet<String>();
						forceOuts.put(docId, parentCats);
					}
					String realParent = getRealParentID_and_Path(parentCatId);
					parentCats.add(realParent);
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Collects the user doc ids of every category whose sort term is FORCEIN; entries without a
	 * docId are left out. An index without a sort field gives an empty set.
	 */
	public Set<String> getForcedInDocIds() throws StorageException {
		Set<String> forcedInDocIds = new HashSet<String>();
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "sort");
			if (terms == null)
				return forcedInDocIds;
			TermsEnum termsEnum = terms.iterator();
			if (termsEnum.seekExact(new BytesRef(AbstractCategory.CategorySort.FORCEIN.toString()))) {
				PostingsEnum prevDocsEnum = null, docsEnum;
				docsEnum = termsEnum.postings( prevDocsEnum);
				int luceneDocId = -1;
				while ((luceneDocId = docsEnum.nextDoc()) != Integer.MAX_VALUE) {
					Document doc = indexReader.document(luceneDocId);
					String docId = doc.get("docId");
					if (docId != null)
						forcedInDocIds.add(docId);
						
				}
			}
			return forcedInDocIds;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * @param catId
	 * @return String parent id and parent path concatenated with the ____ separator
	 * @throws StorageException
	 */
	private String getRealParentID_and_Path(String catId) throws StorageException {
		// Looks up the given category, then its parent and that parent's path; with a container id
		// this yields the container's parent.
		CategoryInfo cat = getCategoryIdentity(catId);
		String realParentId = cat.getParentId();
		String realParentPath = getCategoryPath(realParentId);
		return realParentId+CAT_ID_PATH_SEPARATOR+realParentPath;			
	}
	
	@Override
	public CategoryInfo getCategoryTree(String catUID, CategoryConfig config) throws StorageException {
		Doc_DocId doc_docId = getCategoryDoc(catUID);
		return getCategoryTree(doc_docId, config, 0);
	}
	
	public CategoryInfo getCategoryTree(String catUID, CategoryConfig config, int depth) throws StorageException {
		Doc_DocId doc_docId = getCategoryDoc(catUID);
		return getCategoryTree(doc_docId, config, depth);
	}
	
	/**
	 * Recursive builder; depth counts levels below the requested category. A depth over
	 * maxSubcategoryDepth gives null, so with maxSubcategoryDepth 1 the result holds the category
	 * and its direct subcats, and deeper levels are dropped.
	 */
	public CategoryInfo getCategoryTree(Doc_DocId doc_docId, CategoryReader.CategoryConfig config, int depth) throws StorageException {
		if (depth > config.maxSubcategoryDepth)
			return null;
		
		// Null comparator means subcats keep their stored order.
		Comparator<AbstractCategory> comparator = setUpSort(config);

		CategoryInfo cat = null;
		if (doc_docId != null) {
			cat = getCategoryIdentity(doc_docId.doc);
			// Ids are blanked after the identity load, so the parentId lookups elsewhere in this
			// method do not depend on these fields.
			if (!config.showParentId)
				cat.setParentId(null);
			if (!config.showId)
				cat.setId(null);
			// Plain counters hold this category's own values; the R counters accumulate the whole
			// subtree and start at 0.
			int nbDescriptors = 0;
			int nbDescriptorsR = 0;
			int nbCodes = 0;
			int nbCodesR = 0;
			int nbAnnotations = 0;
			int nbAnnotationsR = 0;
			int nbSubcats = 0;
			int nbSubcatsR = 0;

			// Descriptors are loaded not only for display but also when sorting by document
			// counts.
			if (config.showDescriptors || config.sortField == CategoryReader.CategoryConfig.SortField.nbDocsR || config.sortField == CategoryReader.CategoryConfig.SortField.nbDocs ) { 
				List<String> descriptors = getDescriptors(doc_docId.doc);
				cat.setDescriptors(descriptors);
				nbDescriptors = descriptors.size();
				if (config.showDescriptorFlags)
					cat.setDescriptorFlags(getDescriptorFlags(descriptors));
			}

			if (config.showNbDescriptors || config.showNbDescriptorsR) {
				// Reuses the size from the loaded list when descriptors were fetched; otherwise
				// counts the stored values.
				if (!config.showDescriptors)
					nbDescriptors = getNbDescriptors(doc_docId.doc);
				assert(nbDescriptors >= 0);
				if (config.showNbDescriptors)
					cat.setNbDescriptors(nbDescriptors);
			}

			// Matching documents come from the document match store when one exists under the
			// storage path. Forced categories skip the store, and their matches come from
			// handleForcedCats instead.
			if (config.showScores || config.sortField == CategoryReader.CategoryConfig.SortField.nbDocsR || config.sortField == CategoryReader.CategoryConfig.SortField.nbDocs ) {
				if (DocumentMatchReaderLucene.storeExists(getStoragePath())) {
					// Opened once and kept until close(), so later categories in the same tree
					// reuse it.
					if (documentMatchReader == null) {
						documentMatchReader = new DocumentMatchReaderLucene(getStoragePath());
						documentMatchReader.open();
					}
					if (!cat.isForceInOrOut())
						documentMatchReader.getMatchingDocsForCategory(cat);
				}
				Set<String> forceInOutIds = handleForcedCats(config.repository, cat);
				if (!forceInOutIds.isEmpty())
					cat.addMatchingDocsIds(forceInOutIds);
			}
			// Annotations and codes count 1 per category that has a non-empty value.
			if (config.showNbAnnotationsR)
				nbAnnotations = hasAnnotation(doc_docId.doc) ? 1 : 0;
			if (config.showNbCodesR)
				nbCodes  = hasCode(doc_docId.doc) ? 1 : 0;

			// Subcats are read whenever any output depends on them: ids, nested trees, or subtree
			// totals.
			if (config.showSubcatIds || config.showSubcats || config.showNbSubcats || config.showNbSubcatsR 
					|| config.showNbDescriptorsR || config.showNbAnnotationsR || config.showNbCodesR ) {
				
				List<String> subcatIds = getSubcatIds(doc_docId.doc);
				nbSubcats = subcatIds.size();
				
				List<CategoryInfo> subcats = new ArrayList<CategoryInfo>(nbSubcats); 
				
				// get subcats recursively
				for (String subcatId : subcatIds) {
					CategoryInfo subCat = null;
					
					// Subtree totals need full recursive trees; when only ids are wanted a flat
					// getCategory suffices, and it is not limited by depth.
					if (config.showSubcats  ||  config.showNbSubcatsR 
							|| config.showNbDescriptorsR || config.showNbAnnotationsR || config.showNbCodesR ) {
											
						// The cache is keyed by category id and is off by default; entries persist
						// until clearCategoryTreeCache is called.
						if (USE_CATEGORY_TREE_CACHE)
							subCat = categoryTreeCache.get(subcatId);
						if (subCat == null) 
							subCat = getCategoryTree(subcatId, config, depth+1);				
					}
					else {
						assert(config.showSubcatIds);
						subCat = getCategory(subcatId);				
					}
					if (subCat == null) continue; // beyond maxSubcategoryDepth
					if (USE_CATEGORY_TREE_CACHE)
						categoryTreeCache.put(subCat.getId(), subCat);

					subcats.add(subCat);

						// Subcat matches are merged into the parent's set, so the parent's
						// document count covers its whole subtree.
						if (config.showScores || config.sortField == CategoryReader.CategoryConfig.SortField.nbDocsR)
							cat.getMatchingDocsIds().addAll(subCat.getMatchingDocsIds());
						int subCatNbDescriptorsR = subCat.getNbDescriptorsR();
						// Only non-negative subtree counts are added; a negative value is left out
						// of the total.
						if (subCatNbDescriptorsR > -1)
							nbDescriptorsR += subCatNbDescriptorsR;
						int subCatNbAnnotationsR = subCat.getNbAnnotationsR();
						if (subCatNbAnnotationsR > -1)
							nbAnnotationsR += subCatNbAnnotationsR;
						int subCatNbCodesR = subCat.getNbCodesR();
						if (subCatNbCodesR > -1)
							nbCodesR += subCatNbCodesR;
						int subCatNbSubcatsR = subCat.getNbSubcatsR();
						if (subCatNbSubcatsR > -1)
							nbSubcatsR += subCatNbSubcatsR;					
				}
				// Sorting runs after all subcat statistics are gathered, so comparators on nbDocsR
				// or nbDescriptorsR see final values.
				if (comparator!= null)
					Collections.sort(subcats, comparator);

				for (CategoryInfo subCat : subcats) {					
					if (config.showSubcats)
						cat.addSubcat(subCat);
				
					if (config.showSubcatIds)
						cat.addSubcatId(subCat.getId());
				}
			}
			// Adds direct subcats to the descendants' totals. With children A (holding 3 leaves)
			// and B (a leaf), A reports 3 and B reports 0, giving 3 + 0 + 2 = 5.
			nbSubcatsR += nbSubcats;
			
			if (config.showNbDescriptorsR) {
				// If neither descriptor flag loaded a count above, the descriptors are counted
				// here.
				if (!(config.showDescriptors || config.showNbDescriptors)) {
					nbDescriptorsR += getNbDescriptors(doc_docId.doc);
				}
				else
					nbDescriptorsR += nbDescriptors;
				cat.setNbDescriptorsR(nbDescriptorsR);
			}

			if (config.showNbAnnotationsR) {
				nbAnnotationsR += nbAnnotations;
				cat.setNbAnnotationsR(nbAnnotationsR);
			}
			if (config.showNbCodesR) {
				nbCodesR += nbCodes;
				cat.setNbCodesR(nbCodesR);
			}

			if (config.showNbSubcats) {
				cat.setNbSubcats(nbSubcats);				
			}

			if (config.showNbSubcatsR)
				cat.setNbSubcatsR(nbSubcatsR);
			
			// Forced-out user doc ids reported by the category are mapped to TA ids and removed
			// after the subtree merge, so they drop out of this category's matches. Forced
			// categories keep their matches.
			if (config.showScores && !cat.isForceInOrOut()) {
				Set<String> forcedOutDocIds = getForceOutTADocIds(cat);
				if (!forcedOutDocIds.isEmpty())
					cat.getMatchingDocsIds().removeAll(forcedOutDocIds);
			}
			
		}

		return cat;
	}

	/**
	 * If category tree has both catForceIn and catForceOut descendants, or has categories with forced outs, 
	 * get the list of document IDs which should be forced out of all categories (unless these cats are forced in, too)
	 * Note: if catForceInOrOut is forced in or out, there will be no force out docIDs added, because all document matches
	 * under this category are either forced in or out. 
	 * @param catTree - the Root of the category hierarchy
	 * @throws StorageException
	 */
	private Set<String> getForceOutTADocIds(CategoryInfo catTree) throws StorageException {
		// Stays null unless there are forced-out ids to map; an empty immutable set is returned in
		// that case.
		Set<String> forcedOutTaDocIds = null;
		if (!catTree.isForceInOrOut()) {
			Set<String> forcedOutDocIds = catTree.getForcedOutDocIds();
			if (!forcedOutDocIds.isEmpty()) {
				forcedOutTaDocIds = new HashSet<String>(forcedOutDocIds.size());
				for (String userDocId : forcedOutDocIds) {
					String taDocId = userDocId2taDocId(userDocId);
					forcedOutTaDocIds.add(taDocId);
				}
				
			}
		}
		return forcedOutTaDocIds == null ? Collections.emptySet() : forcedOutTaDocIds;
	}

	/**
	 * @param userDocId
	 * @return the TA document id, or the user document id if no extraction reader is open
	 */
	private String userDocId2taDocId(String userDocId) throws StorageException {
		// Falls back to the user id when no extraction reader is open, so results then hold user
		// ids.
		String taDocId = userDocId;
		if (extractionReader!=null && extractionReader.isOpen()) {
			taDocId = extractionReader.getLeadTermReader().getTADocIdFromUserDocId(userDocId);
		}		
		return taDocId;
	}

	/**
	 * @param repository
	 * @throws StorageException
	 */
	private void createExtractionReader(String repository)
			throws StorageException {
		// The extraction reader is created once, from the first non-empty repository; later
		// repositories do not replace it. Its lead term reader is opened on demand.
		if (extractionReader == null && !repository.isEmpty()) {
			extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repository);
		}
		if (extractionReader != null && !extractionReader.getLeadTermReader().isOpen())
			extractionReader.getLeadTermReader().open();
	}

	/**
	 * @param repository
	 * @param catTree
	 * @return the TA document ids of a forced in or forced out leaf
	 * @throws StorageException
	 */
	private Set<String> handleForcedCats(String repository, CategoryInfo catTree)
			throws StorageException {
		// Only forced leaves yield an id: the TA id of the leaf's own document, whether forced in
		// or out. Forced containers and ordinary categories return an empty set.
		Set<String> matchingDocIdsForCategory = null;
		if (catTree.isForceInOrOut())
			createExtractionReader(repository);
		if (catTree.isForceInLeaf()) {
			String forcedInDocId = catTree.getDocId();
			String taDocId = userDocId2taDocId(forcedInDocId);
			if (matchingDocIdsForCategory == null)
				matchingDocIdsForCategory = new HashSet<String>();
			matchingDocIdsForCategory.add(taDocId);
		}
		else if (catTree.isForceInContainer()) {
			// TODO: find the forced in document ids from subcats			
		}
		else if (catTree.isForceOutLeaf()) {
			String forcedOutDocId = catTree.getDocId();
			String taDocId = userDocId2taDocId(forcedOutDocId);
			if (matchingDocIdsForCategory == null)
				matchingDocIdsForCategory = new HashSet<String>();
			matchingDocIdsForCategory.add(taDocId);			
		}
		else if (catTree.isForceOutContainer()) {
			// TODO: find the forced out document ids from subcats			
		}
		return matchingDocIdsForCategory == null ? Collections.emptySet() : matchingDocIdsForCategory;
	}

	/**
	 * Public switch for categoryTreeCache inside getCategoryTree.
	 */
	public boolean USE_CATEGORY_TREE_CACHE = false;
	
	/**
	 * Drops all cached subtrees; needed after the index or the config changes while the cache is
	 * on.
	 */
	public void clearCategoryTreeCache() {
		categoryTreeCache.clear();
	}
	private Map<String, CategoryInfo> categoryTreeCache = new HashMap<String, CategoryInfo>();
	
	/**
	 * Depth-first, pre-order list of every descendant id, following stored subcatIds. For a root
	 * with children A (holding A1) and B the result is [A, A1, B]. An id with no live document is
	 * listed but contributes no descendants.
	 */
	public List<String> getSubcatIdsR(Doc_DocId doc_DocId) throws IOException, StorageException {
		List<String> ids = new ArrayList<String>();
		if (doc_DocId==null)
			return ids;
		for (String subcatId : getSubcatIds(doc_DocId.doc)) {
			ids.add(subcatId);
			Doc_DocId subcat = getCategoryDoc(subcatId);
			ids.addAll(getSubcatIdsR(subcat));
		}
		return ids;
	}
	
	/**
	 * @return true if root category exists
	 * @throws StorageException
	 */
	public boolean hasRootCategory() throws StorageException {
		// True only if a live document carries the id "__ROOT__".
		Doc_DocId doc_docId = getCategoryDoc("__ROOT__");
		return (doc_docId != null);
	}
	
	/**
	 * @param catUID
	 * @return <docId, Document>
	 * @throws StorageException
	 */
	public Doc_DocId getCategoryDoc(String catUID) throws StorageException {
		try {
			// Category ids are taken as unique: only the first live document carrying this id is
			// used. Null when the id is absent or every match is deleted.
			PostingsEnum de = MultiTerms.getTermPostingsEnum(indexReader,"id", new BytesRef(catUID));
			int docId = -1;
			if (de == null || ((docId = LuceneUtils.nextLiveDoc(de, MultiBits.getLiveDocs(indexReader))) == Integer.MAX_VALUE))
				return null;
			Document doc = indexReader.document(docId);
			if (doc == null)
				return null;
			return new Doc_DocId(doc, docId);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	@Override
	public CategoryInfo getCategoryIdentity(String catUID) throws StorageException {
		Doc_DocId ddid = getCategoryDoc(catUID);
		if (ddid == null)
			return null;
		return getCategoryIdentity(ddid.doc);
	}

	/**
	 * Fills identity fields only. Every category document must store creationTime and
	 * modificationTime as decimal numbers, or Long.valueOf throws NumberFormatException.
	 */
	public CategoryInfo getCategoryIdentity(Document doc) {
		String name =  doc.get("name");
		CategoryInfo cat = new CategoryInfo(name);
		cat.setId(doc.get("id"));
		cat.setDocId(doc.get("docId"));
		cat.setSort(doc.get("sort"));
		cat.setParentId(doc.get("parentId"));
		cat.setAnnotation(doc.get("annotation"));
		cat.setLabel(doc.get("label"));
		cat.setCode(doc.get("code"));
		cat.setCreationTime(Long.valueOf(doc.get("creationTime")));
		cat.setModificationTime(Long.valueOf(doc.get("modificationTime")));
		// Optional field; when it is missing the CategoryInfo keeps its own default.
		String nbDescriptorsGenR = doc.get("nbDescriptorsGenR");
		if (nbDescriptorsGenR != null)
			cat.setNbDescriptorsGenR(Integer.parseInt(nbDescriptorsGenR));

		return cat;
	}

	/**
	 * @param docId
	 * @return the literals of the document
	 * @throws StorageException
	 */
	public List<String> getLiterals(int docId) throws StorageException {
		List<String> literalForms =  null;
		try {
			// Reads the per-document term vector, so literals must be indexed with term vectors;
			// otherwise the vector is null and an empty list is returned. Terms come back in
			// sorted order.
			Terms lt = indexReader.getTermVector(docId, "literals");
			if (lt != null) {
				TermsEnum literals = lt.iterator();
				BytesRef literalRef;			
				while ((literalRef = literals.next()) != null) {
						String literalForm = literalRef.utf8ToString();
						if (literalForms == null) {
							literalForms = new ArrayList<String>();
						}
						literalForms.add(literalForm);
					}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return literalForms == null? Collections.emptyList() : literalForms;
	}

	/**
	 * @param docId
	 * @return the literals of the document that do not start with '<'
	 * @throws StorageException
	 */
	public List<String> getLiteralConceptDescriptors(int docId) throws StorageException {
		List<String> literalForms =  null;
		try {
			Terms lt = indexReader.getTermVector(docId, "literals");
			if (lt != null) {
				TermsEnum literals = lt.iterator();
				BytesRef literalRef;			
				while ((literalRef = literals.next()) != null) {
						String literalForm = literalRef.utf8ToString();
						// Literals beginning with '<' are left out; the rest are taken as concept
						// descriptors.
						if (literalForm.charAt(0) != '<') {
							if (literalForms == null) {
								literalForms = new ArrayList<String>();
							}
							literalForms.add(literalForm);
						}
					}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return literalForms == null? Collections.emptyList() : literalForms;
	}

	/**
	 * @param doc
	 * @return List of subcat Ids in Document
	 */
	public List<String> getSubcatIds(Document doc) {
		// Document.getValues gives an empty array when the field is absent, so a leaf yields an
		// empty list. The ArrayList copy lets callers modify the result.
		String[] subcatIds = doc.getValues("subcatIds");
		return new ArrayList<String>(Arrays.asList(subcatIds));
	}

	/**
	 * @param doc
	 * @return number of subcats in Document
	 */
	public int getNbSubcats(Document doc) {
		return getSubcatIds(doc).size();
	}

	/**
	 * @return # of top level categories (subcats of ROOT)
	 * @throws StorageException
	 */
	public int getNbTopLevelCategories() throws StorageException {
		// Counts the root's stored subcatIds; 0 when there is no root document.
		Doc_DocId doc_docId = getCategoryDoc("__ROOT__");
		if (doc_docId == null)
			return 0;
		return getNbSubcats(doc_docId.doc);
	}
	
	/**
	 * Counts documents whose parentId term is "__ROOT__" through postings rather than the root's
	 * stored list, so the two counts differ if the list and the parentId fields disagree.
	 */
	public int getNbTopLevelCategories_v2() throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "parentId");
			if (terms == null)
				return 0;
			TermsEnum termsEnum = terms.iterator();
			if (termsEnum.seekExact(new BytesRef("__ROOT__")))  {
				PostingsEnum docsEnum = termsEnum.postings(null);
				int docx;
				int count = 0;
				if (docsEnum != null) {
					while ((docx = docsEnum.nextDoc()) != Integer.MAX_VALUE) {
						count++;					
					}
				}
				return count;
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	
		return 0;
	}

	/**
	 * @param doc
	 * @return list of descriptors
	 */
	public List<String> getDescriptors(Document doc) {
		// Values come in stored order, duplicates included; the list is empty when the field is
		// absent.
		String[] descriptors = doc.getValues("descriptors");
		return new ArrayList<String>(Arrays.asList(descriptors));
	}




	
	/**
	 * Outcome of getConcepttOrTypeInCategoryStatus: found only inside other descriptors, found as
	 * an exact descriptor, found both ways, or not found.
	 */
	public static enum ConceptOrTypeInCategoryStatus {
		IN_RULE, DESCRIPTOR, BOTH, NEITHER;
	}

	/**
	 * A single word becomes a TermQuery on descriptors, and a string with spaces becomes a phrase
	 * query of its escape-aware components. Only the top 10 hits are examined. A hit whose
	 * descriptor list holds the exact string counts as DESCRIPTOR, and a hit without it counts as
	 * IN_RULE. When one hit holds "apple" exactly and another matches only through a longer
	 * descriptor, the result is BOTH.
	 */
	public ConceptOrTypeInCategoryStatus getConcepttOrTypeInCategoryStatus(String termOrType) throws StorageException {

		Query query = null;
		int maxHits = 10000;
		ConceptOrTypeInCategoryStatus status = ConceptOrTypeInCategoryStatus.NEITHER;

		Object o;
		if (termOrType.indexOf(" ")<0){
			Term t = new Term("descriptors", termOrType);
			o = new TermQuery(t);
		}else {
			List<String> components = StringUtil.splitWithEscape(termOrType, ' ');
			PhraseQuery.Builder phraseQuery = new PhraseQuery.Builder(); 
			for( String component : components){
				Term t=new Term("descriptors",component);
				phraseQuery.add(t);
			}
			o = phraseQuery.build();
		}


		try {
			TopDocs topDocs = indexSearcher.search((Query) o, 10);

			// No hits at all means the string appears in no descriptor, giving NEITHER.
			if (topDocs.totalHits.value == 0) 
				return status;

			String atStart = "^" + termOrType + ',';
			String middle = ','+termOrType + ',';
			String atEnd = ',' + termOrType + "$";
			@SuppressWarnings("unused")
			Pattern p = Pattern.compile(atStart + "|"+ middle + "|"+ atEnd);

			// find matching concept categories
			ScoreDoc[] scoreDocsArray = topDocs.scoreDocs;
			for (ScoreDoc scoredoc : scoreDocsArray) {
				// Stops early once BOTH is reached, since no further hit can change it.
				if (status == ConceptOrTypeInCategoryStatus.BOTH)
					return status;
				Document doc = indexSearcher.doc(scoredoc.doc);
				if (doc != null) {
					List<String> descriptors = getDescriptors(doc);
					if (!descriptors.isEmpty()) 
					{
						Set<String> descriptorsSet =  new HashSet<String>(descriptors);
						if (descriptorsSet.contains(termOrType))
						{
							switch (status) {
							case NEITHER: status = ConceptOrTypeInCategoryStatus.DESCRIPTOR; break;
							case IN_RULE: status = ConceptOrTypeInCategoryStatus.BOTH; break;
							default: break; // nothing to do
							}
						}
						else {
							switch (status) {
							case NEITHER: status = ConceptOrTypeInCategoryStatus.IN_RULE; break;
							case DESCRIPTOR: status = ConceptOrTypeInCategoryStatus.BOTH; break;
							default: break; // nothing to do
							}
						}
					}
				}

			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return status;
	}

	/**
	 * A missing or empty annotation counts as none.
	 */
	private boolean hasAnnotation(Document doc) {
		String annotation = doc.get("annotation");
		return annotation!=null && !annotation.isEmpty();
	}
	
	private boolean hasCode(Document doc) {
		String code= doc.get("code");
		return code!=null && !code.isEmpty();
	}

	/**
	 * Identity fields only; used by StorageCategoryIterator.
	 */
	private CategoryInfo createFromDocId(int docId) throws StorageException {

		try {
			Document doc = indexReader.document(docId);
			return getCategoryIdentity(doc);			
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private int getNbDescriptors(Document doc) {
		return  getDescriptors(doc).size();
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.catbuilder.CategoryReader#isDescriptor(com.ibm.spss.textanalytics.Anchor, java.lang.String)
	 */
	@Override
	public boolean isDescriptor(Anchor anchor, String descriptor) throws StorageException {
		// LuceneUtils builds the anchored query on the descriptors field; the result is true if
		// any category matches.
		Query q = LuceneUtils.makeAnchoredQuery(descriptor, anchor, "descriptors");
		try {
			TopDocs hits = indexSearcher.search(q, Integer.MAX_VALUE);
			return (hits.totalHits.value > 0);		
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	@Deprecated
	public boolean isDescriptor(String descriptor) throws StorageException {
		Query query = null;
		int maxHits = 10;
		ConceptOrTypeInCategoryStatus status = ConceptOrTypeInCategoryStatus.NEITHER;
		
		Object o;
		if (descriptor.indexOf(" ")<0){
			Term t = new Term("descriptors", descriptor);
			o = new TermQuery(t);
		}else {
			List<String> components = StringUtil.splitWithEscape(descriptor, ' ');
			PhraseQuery.Builder phraseQuery = new PhraseQuery.Builder(); 
			for( String component : components){
				Term t=new Term("descriptors",component);
				phraseQuery.add(t);
			}
			o = phraseQuery.build();
		}

		try {
			TopDocs topDocs = indexSearcher.search((Query) o, maxHits);

			if (topDocs.totalHits.value <= 0)
				return false;
			else
				return true;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * @param parentId
	 * @return List<String> subcat ids
	 * @throws StorageException
	 */
	public  List<String> getSubcatIds(String parentId) throws StorageException {				
		// Finds children through the parentId term rather than the stored subcatIds, returning
		// only live documents in Lucene doc id order, which can differ from the stored list's
		// order. An unknown parent gives an empty list.
		List<String> subcatIds =  new ArrayList<String>();
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "parentId");
			if (terms == null)
				return Collections.emptyList();
			TermsEnum termsEnum = terms.iterator();
			if (termsEnum.seekExact(new BytesRef(parentId)))  {
				PostingsEnum docsEnum = null;
				PostingsEnum subcatDocs = termsEnum.postings(docsEnum);
				int docId;
				Bits liveDocs = MultiBits.getLiveDocs(indexReader);
				while ((docId=LuceneUtils.nextLiveDoc(subcatDocs, liveDocs)) != Integer.MAX_VALUE) {
					Document doc = indexReader.document(docId);
					String subCatId = doc.get("id");
					subcatIds.add(subCatId);
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return subcatIds;
	}
	
    /**
     * Empty iterator whose next() returns null rather than throwing.
     */
    static <T> Iterator<T> emptyIterator() {
        return new Iterator<T>() {
            public boolean hasNext() { return false; }
            public T next() { return null; }
            public void remove() { }
        };
    }
	
	/**
	 * Lazy iterator over documents whose parentId equals parentId. hasNext() itself advances the
	 * postings, so each hasNext() must be followed by exactly one next(); a second hasNext() skips
	 * a document.
	 */
	public Iterator<Doc_DocId>  getSubcats(String parentId) throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "parentId");
			if (terms == null)
				return emptyIterator();
			TermsEnum termsEnum = terms.iterator();
			if (termsEnum.seekExact(new BytesRef(parentId)))  {
				PostingsEnum docsEnum = null;
				final PostingsEnum subcatDocs = termsEnum.postings(docsEnum);
				return new Iterator<Doc_DocId>(){
					int docId;
					Document doc = null;
					public boolean hasNext()	{
						try {
							return (docId=subcatDocs.nextDoc()) != Integer.MAX_VALUE;
						} catch (IOException e) {
							e.printStackTrace();
						}
						return false;
					}		
					public Doc_DocId next() {
						try {
							// If loading fails, the printed error leaves doc as it was, so the
							// previous document, or null, is returned.
							doc = indexReader.document(docId);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Doc_DocId doc_docId = new Doc_DocId();
						doc_docId.doc = doc;
						doc_docId.docId = docId;
						return doc_docId;
					}
					public void remove() {	}
				};
			
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return emptyIterator();
	}

	/**
	 * NONE gives null (keep stored order) and a null sortField gives BY_NAME. Any other field gets
	 * its comparator, reversed for descending; nbDocs descending becomes reverseOrder(BY_NB_DOCS).
	 */
	private Comparator<AbstractCategory> setUpSort(CategoryReader.CategoryConfig config){
		CategoryReader.CategoryConfig.SortField sortField = config.sortField;
		CategoryReader.CategoryConfig.SortOrder  sortOrder = config.sortOrder ;
		if (sortField == CategoryReader.CategoryConfig.SortField.NONE ) {
			return null;
		}
		Comparator<AbstractCategory> comparator = AbstractCategory.BY_NAME;
		if (!(sortField == null || sortField == CategoryReader.CategoryConfig.SortField.NONE)) {
			comparator = getSortFieldComparator(sortField);
			if (sortOrder == CategoryReader.CategoryConfig.SortOrder.descending)
				comparator = Collections.reverseOrder(comparator);
		}
		return comparator;
	}
	
	/**
	 * Sort fields with no case here throw UnsupportedOperationException, which surfaces from
	 * getCategoryTree through setUpSort.
	 */
	private Comparator<AbstractCategory> getSortFieldComparator(CategoryReader.CategoryConfig.SortField sortField) {
		Comparator<AbstractCategory> comparator = null;
		switch (sortField) {
		case name: comparator = AbstractCategory.BY_NAME; break;
			
		case nbDescriptorsR: comparator = AbstractCategory.BY_NB_DESCRIPTORS_R; break;
		case nbDescriptorsGenR: comparator = AbstractCategory.BY_NB_DESCRIPTORS_GEN_R; break;
		
		case code: comparator = AbstractCategory.BY_CODE; break;
		
		case nbDocs: comparator = AbstractCategory.BY_NB_DOCS; break;
		case nbDocsR: comparator = AbstractCategory.BY_NB_DOCSR; break;
			
		default: throw new UnsupportedOperationException();
		}
		return comparator;
		
	}

}
