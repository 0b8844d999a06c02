/*
 * Reads a Lucene index kept in the "docMatch" subdirectory of the storage path, where each indexed
 * row links a stored "docid" to either a "catId" (with "catPath") or a "desc" (with "descIsRule"),
 * plus "matchTerms" and "matchTLs" term vectors. open() or ensureOpen() must run first, since the
 * query methods use indexReader without checking it. Most lookups seek one exact term in a field,
 * walk its postings and load each row's stored fields. Descriptor keys pass through
 * toScoredDescriptor so they match the form stored at scoring time. getMatchStatus sorts the rows
 * containing a term into rule rows and descriptor rows.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Concrete implementation of the document match store backed by Lucene
 * 
 */

public class DocumentMatchReaderLucene extends StorageManagerLucene implements DocumentMatchReader {

	/**
	 * Stays null until open() succeeds; isOpen() and ensureOpen() test this field to decide
	 * whether the index has been loaded.
	 */
	private IndexReader indexReader = null;
	private IndexSearcher indexSearcher;
	/**
	 * Resolved against getStoragePath() in open(); storeExists() uses its own "docMatch" literal,
	 * so the two must be changed together.
	 */
	private String dirname = "docMatch";

	/**
	 * Builds the "matchTerms" and "matchTLs" enums once, at construction, so repeated status
	 * lookups reuse them instead of creating new enums per call as the outer getters do. The
	 * reader must already be open when this is constructed; either enum is null when its field is
	 * absent, which getMatchStatus turns into NONE.
	 */
	public class InCategoryFlagsCache {
		TermsEnum tlMatchesTermsEnum = null;
		TermsEnum termMatchesEnum = null;

		public InCategoryFlagsCache() throws StorageException {
			super();
			this.termMatchesEnum = getTermMatchesEnum();
			this.tlMatchesTermsEnum = getTLMatchesEnum();
		}

		/**
		 * Normalises to the bracketed form before the lookup, as the outer getTLMatchStatus does,
		 * so "x" and "[x]" give the same result.
		 */
		public MatchStatus getTLMatchStatus(String textLink) throws StorageException {
			if (!isConceptPatternWrappedInBrackets(textLink))
				textLink = wrapConceptPatterninBrackets(textLink);
			return getMatchStatus(tlMatchesTermsEnum, textLink);
		}

		public MatchStatus getTermMatchStatus(String textLink) throws StorageException {
			return getMatchStatus(termMatchesEnum, textLink);
		}
	}

	/**
	 * BOTH means the term occurs in at least one rule row and at least one non-rule descriptor
	 * row; NONE covers a missing field, a missing term, or rows with an empty "desc".
	 */
	public enum MatchStatus {
		IN_RULE, IN_CATEGORY, BOTH, NONE
	}

	public DocumentMatchReaderLucene(String storagePath) throws StorageException {
		super();
		setStoragePath(storagePath);
	}

	/**
	 * Checks that the directory exists first, so FSDirectory is never opened on a missing path; it
	 * returns true only when Lucene also finds an index in that directory.
	 */
	public static boolean storeExists(String repository) throws StorageException {
		Path dirPath = Paths.get(repository, "docMatch");
		if (!new File(dirPath.toString()).exists())
			return false;

		try {
			Directory directory = FSDirectory.open(dirPath);
			return DirectoryReader.indexExists(directory);
		} catch (IOException e) {
			throw new StorageException("error while looking for index at " + dirPath + " : " + e);
		}
	}

	@Override
	public void close() throws StorageException {
		try {
			if (indexReader != null)
				indexReader.close();
		} catch (IOException e) {
			throw new StorageException("error while closing " + dirname);
		}
	}

	@Override
	public void open() throws StorageException {
		// The IOException is reported by message only; its cause is not passed to the
		// StorageException.
		Path dirPath = Paths.get(getStoragePath(), dirname);
		try {
			Directory directory = FSDirectory.open(dirPath);
			indexReader = DirectoryReader.open(directory);
			if (indexReader != null) {
				indexSearcher = new IndexSearcher(indexReader);
			}
		} catch (IOException e) {
			throw new StorageException("error while opening " + dirPath);
		}
	}

	@Override
	public boolean isOpen() {
		return indexReader != null;
	}

	@Override
	public void ensureOpen() throws StorageException {
		if (indexReader == null)
			open();
	}

	@Override
	public List<String> getDocIdsForDescriptor(String descId) throws StorageException {
		return getDocIds(false, toScoredDescriptor(descId));
	}

	/**
	 * isCat picks the field: "catId" for categories, "desc" for scored descriptors. Each posting
	 * is one row, and its stored "docid" is appended without deduplication, in Lucene
	 * document-number order. An absent field or term gives an empty list.
	 */
	private List<String> getDocIds(boolean isCat, String catIdOrDesc) throws StorageException {
		List<String> results = new ArrayList<String>();

		try {
			String fieldName = isCat ? "catId" : "desc";
			// MultiTerms merges every segment's terms; it returns null when no segment has the
			// field, which gives an empty result rather than an error.
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return results;

			TermsEnum termsEnum = terms.iterator();

			// seekExact needs the exact bytes, so the key must already be in stored form, for
			// example already passed through toScoredDescriptor.
			if (termsEnum.seekExact(new BytesRef(catIdOrDesc))) {
				PostingsEnum prevDocsEnum = null;
				PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);

				int docNum = -1;
				while ((docNum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {

					Document d = indexReader.document(docNum);

					results.add(d.get("docid"));
				}
			}

		} catch (IOException e) {
			throw new StorageException(e);
		}

		return results;
	}

	/**
	 * Collects every distinct "docid" term, then drops the ids listed under the "__UNCAT__"
	 * category. Example: docid terms {a, b, c}, with b under "__UNCAT__", give {a, c}.
	 */
	@Override
	public Set<String> getDocIds() throws StorageException {
		Set<String> results = new HashSet<String>();
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "docid");
			if (terms == null)
				return results;

			TermsEnum termsEnum = terms.iterator();
			BytesRef term;
			while (termsEnum.next() != null) {
				term = termsEnum.term();
				results.add(term.utf8ToString());
			}
			results.removeAll(getDocIdsForCategory("__UNCAT__")); // every scored doc has a __ROOT__ row
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return results;
	}

	/**
	 * Terms.size() returns the count of distinct "docid" terms, or -1 when the index cannot tell;
	 * only then is the count taken from getDocIds(), which also leaves out ids under "__UNCAT__".
	 */
	@Override
	public long getNbDocIds() throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "docid");
			if (terms == null)
				return 0;

			long nb = terms.size();
			if (nb == -1) {
				Set<String> docIds = getDocIds();
				nb = docIds.size();
			}
			return nb;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns each distinct "catId" term once, in the sorted byte order that TermsEnum walks.
	 */
	@Override
	public List<String> getCatIds() throws StorageException {

		List<String> results = new ArrayList<String>();

		try {
			Terms terms = MultiTerms.getTerms(indexReader, "catId");

			if (terms == null)
				return results;

			TermsEnum termsEnum = terms.iterator();

			BytesRef text;
			while ((text = termsEnum.next()) != null) {
				results.add(text.utf8ToString());
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return results;
	}

	@Override
	public List<DocMatchInfo> getDocMatchesForDescriptor(String descId) throws StorageException {
		return getDocMatches(false, toScoredDescriptor(descId));
	}

	@Override
	public List<DocMatchInfo> getDocMatchesForCategory(String catId) throws StorageException {
		return getDocMatches(true, catId);
	}

	/**
	 * Same seek-and-walk as getDocIds, but each matching row becomes a DocMatchInfo carrying that
	 * row's term and TL matches, so one docid can appear once per matching row.
	 */
	private List<DocMatchInfo> getDocMatches(boolean isCat, String descOrCatId) throws StorageException {

		List<DocMatchInfo> results = new ArrayList<DocMatchInfo>();

		if (descOrCatId == null || descOrCatId.isEmpty()) {
			int i = 1;
		}
		try {
			String descOrCatIdField = isCat ? "catId" : "desc";
			Terms terms = MultiTerms.getTerms(indexReader, descOrCatIdField);
			if (terms == null)
				return results;

			TermsEnum termsEnum = terms.iterator();

			if (termsEnum.seekExact(new BytesRef(descOrCatId))) {
				PostingsEnum prevDocsEnum = null;
				PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);

				int docNum = -1;
				while ((docNum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {

					Document d = indexReader.document(docNum);

					String docId = d.get("docid");
					DocMatchInfo docMatch = new DocMatchInfo(docId, getTermMatches(docNum), getTLMatches(docNum));
					results.add(docMatch);
				}
			}

		} catch (IOException e) {
			throw new StorageException(e);
		}

		return results;
	}

	private List<String> getTermMatches(int docNum) throws IOException {
		return getMatches(docNum, "matchTerms");
	}

	private List<String> getTLMatches(int docNum) throws IOException {
		return getMatches(docNum, "matchTLs");
	}

	/**
	 * Reads the per-row term vector of the field; the vector is null when that row stored none,
	 * which yields an empty list. Each distinct term comes back once, in sorted order.
	 */
	private List<String> getMatches(int docId, String fieldName) throws IOException {

		List<String> result = new ArrayList<String>();

		Terms matches = indexReader.getTermVector(docId, fieldName);
		if (matches != null) {

			TermsEnum termsEnum = matches.iterator();
			BytesRef match;
			while ((match = termsEnum.next()) != null) {
				result.add(match.utf8ToString());
			}
		}

		return result;
	}

	/**
	 * Each descriptor's hit count is added before its ids are merged into the category, so a
	 * document matched by two descriptors counts once in each per-descriptor figure. The total set
	 * and returned is the size of the category's own id collection after all descriptors are
	 * merged.
	 */
	@Override
	public int getMatchingDocsForCategory(CategoryInfo category) throws StorageException {
		for (String descriptor : category.getDescriptors()) {
			List<String> docIdsForDescriptor = getDocIdsForDescriptor(descriptor);
			category.addNbDocsPerDescriptor(docIdsForDescriptor.size());
			category.addMatchingDocsIds(docIdsForDescriptor);
		}

		category.setNbDocs(category.getMatchingDocsIds().size());

		return category.getMatchingDocsIds().size();
	}

	@Override
	public List<String> getDocIdsForCategory(String catId) throws StorageException {
		return getDocIds(true, catId);
	}

	@Override
	public List<String> getDescsForDoc(String docId) throws StorageException {
		return null;
	}

	@Override
	public List<String> getCatIdsForDoc(String docId) throws StorageException {
		return getCatOrDescIds(true, docId);
	}

	/**
	 * Rows of this docid with no or an empty "catId" (descriptor-only rows) are skipped, so only
	 * category rows yield a CatIdWithPath.
	 */
	@Override
	public List<CatIdWithPath> getCatIdWithPathsForDoc(String docId) throws StorageException {
		List<CatIdWithPath> results = new ArrayList<CatIdWithPath>();
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "docid");

			if (terms == null)
				return results;

			TermsEnum termsEnum = terms.iterator();
			
			if (termsEnum.seekExact(new BytesRef(docId))) {
				PostingsEnum prevDocsEnum = null;
				PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);

				int docNum = -1;
				while ((docNum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
					Document d = indexReader.document(docNum);
					String catId = d.get("catId");
					if (catId != null && !catId.isEmpty()) {

						String catPath = d.get("catPath");
						results.add(new CatIdWithPath(catId, catPath));
					}
				}
			}

		} catch (IOException e) {
			throw new StorageException(e);

		}
		return results;
	}

	@Override
	public List<String> getDescriptorsForDoc(String docId) throws StorageException {
		return getCatOrDescIds(false, docId);
	}

	/**
	 * One entry per row of the docid, with no filter, so a row lacking the chosen field adds null
	 * to the list.
	 */
	private List<String> getCatOrDescIds(boolean isCat, String docId) throws StorageException {
		List<String> results = new ArrayList<String>();

		try {
			Terms terms = MultiTerms.getTerms(indexReader, "docid");

			if (terms == null)
				return results;

			TermsEnum termsEnum = terms.iterator();

			if (termsEnum.seekExact(new BytesRef(docId))) {
				PostingsEnum prevDocsEnum = null;
				PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);

				int docNum = -1;
				while ((docNum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
					Document d = indexReader.document(docNum);
					results.add(d.get(isCat ? "catId" : "desc"));
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return results;

	}

	@Override
	public DocMatchInfo getDocMatchInfoForCategories(String docId, Set<String> catIds) throws StorageException {
		return getDocMatchInfo(true, docId, catIds);
	}

	/**
	 * Normalised so the set holds the same strings as the stored "desc" values, which the
	 * contains() check in getDocMatchInfo compares exactly.
	 */
	@Override
	public DocMatchInfo getDocMatchInfoForDescriptors(String docId, Set<String> descriptors) throws StorageException {
		Set<String> scoredDescriptors = new HashSet<String>();
		for (String descriptor : descriptors)
			scoredDescriptors.add(toScoredDescriptor(descriptor));
		return getDocMatchInfo(false, docId, scoredDescriptors);
	}

	/**
	 * Unions the term and TL matches of every row of this docid whose key is in the given set; the
	 * sets drop matches repeated across rows. An unknown docid or absent field still returns a
	 * DocMatchInfo with empty sets.
	 */
	private DocMatchInfo getDocMatchInfo(boolean isCat, String docId, Set<String> catIdsOrDescriptors)
			throws StorageException {

		Set<String> termMatches = new HashSet<String>();
		Set<String> TLMatches = new HashSet<String>();
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "docid");

			if (terms != null) {

				TermsEnum termsEnum = terms.iterator();

				if (termsEnum.seekExact(new BytesRef(docId))) {
					PostingsEnum prevDocsEnum = null;
					PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);

					int docNum = -1;
					while ((docNum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
						Document d = indexReader.document(docNum);
						String catIdOrDescriptor = d
								.get(isCat ? "catId" : "desc");
						if (catIdsOrDescriptors.contains(catIdOrDescriptor)) {
							termMatches.addAll(getTermMatches(docNum));
							TLMatches.addAll(getTLMatches(docNum));
						}

					}
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}

		return new DocMatchInfo(docId, termMatches, TLMatches);
	}

	/**
	 * Dumps every live row of the index, whether it is a category row or a descriptor row, as a
	 * DocMatchRecordInfo; stored fields a row lacks come back as null.
	 */
	public List<DocMatchRecordInfo> getDocMatchRecordInfos() throws StorageException {

		List<DocMatchRecordInfo> records = new ArrayList<DocMatchRecordInfo>();
		try {

			// getLiveDocs returns null for an index without deletions, which is why the loop tests
			// hasDeletions() before calling liveDocs.get.
			final Bits liveDocs = MultiBits.getLiveDocs(indexReader);
			// iterate over all document slots, deleted ones are skipped via liveDocs
			int docs = indexReader.maxDoc();

			for (int i = 0; i < docs; i++) {
				// The short-circuit keeps liveDocs.get from running when liveDocs is null; slots
				// from 0 to maxDoc()-1 that are deleted are skipped.
				if (!indexReader.hasDeletions() || liveDocs.get(i)) {

					Document d = indexReader.document(i);

					DocMatchRecordInfo r = new DocMatchRecordInfo();

					r.setCatId(d.get("catId"));
					r.setCatPath(d.get("catPath"));
					r.setDescIsRule(d.get("descIsRule"));
					r.setDesc(d.get("desc"));
					r.setTermMatches(getTermMatches(i));
					r.setTLMatches(getTLMatches(i));
					r.setDocId(d.get("docid"));
					records.add(r);
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}

		return records;
	}

	@Override
	public void checkDocMatchIndex() throws StorageException {
		Set<String> docIdWithCat = new HashSet<String>();
		try {

			final Bits liveDocs = MultiBits.getLiveDocs(indexReader);
			// iterate over all document slots, deleted ones are skipped via liveDocs
			int docs = indexReader.maxDoc();

			for (int i = 0; i < docs; i++) {
				if (!indexReader.hasDeletions() || liveDocs.get(i)) {

					Document d = indexReader.document(i);

					DocMatchRecordInfo r = new DocMatchRecordInfo();

					r.setCatId(d.get("catId"));
					r.setCatPath(d.get("catPath"));
					r.setDescIsRule(d.get("descIsRule"));
					r.setDesc(d.get("desc"));
					r.setTermMatches(getTermMatches(i));
					r.setTLMatches(getTLMatches(i));
					r.setDocId(d.get("docid"));
					if (!r.getDocId().isEmpty() && r.getCatId() != null)
						docIdWithCat.add(r.getDocId());

				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Returns null rather than throwing when no segment has a "desc" field; the other two enum
	 * getters below follow the same rule for their fields.
	 */
	private TermsEnum getDescriptorEnum() throws StorageException {
		TermsEnum mappingTermEnum;
		try {
			Terms mappingTerms = MultiTerms.getTerms(indexReader, "desc");
			if (mappingTerms == null) {
				return null;
			}

			mappingTermEnum = mappingTerms.iterator();
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return mappingTermEnum;
	}

	private TermsEnum getTermMatchesEnum() throws StorageException {
		TermsEnum mappingTermEnum;
		try {
			Terms mappingTerms = MultiTerms.getTerms(indexReader, "matchTerms");
			if (mappingTerms == null) {
				return null;
			}

			mappingTermEnum = mappingTerms.iterator();
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return mappingTermEnum;
	}

	private TermsEnum getTLMatchesEnum() throws StorageException {
		TermsEnum mappingTermEnum;
		try {
			Terms mappingTerms = MultiTerms.getTerms(indexReader, "matchTLs");
			if (mappingTerms == null) {
				return null;
			}

			mappingTermEnum = mappingTerms.iterator();
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return mappingTermEnum;
	}

	/**
	 * True only when the term exists and has at least one posting. Seeking moves the passed enum,
	 * so a shared enum is left positioned on this term.
	 */
	public boolean isInTermsEnum(TermsEnum termsEnum, String term) throws StorageException {

		if (termsEnum == null)
			return false;

		try {
			if (!termsEnum.seekExact(new BytesRef(term)))
				return false;

			PostingsEnum docsEnum = null;
			PostingsEnum mappingDocs = termsEnum.postings(docsEnum);
			if (mappingDocs.nextDoc() == DocIdSetIterator.NO_MORE_DOCS)
				return false;
		} catch (IOException e) {
			throw new StorageException(e);
		}

		return true;

	}

	/** @return the form under which the scoring writes a descriptor, DescriptorExpr.toString(): "a&b" for "a & b" */
	public static String toScoredDescriptor(String descriptor) {
		// When parsing fails the descriptor is returned unchanged, so an unparseable descriptor is
		// looked up verbatim.
		try {
			return new DescriptorParser().parse(descriptor).toString();
		} catch (DescriptorParseException e) {
			return descriptor;
		}
	}

	public static String wrapConceptPatterninBrackets(String tl) {
		return '[' + tl + ']';
	}

	/**
	 * Requires a non-empty string, since charAt(0) throws on "". Example: "[x]" gives true, "x]"
	 * gives false.
	 */
	public static boolean isConceptPatternWrappedInBrackets(String tl) {
		return (tl.charAt(0) == '[' && tl.charAt(tl.length() - 1) == ']');
	}

	/**
	 * Regex-based: "a_+_b" becomes "a+b".
	 */
	public static String stripUnderscoresFromTL(String tl) {
		return tl.replaceAll("_\\+_", "+");
	}

	/**
	 * Regex-based and not idempotent: "a+b" becomes "a_+_b", and applying it again gives
	 * "a__+__b".
	 */
	public static String addUnderscoresToTL(String tl) {
		return tl.replaceAll("\\+", "_+_");
	}

	/**
	 * Builds a fresh enum on every call; InCategoryFlagsCache avoids that cost when many lookups
	 * run against the same reader.
	 */
	public MatchStatus getTLMatchStatus(String textLink) throws StorageException {

		TermsEnum termsEnum = getTLMatchesEnum();
		if (!isConceptPatternWrappedInBrackets(textLink))
			textLink = wrapConceptPatterninBrackets(textLink);
		return getMatchStatus(termsEnum, textLink);
	}

	public MatchStatus getTermMatchStatus(String textLink) throws StorageException {

		TermsEnum termsEnum = getTermMatchesEnum();
		return getMatchStatus(termsEnum, textLink);

	}

	/**
	 * Each posting is a row containing the term; rows with an empty "desc" are ignored.
	 * Boolean.valueOf treats only "true" (any case) as a rule, so a missing "descIsRule" counts as
	 * a descriptor. The first kind seen sets IN_RULE or IN_CATEGORY, and the first row of the
	 * other kind returns BOTH at once. Example: rows rule, rule, non-rule go IN_RULE, IN_RULE,
	 * then BOTH.
	 */
	public MatchStatus getMatchStatus(TermsEnum termsEnum, String textLink) throws StorageException {

		MatchStatus matchStatus = MatchStatus.NONE;
		if (termsEnum == null)
			return matchStatus;

		try {
			// seekExact repositions the enum, so an enum kept in InCategoryFlagsCache moves on
			// every lookup; each call depends only on the term it is given.
			if (!termsEnum.seekExact(new BytesRef(textLink)))
				return matchStatus;

			PostingsEnum docsEnum = null;
			PostingsEnum mappingDocs = termsEnum.postings(docsEnum);
			int docNum = -1;
			while ((docNum = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {

				Document d = indexReader.document(docNum);
				String descriptor = d.get("desc");

				if (descriptor != null && !descriptor.isEmpty()) {
					String descriptorIsCategoryRuleStr = d.get("descIsRule");
					boolean descriptorIsCategoryRule = Boolean.valueOf(descriptorIsCategoryRuleStr);

					if (descriptorIsCategoryRule) { // this is a catrule value
						if (matchStatus == MatchStatus.IN_CATEGORY)
							return MatchStatus.BOTH;
						matchStatus = MatchStatus.IN_RULE;
					} else { // this is a descriptor value
						if (matchStatus == MatchStatus.IN_RULE)
							return MatchStatus.BOTH;
						matchStatus = MatchStatus.IN_CATEGORY;
					}
				}
			}

		} catch (IOException e) {
			throw new StorageException(e);
		}

		return matchStatus;
	}
}
