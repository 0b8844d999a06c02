/*
 * Answers read-only queries over a Lucene index in which each document is one link between two
 * terms. Each document carries the source and target term, their types, the link type and two
 * integer values. open builds a reader and searcher over a subdirectory of the storage path, and
 * queries use them afterwards. Most queries seek a term in the "src" or "trg" field, walk its
 * postings, load each document and filter on the stored "lt" name. Recursive helpers build on
 * getSpeTerms and getGenTerms and carry visited sets so that cyclic hierarchies end. The iterator
 * classes read postings lazily, so the reader must stay open while they are consumed.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.PagedResultProvider;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig.LinkDirection;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig.LinkValueType;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.lucene.TermsEnumWrapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Inherits the storage path handling from StorageManagerLucene. indexReader and indexSearcher stay
 * null until open succeeds, and only getTerms(String, LinkType) checks isOpen before it uses the
 * reader.
 */
public class LinkReaderLucene extends StorageManagerLucene implements LinkReader
{
	/**
	 * Shared by every query and by the inner iterators, which read documents through it by doc id.
	 */
	protected IndexReader indexReader = null;
	protected IndexSearcher indexSearcher;
	/**
	 * Name of the subdirectory under the storage path that holds the link index; the two-argument
	 * constructor replaces it.
	 */
	protected String dirname = "link";

	public LinkReaderLucene(String storagePath) throws StorageException
	{
		super();
		setStoragePath(storagePath);
	}
	public LinkReaderLucene(String storagePath, String dirname) throws StorageException
	{
		super();
		setStoragePath(storagePath);
		this.dirname = dirname;
	}
	
	@Override
	public void open() throws StorageException
	{
		// For example, storage path "/data" with the default dirname gives "/data/link".
		Path dirPath = Paths.get(getStoragePath(), dirname);
		try {
			Directory directory = FSDirectory.open(dirPath);
			// DirectoryReader.open throws IOException when the directory holds no index; the
			// message is rethrown with the path appended so the failing location is visible.
			indexReader = DirectoryReader.open(directory);
			if (indexReader != null)
				indexSearcher = new IndexSearcher(indexReader);
		} catch (IOException e) {
			throw new StorageException(e.getMessage() + " " + dirPath);
		}
	}
	
	public IndexReader getIndexReader() {
		return indexReader;
	}
	
	@Override
	public boolean isOpen() {
		return indexReader != null;
	}
	@Override
	public void ensureOpen() throws StorageException {
		// Opens only when no reader exists yet, so repeated calls keep the same reader and
		// searcher.
		if (!isOpen())
			open();		
	}
	
	@Override
	public int getNbLinks()
	{
		// maxDoc counts every document slot in the index, including deleted ones, so this is the
		// number of stored link documents rather than a filtered count.
		return indexReader.maxDoc();
	}
	
	@Override
	public Iterator<String> getMostSpecificTerms() {
		try {
			// Yields terms that occur as a link target but never as a source, i.e. leaves of the
			// hierarchy. The link type argument is not read by TermIterator, so links of every
			// type take part in the comparison.
			return new TermIterator(LinkType.HAS_SPE, LinkDirection.OUTGOING);
		} catch (IOException e) {
			// Any index error while finding the first term yields an empty iterator rather than an
			// exception.
			return Collections.<String>emptyList().iterator();
		}
	}
	@Override
	public Iterator<String> getMostGenericTerms() {
		try {
			// INCOMING flips the fields, giving terms that occur as a source but never as a
			// target, i.e. the roots.
			return new TermIterator(LinkType.HAS_SPE, LinkDirection.INCOMING);
		} catch (IOException e) {
			return Collections.<String>emptyList().iterator();
		}
	}
	
	/**
	 * Works with one term of lookahead. The constructor calls advance to find the first match, and
	 * next returns that stored term and then advances to the following one.
	 */
	private class TermIterator implements Iterator<String> {
		// iterates over the terms of field1 that never occur in field2
		private String term = null;
		private boolean hasNext = false;
		private String field1 = "trg";
		private String field2 = "src";
		Terms terms = null;
		TermsEnum termsEnum = null;
		
		TermIterator(LinkType linkType, LinkDirection linkDirection) throws IOException {
			// Example: with links a->b and b->c, OUTGOING scans the "trg" terms b and c. It drops
			// b because b also occurs in "src", so it yields only c.
			if (linkDirection == LinkDirection.OUTGOING) {
				field1 = "trg";
				field2 = "src";
			} else {
				field2 = "trg";
				field1 = "src";				
			}
			// getTerms returns null when no document has field1; termsEnum then stays null and
			// hasNext remains false.
			terms = MultiTerms.getTerms(indexReader, field1);
			if (terms != null)
				termsEnum = terms.iterator();
			advance();
		}
		private void advance() throws IOException {
			if (termsEnum == null)
				return;
			
			BytesRef term = null;
			while ((term = termsEnum.next()) != null) {
				// Re-fetched for each candidate term. A fresh enum is used for each seek, so
				// earlier seeks cannot leave it positioned elsewhere.
				Terms terms2 = MultiTerms.getTerms(indexReader, field2);
				if (terms2 == null)
					return;
			
				TermsEnum termsEnum2 = terms2.iterator();
				// seekExact is true when the candidate also occurs in field2; only candidates
				// missing there are kept.
				if (!termsEnum2.seekExact(term)) {
					this.term = term.utf8ToString();
					hasNext = true;
					break;
				}
			}
			// The term enum is exhausted, so iteration ends.
			if (term == null)
				hasNext = false;
		}
		@Override
		public boolean hasNext() {
			return hasNext;
		}
		@Override
		public String next() {
			// Returns the term found by the previous advance. If finding the following term fails,
			// null is returned instead of this pending term.
			String term = this.term;
			try {
				advance();
			} catch (IOException e) {
				return null;
			}
			return term;
		}
		@Override
		public void remove() {			
		}		
	}
	
	@Override
	public void close() throws StorageException
	{
		try {
			if (indexReader != null)
				indexReader.close();
		} catch (IOException e) {
			// The IOException is replaced by a fixed message, so the cause is not carried on.
			throw new StorageException("error while closing category");
		}
	}

	@Override
	public Iterator<LinkInfo> getLinks( GetLinksConfig config) throws StorageException
	{
		Iterator<LinkInfo> iterator = Collections.<LinkInfo>emptyList().iterator();
		try {
			PostingsEnum docsEnum = null;
			PostingsEnum docsEnum2 = null;
			String term = config.getSrcTerm();
			if (config.getLinkDirection() == LinkDirection.OUTGOING) {
				docsEnum = getDocsEnum(MultiTerms.getTerms(indexReader, "src"), term);
			} else if ( config.getLinkDirection() == LinkDirection.INCOMING) {
				docsEnum = getDocsEnum(MultiTerms.getTerms(indexReader, "trg"), term);				
			} else if ( config.getLinkDirection() == LinkDirection.BOTH) {
				docsEnum = getDocsEnum(MultiTerms.getTerms(indexReader, "src"), term);
				docsEnum2 = getDocsEnum(MultiTerms.getTerms(indexReader, "trg"), term);								
			}
			iterator = new LinkInfoIterator(docsEnum, docsEnum2, config);
			return iterator;
		} catch (IOException e) {
			throw new StorageException(e);
		}		
	}
	
	/**
	 * Returns null when the field does not exist or the term is absent from it. Otherwise it
	 * returns postings positioned before the first document; passing null to postings asks Lucene
	 * for a new enum instead of reusing one.
	 */
	private PostingsEnum getDocsEnum(Terms terms, String term) throws IOException {
		PostingsEnum docsEnum = null;
		if (terms == null)
			return docsEnum;
		TermsEnum termsEnum = terms.iterator();
		if (termsEnum.seekExact( new BytesRef(term))) {
			PostingsEnum prevDocsEnum = null;
			docsEnum = termsEnum.postings(prevDocsEnum);
		}		
		return docsEnum;		
	}
	
	@Override
	public PagedResult<LinkInfo> getLinksPaged(GetLinksConfig config, int maxPerPage, int pageNum) throws StorageException {
		Iterator<LinkInfo> iter = getLinks(config);
		PagedResultProvider<LinkInfo> result = new PagedResultProvider<LinkInfo>(iter, maxPerPage, pageNum, -1);
		return (result.getPagedResult());		
	}
	
	@Override
	public boolean hasSpecificR(String genTerm, String speTargetTerm) throws StorageException {
		// make sure speTargetTerm is right at the bottom of links.... since we can
		// have hierarchies that are quite deep, we first make some quick tests to prune some
		// paths
		if (!hasLinks(genTerm, LinkType.HAS_SPE))
			return false;
		if (!hasLinks(speTargetTerm, LinkType.HAS_GEN))
			return false;
		return (findRecursiveSpe(genTerm, speTargetTerm, new HashSet<String>()));
	}
	
	/**
	 * Depth-first search down the HAS_SPE links. The shared visited set expands each term at most
	 * once, which also stops cycles. Example: with a->b, b->c, c->a, searching from a for c visits
	 * a, then b, whose specific c matches.
	 */
	private boolean findRecursiveSpe(String genTerm, String trg, Set<String> visited) throws StorageException {
		if (!visited.add(genTerm))
			return false;
		for (String spe : getSpeTerms(genTerm)) {
			if (spe.equals(trg))
				return true;
			boolean foundTarget = findRecursiveSpe(spe, trg, visited);
			if (foundTarget)
				return foundTarget;
		}
		return false;
	}	
	
	/**
	 * Depth-first search that records the route taken. Each recursive branch gets its own copy of
	 * path, so siblings never see each other's terms, while visited is shared across all branches.
	 * It stops at the first specific equal to trg, or equal to the current term for a self-link.
	 * Example: with a->b and b->a, findCyclePath(a, a) returns [a, b, a].
	 */
	private List<String> findCyclePath(String genTerm, String trg, Set<String> visited, List<String> path) throws StorageException {
		if (!visited.add(genTerm))
			return null;
		path.add(genTerm);
		for (String spe : getSpeTerms(genTerm)) {
			if (spe.equals(trg) || spe.equals(genTerm)) {
				path.add(spe);
				return path; 
			} 			
			List<String> cyclePath = findCyclePath(spe, trg, visited, new ArrayList<String>(path));
			if (cyclePath != null)
				return cyclePath;
		}
		return null;		
	}
	
	/**
	 * Lazily yields links of the given type whose target links straight back to the source with
	 * the same type. For example, a->b and b->a yield (a, b) and later (b, a). hasNext does the
	 * search and stores the result, so callers must call hasNext exactly once before each next.
	 */
	public Iterator<LinkInfo> findCycleLocal(LinkType linkType) {
		Iterator<LinkInfo> iter = null;
		try {
			iter = new Iterator<LinkInfo>() {
				String fieldName = "src";
				Terms terms = MultiTerms.getTerms(indexReader, fieldName);
				// A missing "src" field leaves termsEnum null.
				TermsEnum termsEnum = terms == null ? null : terms.iterator();
				PostingsEnum docsEnum = null;
				LinkInfo info = null;

				@Override
				public boolean hasNext() {
					try {
						info = advance();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (info == null)
						return false;
					return true;
				}
				@Override
				public LinkInfo next() {
					return info;
				}
				@Override
				public void remove() {					
				}
				private LinkInfo advance() throws IOException {
					while (true) {
						BytesRef term = null;
						// When the current term's postings are used up, it moves to the next
						// source term; false means every term has been scanned.
						if (docsEnum == null && !advanceTermsEnum())
							return null;
						int docId = -1;
						while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
							Document d = indexReader.document(docId);
							LinkType lt = LinkType.valueOf(d.get("lt")); 
							// Only links of the requested type count, both for the first link and
							// for the return link.
							if (lt != null && lt != linkType) 
								continue;
							String srcTerm = d.get("src");
							String trgTerm = d.get("trg");						
							
							// now check the other link...
							Terms terms2 = MultiTerms.getTerms(indexReader, "src");
							if (terms2 == null)
								continue;
							TermsEnum termsEnum2 = terms2.iterator();
							// Looks up the links that start at this link's target, the candidates
							// for the return link.
							if (termsEnum2.seekExact(new BytesRef(trgTerm))) {
								PostingsEnum prevDocsEnum = null;
								PostingsEnum docsEnum2 = termsEnum2.postings(prevDocsEnum);
								int docId2 = -1;
								while ((docId2 = docsEnum2.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
									Document d2 = indexReader.document(docId2);
									LinkType lt2 = LinkType.valueOf(d2.get("lt")); 
									if (lt2 != null && lt2 != linkType) 
										continue;
									String srcTerm2 = d2.get("src");
									assert(srcTerm2.equals(trgTerm));
									String trgTerm2 = d2.get("trg");									
									// A return link exists when the second link's target is the
									// first link's source.
									if (srcTerm.equals(trgTerm2))
										return (new LinkInfo(srcTerm, linkType, trgTerm));
								}
							}
						}
						// Clearing the postings makes the outer loop pull the next source term.
						docsEnum = null;						
					}
				}
				private boolean advanceTermsEnum() throws IOException {
					BytesRef term = null;
					if ((term = termsEnum.next()) != null) {
						PostingsEnum prevDocsEnum = null;
						docsEnum = termsEnum.postings(prevDocsEnum);					
						return true;
					} 
					return false;
				}				
			};
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If building the iterator throws, the error is printed and null is returned.
		return (iter);
	}
	
	@Override
	public List<List<String>> findCycles(LinkType linkType) throws StorageException {
		List<List<String>> cycles = new ArrayList<List<String>>();
		try {
			String fieldName = "src";
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return (cycles);
			TermsEnum termsEnum = terms.iterator();
			BytesRef term = null;
			Set<String> termsInCycle = new HashSet<String>();
			while ((term = termsEnum.next()) != null) {
				// Terms already in a reported cycle are skipped, so a cycle [a, b, a] is not
				// reported again when b's turn comes.
				if(termsInCycle.contains(term.utf8ToString()))
					continue;
				
				// First check if the term has reference to a term that it's the parent of... it's faster than go through the entire branch
				PostingsEnum prevDocsEnum = null;
				PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
				int docId = -1;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
					Document d = indexReader.document(docId);
					if (LinkType.valueOf(d.get("lt")) != linkType) 
						continue;
					
					// now check the other link...
					Terms terms2 = MultiTerms.getTerms(indexReader, "trg");
					if (terms2 == null)
						continue;
					TermsEnum termsEnum2 = terms2.iterator();
					if (termsEnum2.seekExact(term)) {
						PostingsEnum prevDocsEnum2 = null;
						PostingsEnum docsEnum2 = termsEnum.postings(prevDocsEnum2);
						int docId2 = -1;
						boolean hasSpeLink = false;
						while ((docId2 = docsEnum2.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
							Document d2 = indexReader.document(docId2);
							if (LinkType.valueOf(d2.get("lt")) != LinkType.HAS_SPE) 
								continue;
							hasSpeLink = true;
							break;
						}
						if (!hasSpeLink)
							continue;
						// The start and the target are the same term, so only paths that come back
						// to it are returned.
						List<String> cycle = findCyclePath(term.utf8ToString(), term.utf8ToString(), new HashSet<String>(), new ArrayList<String>());
						if (cycle != null) {
							termsInCycle.addAll(cycle);
							cycles.add(cycle);
						}
						// The break limits each source term to at most one path search, whether or
						// not a cycle was found.
						break;
					}
				}
			}
			return (cycles);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	@Override
	public Set<String> getSpeTermsR(String term) throws StorageException {
		// TODO ... how can we avoid going over tons and tons of terms ....
		Set<String> specificsR = new HashSet<String>();
		getSpeTermsR(term, specificsR);
		return (specificsR);
	}

	private void getSpeTermsR(String term, Set<String> specificsR) throws StorageException {
		for (String specific : getSpeTerms(term)) {
			// add returns false for a term already collected, so each term is expanded once and
			// cycles end.
			if (specificsR.add(specific))
				getSpeTermsR(specific, specificsR);
		}
	}
	
	/**
	 * Same closure as getSpeTermsR but upward, through the HAS_SPE sources that getGenTerms
	 * returns.
	 */
	public Set<String> getGenTermsR(String term) throws StorageException {
		Set<String> genericsR = new HashSet<String>();
		getGenTermsR(term, genericsR);
		return (genericsR);
	}

	private void getGenTermsR(String term, Set<String> genericsR) throws StorageException {
		for (String generic : getGenTerms(term)) {
			if (genericsR.add(generic))
				getGenTermsR(generic, genericsR);
		}
	}	
	
	/**
	 * Returns the roots reachable upward, meaning terms with no HAS_SPE parent. A term without
	 * parents returns itself. Example: a has parents b and c, and b has parent c, so the result is
	 * {c}. A cycle with no exit upward gives an empty set.
	 */
	public Set<String> getMostGenTermsR(String term) throws StorageException {
		Set<String> genericsR = new HashSet<String>();
		Set<String> tops = new HashSet<String>();
		getMostGenTermsR(term, genericsR, tops);
		return (tops);
	}

	private void getMostGenTermsR(String term, Set<String> genericsR, Set<String> tops) throws StorageException {
		// Guards against revisiting terms, both on cycles and on diamonds that reach a term twice.
		if (!genericsR.add(term))
			return;
		Set<String> generics = getGenTerms(term);
		if (generics.isEmpty())
			tops.add(term);
		else
			for (String generic : generics) 
				getMostGenTermsR(generic, genericsR, tops);
	}	

	@Override
	public List<List<LinkInfo>> getPathsToTop(String term, EnumSet<LinkType> authorisedLinkTypes) throws StorageException {
		List<List<LinkInfo>> paths = new ArrayList<List<LinkInfo>>();
		assert(authorisedLinkTypes.contains(LinkType.HAS_GEN) || authorisedLinkTypes.contains(LinkType.HAS_GEN_SEM));
		getPathsToTopR(term, authorisedLinkTypes, new HashSet<String>(), paths, new ArrayList<LinkInfo>());
		return (paths);
	}
	
	/**
	 * Visited is shared across branches, so a term reached by two routes is expanded only on
	 * whichever route comes first. The later route then ends there without recording a path.
	 * Example: with a->b, b->c and a->c, only one of the routes to c yields a path.
	 */
	private void getPathsToTopR(String term, EnumSet<LinkType> authorisedLinkTypes, Set<String> genericsR, List<List<LinkInfo>> paths, List<LinkInfo> currentPath) throws StorageException {
		if (!genericsR.add(term))
			return;
		
		boolean termHasGenerics = false;
		for (LinkType linkType : authorisedLinkTypes) {
			// getTerms resolves virtual link types through their inverse, so generics can come
			// from links stored in the other direction.
			Set<String> generics = getTerms(term, linkType);
			if (!generics.isEmpty())
				termHasGenerics = true;
			for (String generic : generics) {
				if (linkType == LinkType.HAS_GEN_SEM) {
					int i = 1;
				}
				// Each branch extends a copy, so sibling branches do not share links.
				List<LinkInfo> nextPath = new ArrayList<LinkInfo>(currentPath);
				nextPath.add(new LinkInfo(term, linkType, generic));
				getPathsToTopR(generic, authorisedLinkTypes, genericsR, paths, nextPath);
			}
		}
		
		// Only a term with no generics under any authorised type ends a path. The start term alone
		// never counts, because its path is still empty.
		if (!termHasGenerics && !currentPath.isEmpty()) {
			paths.add(currentPath);
		}
	}
	
	@Override
	public Set<String> getGeneralizedTerms(String term) throws StorageException {
		return (getTerms(term, LinkType.HAS_GENERALIZE));
	}
	
	@Override
	public Set<String> getTerms(String term, LinkType linkType) throws StorageException {
		Set<String> results = new HashSet<String>();
		boolean linkIsVirtual = linkType.isVirtual();
		LinkType realLinkType = linkIsVirtual ? linkType.inverse() : linkType;
		try {
			String fieldName = linkIsVirtual ? "trg" : "src";
			if (!isOpen())
				return (results);
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return (results);
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact( new BytesRef(term)))
				return (results);
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			int docId = -1;
			while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				Document d = indexReader.document(docId);
				if (LinkType.valueOf(d.get("lt")) != realLinkType) 
					continue;
				results.add(linkIsVirtual ? d.get("src") : d.get("trg"));				
			}
			return (results);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}	
	
	public Set<String> getTerms(String term, EnumSet<LinkType> linkTypes) throws StorageException {
		// Union of the linked terms over several link types, resolving each type the same way as
		// the single-type overload. The result is Collections.emptySet, which cannot be modified,
		// when nothing matches.
		Set<String> results = null; 
		try {
			for (LinkType linkType: linkTypes) {
				boolean linkIsVirtual = linkType.isVirtual();
				String fieldName = linkIsVirtual ? "trg" : "src";
				Terms terms = MultiTerms.getTerms(indexReader, fieldName);
				if (terms == null)
					return Collections.emptySet();
				TermsEnum termsEnum = terms.iterator();
				if (!termsEnum.seekExact( new BytesRef(term)))
					continue;
				PostingsEnum prevDocsEnum = null;
				PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
				int docId = -1;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
					Document d = indexReader.document(docId);
					LinkType theLinkType= LinkType.valueOf(d.get("lt")); 
					// The stored type of a virtual link is its inverse, so the comparison uses the
					// type as it is stored.
					if (!(linkIsVirtual ? linkType.inverse() : linkType).equals(theLinkType)) 
						continue;
					if (results == null)
						results = new HashSet<String>();
					results.add(linkIsVirtual ? d.get("src") : d.get("trg"));				
				}
			}
			return (results == null ? Collections.emptySet() : results);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}			
	
	@Override
	public Set<String> getSpeTerms(EnumSet<LinkType> speLinks, String term) throws StorageException {
		return (getSpeTerms(speLinks, null, term));
	}
	
	@Override
	public Set<String> getSpeTerms(EnumSet<LinkType> speLinks, Set<String> allowedTypeNames, String term) throws StorageException {
		try {
			String fieldName = "src";
			Set<String> specifics = new HashSet<String>();
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return (specifics);
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact( new BytesRef(term)))
				return (specifics);
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			int docId = -1;
			while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				Document d = indexReader.document(docId);
				if (!speLinks.contains(LinkType.valueOf(d.get("lt")))) 
					continue;
				if (allowedTypeNames != null && !allowedTypeNames.isEmpty()) {
					String targetType = d.get("trgtype"); 
					if (!allowedTypeNames.contains(targetType))
						continue;
				}
				specifics.add(d.get("trg"));
			}
			return (specifics);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	@Override
	public Set<String> getSpeTermsR(EnumSet<LinkType> speLinks, int maxDepth, String term) throws StorageException {
		Set<String> speTerms = new HashSet<String>();
		int currentDepth = 0;
		Set<String> seen = new HashSet<String>();
		getSpeTermsR(speLinks, maxDepth, term, speTerms, currentDepth, seen);
		return (speTerms);
	}
	
	private void getSpeTermsR(EnumSet<LinkType> speLinks, 
			int maxDepth, String term, Set<String> speTerms, int currentDepth, Set<String> seen) throws StorageException {
		if (currentDepth > maxDepth)
			return;
		// A term already collected or already expanded is not expanded again, which keeps cycles
		// from recursing forever.
		if (speTerms.contains(term))
			return;
		if (seen.contains(term))
			return;
		seen.add(term);
		for (String specific : getSpeTerms(speLinks, term)) {
			getSpeTermsR(speLinks, maxDepth, specific, speTerms, currentDepth + 1, seen);
			speTerms.add(specific);
		}
	}
	
	@Override
	public Set<LinkInfo> getLinkSet(Set<LinkType> speLinks, String term) throws StorageException {
		try {
			String fieldName = "src";
			Set<LinkInfo> links = new HashSet<LinkInfo>();
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return (links);
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact( new BytesRef(term)))
				return (links);
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			int docId = -1;
			while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				Document d = indexReader.document(docId);
				LinkType linkType = LinkType.valueOf(d.get("lt"));
				if (!speLinks.contains(linkType)) 
					continue;
				LinkInfo linkInfo = new LinkInfo(d.get("src"), d.get("srctype"), linkType, Integer.parseInt(d.get("lv")), Integer.parseInt(d.get("nbl")), 
							d.get("trg"), d.get("trgtype"));
				links.add(linkInfo);
			}
			return (links);
		} catch (IOException e) {
			throw new StorageException(e);
		}		
	}
	
	@Override
	public Set<String> getEquTerms(String term) throws StorageException {
		// HAS_EQU and EQU_OF go through getTerms, which resolves either one if it is virtual.
		return (getTerms(term, LinkType.HAS_EQU));
	}
	
	@Override
	public Set<String> getEquOfTerms(String term) throws StorageException {
		return (getTerms(term, LinkType.EQU_OF));
	}	
	
	@Override
	public Set<String> getSpeTerms(String term) throws StorageException {
		// Uses the inherited SPE_ONLY link-type set; the two methods below differ only in the set
		// they pass.
		return (getSpeTerms(SPE_ONLY, term));
	}
	
	public Set<String> getSpeOrSpeSemTerms(String term) throws StorageException {
		return (getSpeTerms(SPE_OR_SPE_SEM, term));
	}	
	
	public Set<String> getSpeSemTerms(String term) throws StorageException {
		return (getSpeTerms(SPE_SEM_ONLY, term));
	}
	
	@Override
	public boolean isTop(String term, EnumSet<LinkType> linkTypes) throws StorageException {
		// term is top if there is no other term pointing to him with one of the linkTypes
		try {
			String fieldName = "trg";
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return false;
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact( new BytesRef(term)))
				return (true);
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			int docId = -1;
			while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				Document d = indexReader.document(docId);
				if (!linkTypes.contains(LinkType.valueOf(d.get("lt")))) 
					continue;
				return (false);
			}
			return (true);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	@Override
	public boolean isMultiParent(String term, EnumSet<LinkType> linkTypes) throws StorageException {
		// term is not a multiparent if there is only one single other term pointing at with one of the linkType.
		try {
			String fieldName = "trg";
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return false;
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact( new BytesRef(term)))
				return (false);
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			int docId = -1;
			int nbParents = 0;
			while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				Document d = indexReader.document(docId);
				if (!linkTypes.contains(LinkType.valueOf(d.get("lt")))) 
					continue;
				nbParents++;
				if (nbParents > 1)
					return (true);
			}
			return (false);
		} catch (IOException e) {
			throw new StorageException(e);
		}		
	}
	
	@Override
	public Set<String> getGenTerms(String term) throws StorageException {
		try {
			String fieldName = "trg";
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return Collections.emptySet();
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact( new BytesRef(term)))
				return Collections.emptySet();
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			Set<String> generics = new HashSet<String>();
			int docId = -1;
			while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				Document d = indexReader.document(docId);
				if (LinkType.valueOf(d.get("lt")) != LinkType.HAS_SPE) 
					continue;
				generics.add(d.get("src"));				
			}
			return (generics);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}	
	
	/**
	 * Streams every distinct value of the "trg" field in the index's term order; TermsEnumWrapper
	 * adapts the enum to an Iterator.
	 */
	public Iterator<String> getTrgTerms() throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "trg");
			if (terms == null)
				return Collections.<String>emptyList().iterator();
			TermsEnum termsEnum = terms.iterator();
			return (new TermsEnumWrapper(termsEnum));
		} catch (IOException e) {
			throw new StorageException(e.getMessage());
		}		
	}
	
	/**
	 * Same as getTrgTerms, over the "src" field.
	 */
	public Iterator<String> getSrcTerms() throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "src");
			if (terms == null)
				return Collections.<String>emptyList().iterator();
			TermsEnum termsEnum = terms.iterator();
			return (new TermsEnumWrapper(termsEnum));
		} catch (IOException e) {
			throw new StorageException(e.getMessage());
		}		
	}	
	
	@Override
	public boolean hasLinks(String srcTerm, String srcType, LinkType linkType, String trgTerm, String trgType) throws StorageException {
		try {
			String fieldName = (srcTerm != null ? "src" : "trg");
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return false;
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact( new BytesRef(srcTerm != null ? srcTerm : trgTerm))) {
				return false;
			}
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			int docId;
			// The stored "lt" string is compared with the link type's toString value.
			String linkTypeStr = (linkType == null ? null : linkType.toString());
			while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				Document document = indexReader.document(docId);
				if ((trgTerm == null || trgTerm.equals(document.get("trg")))
						&& (linkType == null || linkTypeStr.equals(document.get("lt")))
						&& (srcType == null || srcType.equals(document.get("srctype")))
						&& (trgType == null || trgType.equals(document.get("trgtype")))) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Counts incoming links of one type. Unlike the other queries, it throws IOException directly
	 * instead of wrapping it.
	 */
	public int getNbInLinks(String term, LinkType linkType) throws IOException {
		int nbIncomingLinks = 0;
		Terms terms = MultiTerms.getTerms(indexReader, "trg");
		if (terms == null)
			return nbIncomingLinks;
		TermsEnum termsEnum = terms.iterator();
		if (termsEnum.seekExact( new BytesRef(term))) {
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			int docId = -1;
			while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				Document d = indexReader.document(docId);
				if (LinkType.valueOf(d.get("lt")) != linkType) 
					continue;
				nbIncomingLinks++;
			}						
		}
		return (nbIncomingLinks);
	}
	
	@Override
	public Iterator<LinkInfo> getLinks(String term, LinkType linkType) throws StorageException {
		Set<LinkType> linkTypes = new HashSet<LinkType>();
		linkTypes.add(linkType);
		LinkDirection linkDirection = linkType.isVirtual() ? LinkDirection.INCOMING : LinkDirection.OUTGOING;
		GetLinksConfig config = new GetLinksConfig(linkDirection, term, linkType.isVirtual() ? linkType.inverse() : linkType);
		return getLinks(config);
	}
	
	@Override
	public String getTrgTermType(String term) throws StorageException {
		return getTermType(term, true);
	}
	
	@Override
	public String getSrcTermType(String term) throws StorageException {
		return getTermType(term, false);
	}
	
	/**
	 * Takes the type from the first posting, the lowest doc id, so if a term is stored with
	 * different types, that document's type wins. Returns null when the field, the term or any
	 * posting is missing.
	 */
	private String getTermType(String term, boolean wantTargetType) throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, wantTargetType ? "trg" : "src");
			if (terms == null)
				return (null);
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact( new BytesRef(term)))
				return (null);
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			int docId;
			if ((docId = docsEnum.nextDoc()) == DocIdSetIterator.NO_MORE_DOCS)
				return (null);
			Document document = indexReader.document(docId);
			return (document.get(wantTargetType ? "trgtype" : "srctype"));
		} catch (IOException e) {
			throw new StorageException(e);
		}		
	}		

	@Override
	public Map<String, Integer> getStatistics() throws StorageException {
		Map<String, Integer> linkType2cnt = new HashMap<String, Integer>();
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "lt");
			if (terms == null)
				return (linkType2cnt);
			TermsEnum termsEnum = terms.iterator();			
			BytesRef linkTypeBR;
			while ((linkTypeBR = termsEnum.next()) != null) {
				String linkType = linkTypeBR.utf8ToString();
				linkType2cnt.put(linkType, termsEnum.docFreq());				
			}
			return (linkType2cnt);
		} catch (IOException e) {
			throw new StorageException(e);
		}				
	}
	
	@Override
	public boolean hasLinks(String term, LinkType linkType) throws StorageException {
		try {
			// For a virtual type it looks the term up in "trg" and compares against the inverse
			// type, which is how such links are stored.
			String fieldName = (!linkType.isVirtual() ? "src" : "trg");
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return false;
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact( new BytesRef(term))) {
				return false;
			}
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			int docId;
			while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				Document document = indexReader.document(docId);
				if (linkType == null || (linkType.isVirtual() ? linkType.inverse() : linkType) == LinkType.valueOf(document.get("lt"))) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			throw new StorageException(e);
		}			
	}
	
	@Override
	public boolean hasLinkR(String srcTerm, LinkType linkType, String trgTerm) throws StorageException {
		return (hasLinkR(srcTerm, linkType, trgTerm, new HashSet<String>()));
	}
	
	/**
	 * Depth-first search along links of one type, with visited stopping cycles. Each step first
	 * checks that trgTerm has any link of the inverse type. For a virtual type, getLinks returns
	 * links as stored, so the next hop is the link's source instead of its target.
	 */
	private boolean hasLinkR(String srcTerm, LinkType linkType, String trgTerm, Set<String> visited) throws StorageException {
		if (!visited.add(srcTerm))
			return false;
		if (!hasLinks(trgTerm, linkType.inverse()))
			return false;
		Iterator<LinkInfo> linkIter = getLinks(srcTerm, linkType);
		while (linkIter.hasNext()) {
			LinkInfo link = linkIter.next();
			String nextTrg = link.getTargetTerm();
			if (linkType.isVirtual())
				nextTrg = link.getSourceTerm();
			if (nextTrg.equals(trgTerm))
				return true;
			if (hasLinkR(nextTrg, linkType, trgTerm, visited))
				return true;			
		}
		return false;	
	}

	@Override
	public Iterator<LinkInfo> getCoocLinks(Set<String> ltypes, int ivalueThreshold) throws StorageException {
		return getLinks(LinkType.HAS_COOC, ltypes, ivalueThreshold);	
	}	
	
	@Override
	public Iterator<LinkInfo> getSpeLinks(Set<String> termTypes, int ivalueThreshold) throws StorageException {
		return getLinks(LinkType.HAS_SPE, termTypes, ivalueThreshold);
	}	
	
	/**
	 * Counts target terms that have more than one incoming link of the type. It counts links, not
	 * distinct sources. Passing the previous postings back in lets Lucene reuse the enum across
	 * terms.
	 */
	public int getIncomingCounts(LinkType linkType) throws StorageException {
		int nbMultiParents = 0;
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "trg");
			if (terms == null)
				return nbMultiParents;
			TermsEnum termsEnum = terms.iterator();
			PostingsEnum prevDocsEnum = null;
			BytesRef text = null;
			while ((text = termsEnum.next()) != null) {
				PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
				int nb = 0;
				String term = null;
				int docId;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
					Document d = indexReader.document(docId);
					// Every posting of the current "trg" term holds that term, so after the loop
					// this is the current target term.
					term = d.get("trg");
					if (linkType == LinkType.valueOf(d.get("lt"))) 
						nb++;
				}
				if (nb > 1) {
					nbMultiParents++;
					getMostGenTermsR(term);
				}
					
				prevDocsEnum = docsEnum;
			}
			return (nbMultiParents);
		} catch (IOException e) {
			throw new StorageException(e);
		}		
	}

	@Override
	public Iterator<LinkInfo> getLinks(LinkType linkType, Set<String> termTypes, int ivalueThreshold) throws StorageException {
		try {
			String fieldName = "lt";
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			if (terms == null)
				return Collections.<LinkInfo>emptyList().iterator();
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact( new BytesRef(linkType.name()))) {
				return Collections.<LinkInfo>emptyList().iterator();
			}
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
			LinkDirection linkDirection = null;
			String term = "";			
			GetLinksConfig config = new GetLinksConfig(linkDirection, term, linkType);
			config.setTargetTermTypes(termTypes);
			config.setThreshold(ivalueThreshold);
			return new LinkInfoIterator(docsEnum, config);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}	
	
	public  Iterator<LinkInfo> getLinks(LinkType linkType) throws StorageException {
		return (getLinks(linkType, null, -1));
	}	
	
	/**
	 * Runs a conjunctive query on "src" and "lt" and loads every hit's target into a list. It asks
	 * for up to 1000000000 hits, so it can use a lot of memory.
	 */
	private Iterator<String> getTrgTerms_MemoryIntensive(String srcTerm, String linkType) throws StorageException
	{
		List<String> trgTerms = Collections.emptyList();
		try {
			BooleanQuery.Builder bq = new BooleanQuery.Builder();
			Term srcTermTerm = new Term("src", srcTerm);
			bq.add(new TermQuery(srcTermTerm), BooleanClause.Occur.MUST);
			Term linkTypeTerm = new Term("lt", linkType);		
			bq.add(new TermQuery(linkTypeTerm), BooleanClause.Occur.MUST);

			// this can be slow
		    TopDocs topDocs = indexSearcher.search(bq.build(), 1000000000);
			if ( topDocs.totalHits.value <= 0)
				return (trgTerms.iterator());
			ScoreDoc [] scoreDocs = topDocs.scoreDocs;
			trgTerms = new ArrayList<String>(scoreDocs.length);
			for ( int i = 0 ; i < scoreDocs.length ; i ++ ) {
				ScoreDoc sd = scoreDocs[i];
				Document d = indexReader.document(sd.doc);
				trgTerms.add(d.get("trg"));
			}
		} catch( IOException e ) {
			throw new StorageException( "error ... " );
		}
		return trgTerms.iterator();
	}
	
	/**
	 * Iterates the links in one or two postings lists with one match of lookahead. docId and
	 * document hold the pending match, and next builds a LinkInfo from it before advancing. After
	 * the first postings are used up, it reads the second ones once. Links from the second
	 * postings are reported with source and target swapped, so a BOTH search on x turns a stored
	 * link y->x into x->y.
	 */
	public class LinkInfoIterator implements Iterator<LinkInfo> {
		GetLinksConfig config = null;
		protected PostingsEnum docsEnum = null;
		protected PostingsEnum docsEnum2 = null;
		protected boolean hasNext = false;
		protected boolean startedSecondEnum = false;
		protected int docId = -1;
		protected Document document = null;		
		
		void advance() {
			try {
				nextDoc();
				// startedSecondEnum makes the switch happen once. The reset docId makes no stale
				// match from the first postings remain.
				if (!hasNext && docsEnum2 != null && !startedSecondEnum) {
					docsEnum = docsEnum2;
					startedSecondEnum = true;
					docId = -1;
					nextDoc();
				}				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Moves to the next document that passes every filter in order: link type, term type at
		 * the far end, value threshold, then the config's anti-link check. hasNext is cleared
		 * first, so running out of postings leaves it false.
		 */
		private void nextDoc() throws NumberFormatException, IOException {
			hasNext = false;
			if (docsEnum == null)
				return;
			LinkDirection linkDirection = config.getLinkDirection();
			Set<String> allowedTargetTermTypes = config.getTargetTermTypes();
			String searchTerm = config.getSrcTerm();
			while (((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)) {
				document = indexReader.document(docId);
				LinkType linkType = LinkType.valueOf(document.get("lt")); 
				// An empty link-type collection in the config admits every type.
				if (!config.getLinkTypes().isEmpty() && !config.getLinkTypes().contains(linkType)) 
					continue;

				String srcTerm = document.get("src");
				String trgTerm = document.get("trg");
				String srcType = document.get("srctype");
				String trgType = document.get("trgtype");
				
				// check the target term type if there is one...
				if (config.getTargetTermTypes() != null && !config.getTargetTermTypes().isEmpty()) {
					boolean discardLink = false;
					// A null direction, from the type-wide getLinks, keeps the link when either
					// the source type or the target type is allowed.
					if (linkDirection == null) {
						if (!config.getTargetTermTypes().contains(document.get("trgtype"))
								&& !config.getTargetTermTypes().contains(document.get("srctype")))
							discardLink = true;
					} else if (linkDirection == LinkDirection.BOTH) {
						// For BOTH, the far end is the target when the searched term is the
						// source, otherwise the source.
						if (searchTerm.equals(srcTerm)) {
							if (!allowedTargetTermTypes.contains(trgType))
								discardLink = true;								
						} else if (!allowedTargetTermTypes.contains(srcType))
							discardLink = true;
					} else if (linkDirection == LinkDirection.OUTGOING) {
						if (!allowedTargetTermTypes.contains(trgType))
							discardLink = true;
					} else if (config.getLinkDirection() == LinkDirection.INCOMING) {
						if (!allowedTargetTermTypes.contains(srcType))
							discardLink = true;								
					}
					if (discardLink)
						continue;
				}

				// check the ivalue threshold if there is one...
				int iValue = config.getThreshold();
				// -1 turns the check off. SIMILARITY compares "lv" and any other value type
				// compares "nbl". Example: threshold 3 with a stored value of 2 skips the link.
				if (iValue != -1) {
					int foundiValue = -1;
					if (config.getLinkValueType() == LinkValueType.SIMILARITY)
						foundiValue = Integer.parseInt(document.get("lv"));
					else
						foundiValue = Integer.parseInt(document.get("nbl"));
					if (foundiValue < iValue)
						continue;
				}
								
				// check if it's anti-linked if needed...
				if (!config.isAntiLinked(srcTerm, trgTerm)) {
					hasNext = true;
					break;
				} 
			}			
		}
		
		LinkInfoIterator(PostingsEnum docsEnum) throws StorageException {
			this.docsEnum = docsEnum;
			advance();
		}
		
		LinkInfoIterator(PostingsEnum docsEnum, GetLinksConfig config) throws StorageException {
			this.docsEnum = docsEnum;
			this.config = config;
			advance();
		}

		LinkInfoIterator(PostingsEnum docsEnum, PostingsEnum docsEnum2, GetLinksConfig config) throws StorageException {
			this.docsEnum = docsEnum;
			this.docsEnum2 = docsEnum2;
			this.config = config;
			advance();
		}
		
		@Override
		public boolean hasNext() {
			return hasNext;
		}
		@Override
		public LinkInfo next() {
			LinkInfo linkInfo = null;
			try {
				Document d = indexReader.document(docId);
				if (startedSecondEnum) {
					// Links from the second postings were found through their target, so the ends
					// are swapped and the searched term comes out as the source.
					linkInfo = new LinkInfo(d.get("trg"), d.get("trgtype"), LinkType.valueOf(d.get("lt")), Integer.parseInt(d.get("lv")),
						Integer.parseInt(d.get("nbl")), d.get("src"), d.get("srctype"));
				} else {
					linkInfo = new LinkInfo(d.get("src"), d.get("srctype"), LinkType.valueOf(d.get("lt")), Integer.parseInt(d.get("lv")),
						Integer.parseInt(d.get("nbl")), d.get("trg"), d.get("trgtype"));
				}
				// Advancing after the LinkInfo is built means hasNext already reflects the
				// following match when next returns.
				advance();				
			} catch (IOException e) {
				e.printStackTrace();
			}
			return (linkInfo);
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
