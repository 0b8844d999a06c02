/*
 * Reads co-occurrence (LinkType.HAS_COOC) links from a link store under the context's storage
 * directory and answers queries on them: the links touching a term, every term reachable through
 * them, the strongest n links of one term or of the whole store, and a link count. Each query
 * method first opens the shared LinkReaderLucene if it is still null, so the first query creates
 * it and all later queries on the same instance reuse it. Per-term queries make two passes with
 * GetLinksConfig, incoming then outgoing. The top-n queries keep a bounded sorted set and replace
 * its last element when a stronger link arrives.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class CoocModel {
	
	public CategoryBuilderContext context;
	private CategoryBuilderParams.CategoryParams params;
	/**
	 * Read from the context at construction; together with dirname it locates the store that the
	 * lazily created reader opens.
	 */
	private String STORAGE_DIR = null;
	private String dirname = "link";
	/**
	 * Null until the first query opens it on demand, then reused by every later query.
	 */
	private LinkReaderLucene linkReader;
	
	public CoocModel(CategoryBuilderContext context) {
		this.context = context;
		STORAGE_DIR = context.getStorageDir();
		this.params = context.getCategoryParams();
	}
	public CoocModel(CategoryBuilderContext context, String dirname) {
		this.context = context;
		STORAGE_DIR = context.getStorageDir();
		this.params = context.getCategoryParams();
		this.dirname = dirname;
	}
	public CategoryBuilderContext getContext() {
		return context;
	}

	/**
	 * Replaces only the context reference; STORAGE_DIR and params keep the values read at
	 * construction, and a reader already opened keeps reading the old store.
	 */
	public void setContext(CategoryBuilderContext context) {
		this.context = context;
	}
	
	/**
	 * One co-occurrence link as seen from a term: term and otherTerm are its two ends, value its
	 * i-value, and nbLinks a count that the three-argument constructor sets to -1.
	 */
	static class CoocLink {
		String term;
		String otherTerm;
		int value;
		int nbLinks;
		
		CoocLink(String term, int value, int nbLinks,  String otherTerm) {
			this.term = term;
			this.value = value;
			this.nbLinks = nbLinks;
			this.otherTerm = otherTerm;
		}
		CoocLink(String term, int value, String otherTerm) {
			this(term, value, -1, otherTerm);
		}
		/**
		 * Higher values come first, and equal values fall back to otherTerm in reverse
		 * alphabetical order, e.g. (x,5,"b") before (x,5,"a") before (x,3,"z").
		 */
		public static final Comparator<CoocLink> BY_DESCENDING_VALUE = new Comparator<CoocLink>() {
			public int compare(CoocLink term1, CoocLink term2) {
				int freqDiff = term2.value-term1.value;
				return freqDiff != 0 ? freqDiff : term2.otherTerm.compareTo(term1.otherTerm);
			}
		};
		/**
		 * Hashes the same three fields that equals compares and leaves nbLinks out, so links that
		 * differ only in nbLinks are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((otherTerm == null) ? 0 : otherTerm.hashCode());
			result = prime * result + ((term == null) ? 0 : term.hashCode());
			result = prime * result + value;
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CoocLink other = (CoocLink) obj;
			if (otherTerm == null) {
				if (other.otherTerm != null)
					return false;
			} else if (!otherTerm.equals(other.otherTerm))
				return false;
			if (term == null) {
				if (other.term != null)
					return false;
			} else if (!term.equals(other.term))
				return false;
			if (value != other.value)
				return false;
			return true;
		}
		@Override
		public String toString() {
			return "CoocLink [term=" + term + ", otherTerm=" + otherTerm
					+ ", value=" + value + ", nbCoocs=" + nbLinks + "]";
		}
	}
	
	// get all cooc links which have the given term as source or target
	List<CoocLink> getCoocLinks(String term) throws StorageException {
		// The incoming pass records the link's target as term and its source as otherTerm, and the
		// outgoing pass does the reverse, so the two passes swap which stored end goes into term.
		if (linkReader == null) {
			linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
			linkReader.open();
		}
		List<CoocLink> coocs = new ArrayList<CoocModel.CoocLink>();
		
		GetLinksConfig config_in = new GetLinksConfig(GetLinksConfig.LinkDirection.INCOMING, term, LinkType.HAS_COOC);
		Iterator<LinkInfo> it1 = linkReader.getLinks(config_in);
		while (it1.hasNext()) {
			LinkInfo info = it1.next();
			coocs.add(new CoocLink(info.getTargetTerm(), info.getiValue(), info.getSourceTerm()));
		}
		
		GetLinksConfig config_out = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING, term, LinkType.HAS_COOC);
		Iterator<LinkInfo> itOut = linkReader.getLinks(config_out);
		while (itOut.hasNext()) {
			LinkInfo info = itOut.next();;
			coocs.add(new CoocLink(info.getSourceTerm(), info.getiValue(), info.getTargetTerm()));
		}
		
		return coocs;
	}
	
	// get all terms which are linked by cooc links
	public TreeSet<String> getConnectedTerms(String term) throws StorageException {
		// The sorted set doubles as the traversal's visited set, so the result comes back in
		// natural String order and includes the starting term.
		TreeSet<String> connected = new TreeSet<String>();
		getConnectedTermsR(term, connected);
		return connected;
	}

	private void getConnectedTermsR(String term, TreeSet<String> connected) throws StorageException {
		if (linkReader == null) {
			linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
			linkReader.open();
		}
		// Marks the root; in recursive calls the caller has already added the term, so this add
		// changes nothing.
		connected.add(term);
		
		GetLinksConfig config_in = new GetLinksConfig(GetLinksConfig.LinkDirection.INCOMING, term, LinkType.HAS_COOC);
		Iterator<LinkInfo> it1 = linkReader.getLinks(config_in);
		while (it1.hasNext()) {
			LinkInfo info = it1.next();
			String src = info.getSourceTerm();
			// add returns false for a term already visited, which stops the recursion on cycles
			// and expands each term once; both directions are followed, so links a->b and c->b,
			// started from a, yield {a, b, c}.
			if (connected.add(src)) {
				getConnectedTermsR(src, connected);
			}
		}
		
		GetLinksConfig config_out = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING, term, LinkType.HAS_COOC);
		Iterator<LinkInfo> itOut = linkReader.getLinks(config_out);
		while (itOut.hasNext()) {
			LinkInfo info = itOut.next();;
			String trg = info.getTargetTerm();
			if (connected.add(trg)) {
				getConnectedTermsR(trg, connected);
			}
		}
	}
	
	/**
	 * Returns the reader's getNbLinks count for the opened directory; no link type is passed.
	 */
	public int getNbCoocLinks() throws StorageException {
		if (linkReader == null) {
			linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
			linkReader.open();
		}
		return linkReader.getNbLinks();
	}
	
	// get the cooc links which have the given term as source or target
	// and return the n best such links from the greatest i-value
	public List<CoocLinkInfo> getNBestCoocLinks(String term, int nBest) throws StorageException {
		if (linkReader == null) {
			linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
			linkReader.open();
		}
		// The set is ordered by CoocLinkInfo.BY_DESCENDING_VALUE, so last() is the weakest link
		// kept. nBest must be at least 1: with 0 or less the first link reaches last() on an empty
		// set, which throws NoSuchElementException.
		ConcurrentSkipListSet<CoocLinkInfo> topCoocs = new ConcurrentSkipListSet<CoocLinkInfo>(CoocLinkInfo.BY_DESCENDING_VALUE);
		
		GetLinksConfig config_in = new GetLinksConfig(GetLinksConfig.LinkDirection.INCOMING, term, LinkType.HAS_COOC);
		Iterator<LinkInfo> it1 = linkReader.getLinks(config_in);
		while (it1.hasNext()) {
			LinkInfo info = it1.next();
			if (topCoocs.size() < nBest) {
				topCoocs.add(new CoocLinkInfo(info.getTargetTerm(), info.getiValue(), info.getNbLinks(), info.getSourceTerm()));
			}
			else {
				// A new link enters only if its i-value is strictly greater than the weakest kept
				// one, so on a tie the earlier link stays. With nBest 2 and kept values 5 and 3, a
				// value of 4 evicts 3, leaving 5 and 4; a second 4 is then rejected.
				CoocLinkInfo last = topCoocs.last();
				if (last.getiValue() < info.getiValue()) {
					topCoocs.remove(last);
					topCoocs.add(new CoocLinkInfo(info.getTargetTerm(), info.getiValue(), info.getNbLinks(), info.getSourceTerm()));
				} 
			}
		}
		
		// The outgoing pass fills the same set, so the n best are chosen across both directions
		// together.
		GetLinksConfig config_out = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING, term, LinkType.HAS_COOC);
		Iterator<LinkInfo> itOut = linkReader.getLinks(config_out);
		while (itOut.hasNext()) {
			LinkInfo info = itOut.next();;
			if (topCoocs.size() < nBest) {
				topCoocs.add(new CoocLinkInfo(info.getSourceTerm(), info.getiValue(), info.getNbLinks(), info.getTargetTerm()));
			}
			else {
				CoocLinkInfo last = topCoocs.last();
				if (last.getiValue() < info.getiValue()) {
					topCoocs.remove(last);
					topCoocs.add(new CoocLinkInfo(info.getSourceTerm(), info.getiValue(), info.getNbLinks(), info.getTargetTerm()));
				} 
			}
		}
		// Copies the set in its comparator order.
		return new ArrayList<CoocLinkInfo>(topCoocs);
	}
	
	// return the target terms of the n best cooc links of the given term
	public List<String> getNBestCoocTerms(String leadTermForm, int nBestCoocs) throws StorageException {
		List<String> bestCoocTerms = new ArrayList<String>();
		for (CoocLinkInfo link : getNBestCoocLinks(leadTermForm, nBestCoocs)) {
			bestCoocTerms.add(link.getTargetTerm());
		}
		return bestCoocTerms;
	}
	
	// get the n best such cooc links from the greatest i-value
	List<CoocLinkInfo> getNBestCoocLinks(int nBest) throws StorageException {
		// Same bounded top-n selection as the per-term version, but over every HAS_COOC link in
		// the store, with source and target kept in their stored roles.
		Comparator<LinkInfo> comp = CoocLinkInfo.BY_DESCENDING_VALUE;
		ConcurrentSkipListSet<CoocLinkInfo> topCoocs = new ConcurrentSkipListSet<CoocLinkInfo>(comp);
		if (linkReader == null) {
			linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
			linkReader.open();
		}
		Iterator<LinkInfo> it1 = linkReader.getLinks(LinkType.HAS_COOC);
		while (it1.hasNext()) {
			LinkInfo info = it1.next();
			if (topCoocs.size() < nBest) {
				topCoocs.add(new CoocLinkInfo(info.getSourceTerm(), info.getiValue(), info.getNbLinks(),  info.getTargetTerm()));
			}
			else {
				LinkInfo last = topCoocs.last();
				if (last.getiValue() < info.getiValue()) {
					topCoocs.remove(topCoocs.last()); // remove the link with the lowest i-value
					topCoocs.add(new CoocLinkInfo(info.getSourceTerm(), info.getiValue(), info.getNbLinks(),  info.getTargetTerm()));
				} 
			}
		}
		return new ArrayList<CoocLinkInfo>(topCoocs);
	}

}
