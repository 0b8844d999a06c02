/*
 * Reads a Lucene index in which each document holds one lead term group: a lead form, its type and
 * count values stored as strings, plus term vectors over the "term", "type" and "nboccs" fields
 * for the group's members. open() must run first, because it sets indexReader, which nearly every
 * method uses. open() also decides, from the follow-entry count, whether getLeadTerm answers from
 * a full set of follow forms or from a bounded access-ordered follow-to-lead cache. Point lookups
 * seek a TermsEnum on the "leadterm", "term" or "leadtermType" field, take the first matching
 * document and read its stored fields. Bulk methods scan every live document or the lead term
 * dictionary to build paged top-frequency lists, type maps and wildcard query results.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.InfoCacheManager;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class LeadTermMappingReaderLucene {
	
	private static final Logger log = LogManager.getLogger(LeadTermMappingReaderLucene.class.getName());

	/**
	 * Upper bound on the capacity of the follow-to-lead cache; open() uses min(follow entries,
	 * this value).
	 */
	protected static final int CACHE_MAX_SIZE=5000000 ;
	/**
	 * open() loads all follow forms into a set only when the follow-entry count is strictly
	 * between MAX_FOLLOW_TERMS_TO_USE_CACHE and this value; any other count selects the bounded
	 * cache.
	 */
	protected static final int MAX_FOLLOW_TERMS_TO_LOAD_IN_SET=10000000 ;
	protected static final int MAX_FOLLOW_TERMS_TO_USE_CACHE=100000 ;

	/**
	 * Capacity of term2typeCache; past it the least recently used pair is evicted.
	 */
	protected static final int TERMTYPEPAIR_CACHE_MAX_SIZE=100000 ;

	protected StorageManagerLucene parent = null;

	/**
	 * Subdirectory under the parent's storage path; setIndexName must be called before open() to
	 * have any effect.
	 */
	protected String dirName=StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME ;
	
	/**
	 * When set through setDirectory before open(), open() reuses it and does not open the
	 * filesystem path itself.
	 */
	protected Directory directory = null;

	protected DirectoryReader indexReader = null;

	/**
	 * Created on the first query by ensureSearcher over the current indexReader.
	 */
	protected IndexSearcher searcher = null;
	
	/**
	 * Non-null only when open() chose set mode. getLeadTerm then returns any form missing from the
	 * set unchanged, without touching the index.
	 */
	protected Set<String> follows=null;
	/**
	 * Non-null only in cache mode; after a successful open() exactly one of follows and
	 * mapFollow2Lead is set. Maps a queried form to its lead, or to itself when it has no other
	 * lead.
	 */
	protected Map<String, String> mapFollow2Lead=null ;
	/**
	 * Keyed by the form passed to getLeadTermTypePair and filled only on index hits. Wrapped as a
	 * synchronized access-ordered map.
	 */
	protected Map<String, TermTypePair> term2typeCache=null ;

	protected CategoryReaderLucene categoryReader=null ;
	protected CategoryReaderLucene.InCategoryFlagsCache inCategoryFlagsCache = null ;

	public LeadTermMappingReaderLucene(StorageManagerLucene parent) {
		this.parent = parent;
	}	

	public void setDirectory(Directory dir) throws StorageException {
		directory=dir;
	}
	
	public void setIndexName(String indexName) {
		dirName=indexName ;
	}
	
	public void open() throws StorageException {
		// The path is only opened when no Directory was injected, but it is always used in the
		// error message.
		Path path = Paths.get(parent.getStoragePath(), dirName);
		try {
			if(directory==null){
				directory = FSDirectory.open(path);
			}
			setIndexReader(DirectoryReader.open(directory));
			// The sum of per-term document frequencies on the "term" field, cast to int; it counts
			// (form, group) pairs rather than distinct forms.
			final int nbFollowTerms=(int) getNbFollowTerms() ;
			log.debug("LeadTermMappingReader: total number of follows is "+nbFollowTerms);
      // Example: 500,000 follow entries lie between 100,000 and 10,000,000, so every form is
      // loaded into a set. 50,000 entries give a cache of 50,000, and 20,000,000 entries give a
      // cache capped at 5,000,000.
      if (nbFollowTerms>MAX_FOLLOW_TERMS_TO_USE_CACHE && nbFollowTerms<MAX_FOLLOW_TERMS_TO_LOAD_IN_SET) { //adequate number for reading in set
        Date date=new Date() ;
        follows = getFollowTerms();
        log.debug("LeadTermMappingReader: load only real follow terms: " + follows.size() + " completed in " + TimeUtil.getElapsedTime(date));
      } else { //otherwise use a bounded cache
        // With zero follow entries the capacity is 0, so removeEldestEntry evicts every entry
        // right after it is put and the cache stays empty.
        final int cache = (nbFollowTerms>(CACHE_MAX_SIZE))? (CACHE_MAX_SIZE):nbFollowTerms ;
        log.debug("LeadTermMappingReader: use cache of size : " + cache);
        // The true third argument makes the LinkedHashMap access-ordered, so removeEldestEntry
        // drops the least recently read or written entry once the size passes the cap.
        mapFollow2Lead = Collections.synchronizedMap(new LinkedHashMap<String, String>(cache, 0.75f, true) {
          private static final long serialVersionUID = 1L;
          @Override
          protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > cache;
          }
        });
      }
			int term2typeCacheSize=(TERMTYPEPAIR_CACHE_MAX_SIZE) ;
			// Same LRU construction as the follow cache, bounded at TERMTYPEPAIR_CACHE_MAX_SIZE.
			term2typeCache   = Collections.synchronizedMap(
				new LinkedHashMap<String,TermTypePair>(TERMTYPEPAIR_CACHE_MAX_SIZE, 0.75f, true) {

					private static final long serialVersionUID = 1L;
					@Override
					protected boolean removeEldestEntry(Map.Entry<String,TermTypePair> eldest) {
						return (size() > term2typeCacheSize);
					}
				}
			);
		} catch (IOException e) {
			// The IOException is not attached to the StorageException; only the path is reported.
			throw new StorageException("error while opening "+path) ;
		}
		// Keeps one lead-field TermsEnum that getFollowTerms(String) and getFollowTermsWithType
		// reuse, so its seek position carries over between calls.
		leadFollowMapTermsEnum_byLead=getLeadFollowMapTermsEnum_byLead() ;
		log.debug("LeadTermMapping lucene index opened");
		return ;
	}
	
	public void close() throws StorageException
  {
    log.debug("LeadTermMapping lucene index closed");
    try
    {
      // Only the reader is closed; the directory, searcher and caches stay referenced by this
      // object.
      if (indexReader != null)
      {
        indexReader.close();
      }
      return;
    } catch (IOException e)
    {
      throw new StorageException("error while closing "
          + File.separatorChar + StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
    }
  }

  public boolean isOpen() {
		return indexReader!=null ;
	}

	public void setIndexReader(DirectoryReader indexReader) {
		this.indexReader = indexReader;
	}
	public DirectoryReader getIndexReader() {
		return indexReader ;
	}
	
	/**
	 * numDocs counts live documents only. Since each document is one lead term group, this and the
	 * next two methods all return that same count.
	 */
	public int getNbLeadFollowGroups()
	{
		return indexReader.numDocs();
	}

  public int getNbLiveDocs()
  {
    return indexReader.numDocs();
  }
  
  public long getNbLeadAndForcedTerms()
  {
    return indexReader.numDocs();
  }
	
  /**
   * Example: if form "a" occurs in 2 groups and "b" in 1, the result is 3. When the index has no
   * "term" field the result is 0.
   */
  public long getNbFollowTerms() throws StorageException
  {
    Terms follows = getFollowTerms_Terms();
    try
    {
      if(follows==null) {
        return 0;
      } else {
        return follows.getSumDocFreq();
      }
    } catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }

	private Terms getFollowTerms_Terms() throws StorageException {
		Terms follows;
		try {
			// MultiTerms merges the per-segment term dictionaries into one view; it yields null
			// when no segment has the field.
			follows =MultiTerms.getTerms(indexReader,"term");
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
		return follows;
	}

	public Set<String> getFollowTerms() throws StorageException
	{
		// The set is pre-sized with the follow-entry sum, which is at least the number of distinct
		// forms added below.
		int nbfollowterms=(int) getNbFollowTerms();
		Set<String> followTerms=new HashSet<String>(nbfollowterms);
		Terms follows =getFollowTerms_Terms();
		try {
			if (follows!=null) 	{
				BytesRef follow;
				TermsEnum followEnum=follows.iterator();
				// Each distinct value of the "term" field is added once, in the dictionary's byte
				// order.
				while (( follow=followEnum.next())!=null) { 
					followTerms.add(follow.utf8ToString());
				}
			}
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
		return followTerms;
	}

	public TermTypePair getLeadTermTypePair(String leadOrFollow) throws StorageException {
		// Delegates with pseudo-term tagging enabled, so a form found nowhere gets the type
		// "Unknown" and a logged warning.
		return getLeadTermTypePair(leadOrFollow,false) ;
	}

	public TermTypePair getLeadTermTypePair(String leadOrFollow, boolean isDisablePseudoTermTagging) throws StorageException {
		try {
			// A cache hit returns the pair stored by an earlier index lookup, keyed by the form as
			// queried.
			if (term2typeCache!=null && term2typeCache.containsKey(leadOrFollow)) {
				return term2typeCache.get(leadOrFollow) ;
			}
			final TermsEnum termEnum = getLeadFollowMapTermsEnum_byLead();
			// A missing "leadterm" field returns null here, before any follow lookup is tried.
			if (termEnum==null) { return null; }
			TermTypePair leadtermTypePair=getTermTypePair(leadOrFollow,termEnum);
			// A form that is itself a lead yields its own form and type from its group document.
			if (leadtermTypePair!=null) {
				return leadtermTypePair ;
			}
			//not a lead term, try a follow term
			leadtermTypePair=getTermTypePair(leadOrFollow,getLeadFollowMapTermsEnum_byFollow());
			if (leadtermTypePair==null) {
				// When tagging is disabled, the fallback pair carries a null type and no warning
				// is logged.
				if (isDisablePseudoTermTagging) {
					leadtermTypePair = new TermTypePair(leadOrFollow,null);
				} else {
					log.warn("getLeadTermTypePair error: form not found ("+leadOrFollow+")");
					leadtermTypePair = new TermTypePair(leadOrFollow,"Unknown");
				}
			}
			return leadtermTypePair ;
		} catch (Exception e) {
			// Any exception is wrapped here, including a runtime failure from a null enum on the
			// follow field.
			throw new StorageException("getLeadTermTypePair",e);
		}
	}

	private TermTypePair getTermTypePair(String term, TermsEnum leadTermsEnum) throws IOException {
		// seekExact positions the shared enum on the exact form. Only the first posting is used,
		// so a form listed in several groups resolves to the lowest-numbered document.
		if (leadTermsEnum.seekExact(new BytesRef(term))) {
			PostingsEnum docsEnum=null;
			final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
			int docId;
			if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
				final Document d = indexReader.document(docId);
				String type=getLeadTermType_fromDocument(d);
				String leadTermForm=getLeadTermForm_fromDocument(d);
				TermTypePair pair=new TermTypePair(leadTermForm,type);
				// Only hits are cached; misses are recomputed on every call.
				if (term2typeCache!=null) {
					term2typeCache.put(term, pair) ;
				}
				return pair ;
			}
		}
		return null ;
	}

  public List<String> getLeadTermType(List<String> leadTerms) throws StorageException
  {
    // The result has the same size and order as the input, with null at each position whose lead
    // or type was not found.
    List<String> types = new ArrayList<String>(leadTerms.size());
    String typeName = null;
    try
    {
      // One enum is reused for every seek in the loop, avoiding a new merged view per term.
      final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();
      for (String leadTerm : leadTerms)
      {
        typeName = null;
        if (leadTermsEnum.seekExact(new BytesRef(leadTerm)))
        {
          PostingsEnum docsEnum = null;
          final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
          int docId;
          if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
          {
            final Document d = indexReader.document(docId);
            typeName = getLeadTermType_fromDocument(d);
          } else
          {
            log.warn("no type in leadterm mapping for \"" + leadTerm + "\"");
          }
        } else
        {
          log.warn("no entry found in leadterm mapping for \"" + leadTerm + "\"");
        }
        // typeName is reset at the top of each iteration, so a miss never inherits the previous
        // term's type.
        types.add(typeName);
      }
      return types;
    } catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }

  public TermInfo getLeadTermInfo(String leadTerm) throws StorageException
  {
    // An empty TermInfo, not null, is returned when the lead is not found.
    TermInfo termInfo = new TermInfo();
    try
    {
      final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();
      if (leadTermsEnum!=null && leadTermsEnum.seekExact(new BytesRef(leadTerm)))
      {
        PostingsEnum docsEnum = null;
        final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          final Document d = indexReader.document(docId);
          // The package-private overload assembles counts and follow terms from the group
          // document.
          termInfo = getLeadTermInfo(d, docId);
        } else
        {
          log.warn("no entry found in leadterm mapping for \"" + leadTerm + "\"");
        }
      } else
      {
        log.warn("no entry found in leadterm mapping for \"" + leadTerm + "\"");
      }
      return termInfo;
    } catch (IOException e)
    {
      // Unlike its siblings, this keeps the IOException as the cause.
      throw new StorageException(e);
    }
  }

  public String getLeadTermType(String leadTerm) throws StorageException
  {
    try
    {
      final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();
      if (leadTermsEnum!=null && leadTermsEnum.seekExact(new BytesRef(leadTerm)))
      {
        PostingsEnum docsEnum = null;
        final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          final Document d = indexReader.document(docId);
          final String typeName = getLeadTermType_fromDocument(d);
          // A document without a stored "leadtermType" falls through to the warning and a null
          // return.
          if (typeName != null) { return typeName; }
          log.warn("no type in leadterm mapping for \"" + leadTerm + "\"");
        } else
        {
          log.warn("no entry found in leadterm mapping for \"" + leadTerm + "\"");
        }
      } else
      {
        log.warn("no entry found in leadterm mapping for \"" + leadTerm + "\"");
      }
      return null;
    } catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }

  /**
   * Returns the number of occurrences of the lead term group, or -1 if the lead term is not found
   */
  public int getLeadTermGroupNboccs(String leadTerm) throws StorageException
  {
    // The -1 result also occurs when the group document exists but lacks "leadtermNboccs", since
    // getNbOcc_fromDocument returns -1 for a missing field.
    try
    {
      final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();
      if (leadTermsEnum!=null && leadTermsEnum.seekExact(new BytesRef(leadTerm)))
      {
        PostingsEnum docsEnum = null;
        final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          final Document d = indexReader.document(docId);
          return getNbOcc_fromDocument(d);
        } else
        {
          log.debug("no entry found in leadterm mapping for \"" + leadTerm + "\"");
        }
      } else
      {
        log.debug("no entry found in leadterm mapping for \"" + leadTerm + "\"");
      }
      return -1;
    } catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }
  
  TermInfo getLeadTermInfo(Document d, int docId) throws IOException
  {
    // A document with no stored lead form yields an empty TermInfo.
    final String leadTerm = d.get("leadterm");
    if (leadTerm != null)
    {
      final String leadTermType = d.get("leadtermType");
      // Follow terms come from the "term" term vector with the lead form removed.
      final List<String> followTerms = getFollowTerms(leadTerm, docId);
      String followTermType=null;
      {
        Terms lt = indexReader.getTermVector(docId, "type");
        if (lt != null)
        {
          TermsEnum typeEnum = lt.iterator();
          BytesRef typeForm;
          if ((typeForm = typeEnum.next()) != null)
          {
            followTermType = typeForm.utf8ToString();
          }
        }
      }
      // Group occurrences, the lead's own occurrences and group document count are each -1 when
      // their stored field is missing.
      final int nbOccTermGroup = getNbOcc_fromDocument(d);
      final int nbOccLeadTerm = getLeadTermOwnNbOcc_fromDocument(d); 
      final int nbDocsTermGroup = getNbDocs_fromDocument(d);
      TermInfo termInfo = new TermInfo(leadTerm, leadTermType, nbDocsTermGroup, nbOccTermGroup);
      // The lead's own frequency is set separately from the group frequency given to the
      // constructor.
      termInfo.setTermFreq_LeadTerm(nbOccLeadTerm);
      termInfo.setFollowTerms(followTerms);
      return termInfo;
    } else
    {
      return new TermInfo();
    }
  }
  

  public int getLeadTermOwnNboccs(String leadTerm) throws StorageException
  {
    // Same seek-first-posting pattern as getLeadTermGroupNboccs, but it reads the lead's own count
    // from "leadtermOwnNboccs".
    try
    {
      final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();
      if (leadTermsEnum!=null && leadTermsEnum.seekExact(new BytesRef(leadTerm)))
      {
        PostingsEnum docsEnum = null;
        final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          final Document d = indexReader.document(docId);
          return getLeadTermOwnNbOcc_fromDocument(d);
        } else
        {
          log.debug("no entry found in leadterm mapping for \"" + leadTerm + "\"");
        }
      } else
      {
        log.debug("no entry found in leadterm mapping for \"" + leadTerm + "\"");
      }
      return -1;
    } catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
  }

  /**
   * Returns the lead type of the first group listing termForm in its "term" field, not a type
   * stored for termForm itself.
   */
  public String getTermType(String termForm) throws StorageException
  {
    String stype=null;
    try
    {
      final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byFollow();
      if (leadTermsEnum!=null && leadTermsEnum.seekExact(new BytesRef(termForm)))
      {
        PostingsEnum docsEnum = null;
        final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          final Document d = indexReader.document(docId);
          stype=getLeadTermType_fromDocument(d);
        }
      }
      return stype;
    } catch (IOException e) {
      throw new StorageException("error ... ");
    }
  }

  public String getFollowTermType(String termForm) throws StorageException
  {
    String stype=null;
    try
    {
      // A form whose lead is itself is treated as a lead, and null is returned.
      final String leadform = getLeadTerm(termForm);
      if(leadform.equals(termForm)) {
        return null;
      }
      final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byFollow();
      if (leadTermsEnum!=null && leadTermsEnum.seekExact(new BytesRef(termForm)))
      {
        PostingsEnum docsEnum = null;
        final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
        int docId;
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          Terms lt;
          // Returns the first value of the group's "type" term vector. Term vector values come in
          // sorted byte order, so this is the lowest type string in the group.
          lt = indexReader.getTermVector(docId, "type");
          TermsEnum typeEnum = lt.iterator();
          BytesRef typeForm;
          if ((typeForm = typeEnum.next()) != null)
          {
            stype = typeForm.utf8ToString();
          }
        } 
      }
      return stype;
    } catch (IOException e) {
      throw new StorageException("error ... ");
    }
  }

  /**
   * Returns the lead term mapped to a follow term.
   * @return The mapped leadterm or the unmodified followTerm if it had no mapping or if it was a leadterm
   */
  public String getLeadTerm(String followTerm) throws StorageException
  {
    // In set mode a form absent from every group's "term" field cannot be a follow, so it is
    // returned as is without any index access.
    if (follows!=null && !follows.contains(followTerm) ) {
      return followTerm ;
    }
    // In cache mode a hit also refreshes the entry's recency in the access-ordered map.
    if (mapFollow2Lead!=null && mapFollow2Lead.containsKey(followTerm)) {
      return (mapFollow2Lead.get(followTerm)) ;
    }
    //not in cache
    final TermsEnum followTermEnum = getLeadFollowMapTermsEnum_byFollow();
      // With no "term" field at all there is no follow mapping, so the form is its own lead.
      if (followTermEnum==null) {
      // No term dic -> Must be lead
      return followTerm;
    } else {
      try {
        if (followTermEnum.seekExact(new BytesRef(followTerm))) {
          PostingsEnum docsEnum=null;
          final PostingsEnum followDocs = followTermEnum.postings(docsEnum);
          int docId;
          // A form may appear in its own group as well as in others. Example: if "cars" is listed
          // under lead "cars" and under lead "car", the "cars" group is skipped and "car" is
          // returned.
          while ((docId = followDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
            //there are docs where term X is a followterm
            //to get the lead term we need to find a doc whose lead term differs from the term
            final Document d = indexReader.document(docId);
            final String sLeadForm=getLeadTermForm_fromDocument(d);
            if (!sLeadForm.equals(followTerm)) {
              //a lead term other than termForm is found (term was a follow term)
              if (mapFollow2Lead!=null) {
                mapFollow2Lead.put(followTerm, sLeadForm);
              }
              return (sLeadForm);
            }
          }
        }
      } catch (IOException e) {
        throw new StorageException("error ... ") ;
      }

      //the term is a leadterm (and it has no follow entry) or the term is not in index
      if (mapFollow2Lead!=null) {
        // The identity mapping is cached too, so a repeat lookup of a lead or unknown form skips
        // the index.
        mapFollow2Lead.put(followTerm,followTerm) ;
      }
      return (followTerm);
    }
  }

  /**
   * Return an entire follow term list for a "group" of synonyms
   */
  public List<String> getFollowTerms(String leadTerm) throws StorageException
  {
    // The list is built only when the lead has a posting; otherwise the method returns an
    // immutable empty list.
    List<String> followTermsList = null; //lazy init
    try
    {
      // The shared enum may be null if open() found no lead field, so it is re-fetched here before
      // use.
      if(leadFollowMapTermsEnum_byLead==null) {
        leadFollowMapTermsEnum_byLead=getLeadFollowMapTermsEnum_byLead();
      }
      if (leadFollowMapTermsEnum_byLead.seekExact(new BytesRef(leadTerm)))
      {
        PostingsEnum docsEnum = null;
        final PostingsEnum mappingDocs = leadFollowMapTermsEnum_byLead.postings(docsEnum);
        int docId;
        // Each posting overwrites the list, so if several documents share the lead form, only the
        // last one's follows are returned.
        while ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          followTermsList=getFollowTerms(leadTerm,docId);
        }
      }
    } catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
    return (followTermsList==null) ?Collections.emptyList():followTermsList;
  }

  /**
   * Returns a list of follow terms associated with this lead term for the specified doc
   */
  private List<String> getFollowTerms(String leadTerm, int docId) throws IOException
  {
    // Needs term vectors stored for the "term" field; without them the result is empty.
    List<String> followTermsList = null;
    Terms lt = indexReader.getTermVector(docId, "term");
    if (lt != null)
    {
      TermsEnum follows = lt.iterator();
      BytesRef followForm;
      while ((followForm = follows.next()) != null)
      {
        final String followTermForm = followForm.utf8ToString();
        // The lead form is filtered out because it also appears in its own group's "term" vector.
        if (!followTermForm.equals(leadTerm))
        {
          if (followTermsList == null)
          {
            followTermsList = new ArrayList<String>();
          }
          followTermsList.add(followTermForm);
        }
      }
    }
    return (followTermsList == null) ? Collections.emptyList() : followTermsList;
  }

  private List<String> getFollowTypes(String leadTerm, int docId) throws IOException {
    // Each distinct type string in the group appears once, in sorted order. Two follows with the
    // same type therefore contribute a single entry, and this list need not line up with
    // getFollowTerms.
    List<String> followTermsList=null ;
    {
      Terms lt=indexReader.getTermVector(docId, "type");
      if (lt!=null) {
        TermsEnum follows = lt.iterator();
        BytesRef followForm;
        while ((followForm=follows.next()) != null) {
          final String followTypeForm = followForm.utf8ToString();
          if (followTermsList==null) {
            followTermsList=new ArrayList<String>();
          }
          followTermsList.add(followTypeForm);
        }
      }
    }
    return (followTermsList==null)?Collections.emptyList():followTermsList;
  }

  /**
   * Return the follow terms of a lead term with their types; follow terms with zero occurrences are skipped
   * and an "Unknown" follow type is replaced by the lead type
   */
  public List<TermTypePair> getFollowTermsWithType(String leadTerm, String leadType) throws StorageException
  {
    // Same lookup shape as getFollowTerms(String): it reuses the shared lead enum, and the last
    // matching document wins.
    List<TermTypePair> followTermsList = null; //lazy init
    try
    {
      if(leadFollowMapTermsEnum_byLead==null) {
        leadFollowMapTermsEnum_byLead=getLeadFollowMapTermsEnum_byLead();
      }
      if (leadFollowMapTermsEnum_byLead.seekExact(new BytesRef(leadTerm)))
      {
        PostingsEnum docsEnum=null;
        final PostingsEnum mappingDocs = leadFollowMapTermsEnum_byLead.postings(docsEnum);
        int docId;
        while ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
        {
          followTermsList = getFollowTermsWithType(leadTerm, leadType, docId);
        }
      }
    } catch (IOException e)
    {
      throw new StorageException("error ... ");
    }
    return (followTermsList==null) ?Collections.emptyList():followTermsList;
  }

  /**
   * Returns a list of follow terms associated with this lead term for the document docId
   */
  private List<TermTypePair> getFollowTermsWithType(String leadTerm, String leadType, int docId) throws IOException
  {
    // The "term", "type" and "nboccs" vectors are joined by token position, so the same position
    // in each field describes the same group member.
    List<TermTypePair> followTermsList = new ArrayList<TermTypePair>();
    Map<Integer, String> position2term = getPosition2Elem(leadTerm, docId, "term");
    Map<Integer, String> position2type = getPosition2Elem(leadTerm, docId, "type");
    Map<Integer, String> position2nboccs = getPosition2Elem(leadTerm, docId, "nboccs");

    // Output order follows HashMap key iteration, not document order.
    for (Integer position: position2term.keySet())
    {
      final String followTermForm = position2term.get(position);
      // Example: with lead "car" of type "vehicle", positions 0:"car", 1:"cars"/"Unknown"/"3" and
      // 2:"auto"/"noun"/"0", only ("cars","vehicle") is returned.
      if (!followTermForm.equals(leadTerm))
      {
        if (followTermsList == null)
        {
          followTermsList = new ArrayList<TermTypePair>();
        }
        final String followNboccs = position2nboccs.get(position);
        // Members with a zero count are dropped, compared as the string "0".
        if (followNboccs.equals("0")) {
          continue ;
        }
        String followTypeForm = position2type.get(position);
        // An "Unknown" member type inherits the lead's type passed in by the caller.
        if(followTypeForm.equals("Unknown")) {
          followTypeForm=leadType ;
        }
        followTermsList.add(new TermTypePair(followTermForm,followTypeForm));
      }
    }
    return followTermsList ;
  }
  
  private Map<Integer,String> getPosition2Elem(String leadTerm, int docId, String field) throws IOException {
    // Builds position to value for one field of one document, so values repeated at several
    // positions are mapped at each of them.
    Map<Integer,String> position2elem=new HashMap<Integer,String>() ;
    Terms terms=indexReader.getTermVector(docId, field);
    if (terms!=null) {
      TermsEnum termEnum=terms.iterator();
      BytesRef elemForm;
      PostingsEnum docsAndPositions=null ;
      while ((elemForm=termEnum.next())!=null)
      {
        // A term vector's postings cover only its own document, so one nextDoc() call positions it
        // before freq() and nextPosition() are read.
        docsAndPositions=termEnum.postings(docsAndPositions);
        docsAndPositions.nextDoc();
        int position_type;
        // Positions must have been stored with the vectors; each of the value's freq() occurrences
        // maps its position to the value.
        for(int i = 0; i < docsAndPositions.freq(); i++){
          position_type=docsAndPositions.nextPosition();
          position2elem.put(position_type, elemForm.utf8ToString());
        }
      }
    }
    return position2elem ;
  }
  
  /**
   * Returns iterator over all lead terms and types of the index, starting at the first document
   */
  public Iterator<TermTypePairWithDocIndex> getLeadTermTypePairs() {
    // Starts at document 0, covering every live document.
    return getLeadTermTypePairs(0) ;
  }

  /**
   * Returns iterator over all lead terms and types of the index,
   * ordered by doc, starting at startIndex
   */
  public Iterator<TermTypePairWithDocIndex> getLeadTermTypePairs(final int startIndex) {
    return new Iterator<LeadTermMappingReaderLucene.TermTypePairWithDocIndex>() {
      // Captured once when the iterator is created; null means the index has no deletions.
      Bits liveDocs=MultiBits.getLiveDocs(indexReader);
      int i=startIndex ;
      @Override
      public boolean hasNext() {
        // Deleted documents are skipped only here, so next() must follow a hasNext() call or it
        // may read a deleted document.
        if (liveDocs!=null) {
          while(i<indexReader.maxDoc() && !liveDocs.get(i)) i++ ;
        }
        return i<indexReader.maxDoc() ;
      }
      @Override
      public TermTypePairWithDocIndex next() {
        try {
          // i is advanced before the pair is built, so docIndex is one past the document read.
          // Example: document 4 yields docIndex 5.
          Document doc=indexReader.document(i++) ;
          String leadTerm=getLeadTermForm_fromDocument(doc);
          String typeName=getLeadTermType_fromDocument(doc);
          return new TermTypePairWithDocIndex(leadTerm,typeName,i) ;
        } catch (IOException e) {
          // An IOException surfaces as a null element rather than an exception.
          return null ;
        }
      }
      @Override
      public void remove() {
        throw new UnsupportedOperationException() ;
      }
    };
  }
  
  public TermTypePairWithDocIndex getLeadTermTypePair(int i) {
    try {
      // Unlike the iterator, the docIndex returned here equals the document id passed in.
      Bits liveDocs=MultiBits.getLiveDocs(indexReader);
      // Null is returned for a deleted document, and also after an IOException.
      if (liveDocs!=null && !liveDocs.get(i)) {
        return null ;
      }
      Document doc=indexReader.document(i) ;
      String leadTerm=getLeadTermForm_fromDocument(doc);
      String typeName=getLeadTermType_fromDocument(doc);
      return new TermTypePairWithDocIndex(leadTerm,typeName,i) ;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null ;
  }

  /**
   * Plain holder filled directly by getSynoTerms through its package-private fields.
   */
  public static class SynoRuleMap {
    @Override
    public String toString() {
      return "SynoRuleMap [leadTerm=" + leadTerm + ", leadTermType=" + leadTermType + ", followTerms=" + followTerms + ", followTypes=" + followTypes + "]";
    }
    public String getLeadTerm() {
      return leadTerm;
    }
    public void setLeadTerm(String leadTerm) {
      this.leadTerm = leadTerm;
    }
    public String getLeadTermType() {
      return leadTermType;
    }
    public void setLeadTermType(String leadTermType) {
      this.leadTermType = leadTermType;
    }
    public List<String> getFollowTerms() {
      return followTerms;
    }
    public void setFollowTerms(List<String> followTerms) {
      this.followTerms = followTerms;
    }
    public List<String> getFollowTypes() {
      return followTypes;
    }
    public void setFollowTypes(List<String> followTypes) {
      this.followTypes = followTypes;
    }
    String leadTerm;
    String leadTermType;
    List<String> followTerms ;
    List<String> followTypes ;
  }

  public List<SynoRuleMap> getSynoTerms() throws StorageException {
    List<SynoRuleMap> triples=new ArrayList<LeadTermMappingReaderLucene.SynoRuleMap>();
    // The "nboccs" field is searched as an indexed field, so seeking "0" finds groups where at
    // least one member has a zero count.
    TermsEnum termsEnum=getTermsEnum("nboccs");
    if(termsEnum==null) { return triples; }
    try {
      if (termsEnum.seekExact(new BytesRef("0"))) {
        PostingsEnum docsEnum=null;
        final PostingsEnum mappingDocs = termsEnum.postings(docsEnum);
        int docId;
        while ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
          final Document d = indexReader.document(docId);
          final String leadTermNbOccs=d.get("leadtermNboccs") ;
          // Of those groups, only the ones whose whole-group count "leadtermNboccs" is also "0"
          // are kept.
          if(leadTermNbOccs.equals("0")) {
            String typeName=getLeadTermType_fromDocument(d);
            String leadTermForm=getLeadTermForm_fromDocument(d);
              SynoRuleMap triple = new SynoRuleMap();
              triple.leadTerm = leadTermForm;
              triple.leadTermType = typeName;
              triple.followTerms = getFollowTerms(leadTermForm,docId);
              // Types come from getFollowTypes, so they are distinct sorted values and do not pair
              // up with followTerms by index.
              triple.followTypes = getFollowTypes(leadTermForm,docId);
              triples.add(triple);
          }
        }
      }
    } catch (IOException e) {
      throw new StorageException(e) ;
    }
    return triples ;
  }

  // --- Lead Term searching (cycling through lead terms) ----

  public List<String> getLeadTermsByType(String typeName) throws StorageException {
    // One entry is added per document carrying the type, in document order; if nothing matches, an
    // immutable empty list is returned.
    List<String> leadTerms = null;
    try {
      final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLeadTermType();
      if (leadTermsEnum!=null && leadTermsEnum.seekExact(new BytesRef(typeName))) {
        PostingsEnum docsEnum=null;
        final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
        int docId;
        while ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
          final Document d = indexReader.document(docId);
          final String leadTermForm=getLeadTermForm_fromDocument(d);
          if (leadTerms == null) {
            leadTerms = new ArrayList<String>();
          }
          leadTerms.add(leadTermForm);
        }
      }
    } catch (IOException e) {
    throw new StorageException("error ... ");
    }
    return (leadTerms == null) ? Collections.emptyList() : leadTerms;
  }

  // --- Lead Term searching (cycling through lead terms) ----
  public long getNbLeadTermsHavingType(List<String> typeNames) throws StorageException {
    // Counts matching documents per type without loading them. A type listed twice is counted
    // twice; for example ["A","A"] with 3 groups of type A gives 6.
    log.info("starting getNbLeadTermsHavingType with "+typeNames);
    long result=0;
    try {
      final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLeadTermType();
      for (String typeName : typeNames)
      {
        if (leadTermsEnum.seekExact(new BytesRef(typeName)))
        {
          PostingsEnum docsEnum = null;
          final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
          while (mappingDocs.nextDoc() != DocIdSetIterator.NO_MORE_DOCS)
          {
            // Only the posting count matters, so no document is loaded.
            result += 1;
          }
        }
      }
    } catch (IOException e) {
    throw new StorageException("error ... ");
    }
    log.info("getNbLeadTermsHavingType completed. returns: "+result);    
    return result;
  }

  public long getNbLeadTermsHavingType(List<String> typeNames, int minNbDoc) throws StorageException {
    log.info("starting getNbLeadTermsHavingType with "+typeNames);
    long result=0 ;
    try {
      final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLeadTermType();
      for(String typeName:typeNames) {
        if (leadTermsEnum.seekExact(new BytesRef(typeName))) {
          PostingsEnum docsEnum=null;
          final PostingsEnum mappingDocs = leadTermsEnum.postings(docsEnum);
          int docId=-1 ;
          while ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
            final Document doc = indexReader.document(docId);
            final int nbDoc = getNbDocs_fromDocument(doc);
            // A missing "leadtermNbdocs" reads as -1, so such groups are excluded whenever
            // minNbDoc is 0 or more.
            if(nbDoc<minNbDoc) { continue ; } 
            result+=1;
          }
        }
      }
    } catch (IOException e) {
      throw new StorageException("error ... ") ;
    }
    log.info("getNbLeadTermsHavingType completed. returns: "+result);
    return result ;
  }
  
  public Iterator<String> getLeadTerms() throws StorageException {
    // The enum starts unpositioned, and the iterator walks distinct lead forms in byte order.
    final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();
    Iterator<String> termIter=new Iterator<String>() {
      @Override
      public boolean hasNext() {
        boolean hasNext = false;
        try {
          // hasNext() itself advances the enum, so it must be called exactly once before each
          // next(); calling it twice skips a lead.
          hasNext=(leadTermsEnum!=null && leadTermsEnum.next() != null) ;
        } catch (IOException e) {
          e.printStackTrace();
        }
        return hasNext;
      }
      @Override
      public String next() {
        String term = null;
        try {
          // next() only reads the term the enum is currently on.
          term = leadTermsEnum.term().utf8ToString();
        } catch (IOException e) {
          e.printStackTrace();
        }
        return term;
      }
      @Override
      public void remove() {
      }
    };
    return termIter;
  }

  /**
   * Return all lead and follow terms with lead term group number of occurences bigger than nbOccsThreshold.
   * It assign each lead and follow terms to a type from lead term type except for followTerms of an "Excluded" terms which are assigned as "Excluded" too.
   * @param nbOccsThreshold
   * @return map of type to terms
   * @throws StorageException
   */
  public HashMap<String,ArrayList<String>> getLeadFollowsNbOccsThreshold(int nbOccsThreshold) throws StorageException {
  // Each lead above the threshold costs separate seeks for count, type, own count and follows,
  // each with its own enum.
  HashMap<String,ArrayList<String>> lTypeLeadFollowTerms=new HashMap<String, ArrayList<String>>() ;
    Iterator<String> itLeadTerm=getLeadTerms();
    while(itLeadTerm.hasNext()) {
      final String leadterm=itLeadTerm.next();
      final int nboccs=getLeadTermGroupNboccs(leadterm);
      // getLeadTermGroupNboccs returns -1 for a lead without a count, so a threshold of -1 or
      // below includes such leads.
      if(nboccs>=nbOccsThreshold) {
        final String leadType=getLeadTermType(leadterm);
        int ownNboccs=getLeadTermOwnNboccs(leadterm);
        // The lead is listed only if it occurred itself; its follows are listed regardless,
        // subject to the zero-count filter in getFollowTermsWithType.
        if(ownNboccs>0) {
          addTypeLeadFollowTerms(lTypeLeadFollowTerms, leadterm, leadType);
        }
        final List<TermTypePair> follows=getFollowTermsWithType(leadterm,leadType);
        for(TermTypePair follow : follows) {
          // Follows of an "Excluded" lead are all filed under "Excluded"; others keep their own
          // type, with "Unknown" already replaced by the lead type.
          addTypeLeadFollowTerms(
            lTypeLeadFollowTerms,
            follow.getTerm(),
            (leadType.equals("Excluded"))
              ? leadType
              : follow.getType()
            );
        }
      }
    }
    return lTypeLeadFollowTerms;
  }

  private void addTypeLeadFollowTerms(HashMap<String, ArrayList<String>> lTypeLeadFollowTerms, String term, String typeName) {
    ArrayList<String> current=null ;
    // Get-or-create: the first term of a type creates that type's list.
    if(lTypeLeadFollowTerms.containsKey(typeName)) {
      current=lTypeLeadFollowTerms.get(typeName);
    } else {
      current=new ArrayList<String>();
      lTypeLeadFollowTerms.put(typeName,current);
    }
    current.add(term);
  }

  public HashMap<String,String> getFollowsToLeadMap(int nbOccsThreshold) throws StorageException {
  HashMap<String,String> mapFollowToLead=new HashMap<String, String>() ;
    Iterator<String> itLeadTerm=getLeadTerms();
    while(itLeadTerm.hasNext()) {
      final String leadterm=itLeadTerm.next();
      final int nboccs=getLeadTermGroupNboccs(leadterm);
      if(nboccs<nbOccsThreshold) { continue ; }
      final List<String> lfollows=getFollowTerms(leadterm);
      for(String follow : lfollows) {
        // A follow listed under several qualifying leads maps to the last one in byte order.
        // Example: "x" under leads "a" and "b" ends mapped to "b".
        mapFollowToLead.put(follow,leadterm);
      }
    }
    return mapFollowToLead;
  }

  public HashMap<String,String> getLeadToTypeMap(int nbOccsThreshold) throws StorageException {
    HashMap<String,String> mapLeadToType=new HashMap<String, String>() ;
    Iterator<String> itLeadTerm=getLeadTerms();
    while(itLeadTerm.hasNext()) {
      final String leadterm=itLeadTerm.next();
      final int nboccs=getLeadTermGroupNboccs(leadterm);
      if(nboccs<nbOccsThreshold) { continue ; }
      final String typeName=getLeadTermType(leadterm);
      // Leads typed "Unknown" are left out of the map.
      if(typeName.equals("Unknown")) { continue ; }
      mapLeadToType.put(leadterm,typeName);
    }
    return mapLeadToType;
  }
  
  // --- TermsEnum ----

  TermsEnum getLeadFollowMapTermsEnum_byFollow() throws StorageException
  {
    // The "term" field lists every member form of a group, so seeking it finds the groups
    // containing a form.
    return getLeadFollowMapTermsEnum("term");
  }
  
  TermsEnum getLeadFollowMapTermsEnum_byLead() throws StorageException
  {
    return getLeadFollowMapTermsEnum("leadterm");
  }
  
  /**
   * Shared enum set by open() and re-fetched when null; callers seek it before use.
   */
  TermsEnum leadFollowMapTermsEnum_byLead ;

  TermsEnum getLeadFollowMapTermsEnum_byLeadTermType() throws StorageException {
    return getLeadFollowMapTermsEnum("leadtermType");
  }

  private TermsEnum getLeadFollowMapTermsEnum(String field) throws StorageException
  {
    return getTermsEnum(field);
  }

  private TermsEnum getTermsEnum(String field) throws StorageException {
    try
    {
      Terms terms=MultiTerms.getTerms(indexReader, field);
      // A fresh merged enum is returned on each call, or null when the field has no terms.
      return (terms == null) ? null : terms.iterator();
    } catch (IOException e)
    {
      throw new StorageException(e);
    }
  }

  // --- search ----

  public List<TermTypePair> getLeadTermsWhichContainString(String substring, String typeName) throws StorageException {
    // Example: substring "new york" becomes "*new\ york*", a wildcard on the default "leadterm"
    // field; the type name is appended without escaping.
    String queryString = "*" + escapeQueryChars(substring)+ "*";
    if(typeName!=null && !typeName.isEmpty()) {        
      queryString += " AND leadtermType:" + typeName;
    }
    try {
      Query query = parseQueryString(queryString);
      // Up to 10,000,000 hits are collected in one call.
      final List<TermTypePair> leadTerms = getQueryResult(query, 10000000);
      return leadTerms;
    } catch (IOException e) {
      throw new StorageException("error ... ");
    } catch (ParseException e) {
      throw new StorageException(e);
    }
  }

  private static String escapeQueryChars(String s) {
    StringBuilder sb = new StringBuilder();
    for (char c : s.toCharArray()) {
      // Each listed query-syntax character or whitespace gets a backslash. Example: "a+b" becomes
      // "a\+b". Quotes and slashes are left for parseQueryString.
      if ("\\+-!():^[]{}~*?|&".indexOf(c) >= 0 || Character.isWhitespace(c)) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  public List<TermTypePair> getLeadTermsMatching(DescriptorExpr wildcardDescriptor, String typeName) throws StorageException, ParseException { //just for lead terms matching
    // The descriptor's wildcard-free form is used without escaping, so query syntax inside it is
    // interpreted by the parser.
    String queryString = makePrefixQueryFromWildCardDescriptor(wildcardDescriptor);
    if (typeName != null && !typeName.isEmpty()) {        
      queryString += " AND leadtermType:" + typeName;
    }
    try {
      final Query query = parseQueryString(queryString);
      final List<TermTypePair> leadTerms = getQueryResult(query, 10000000);
      return leadTerms;
    } catch (IOException e) {
      throw new StorageException("error ... ");
    }
  }

  
  /**
   * Above this many live groups, a sorted run keeps only the top page window in a skip-list set;
   * at or below it, all matches are sorted in a list.
   */
  public int MAX_NB_LEADTERMS_FOR_IN_MEMORY_SORT=250 ;
  /**
   * Name under which InfoCacheManager stores this method's cached pages.
   */
  public static final String getTopMostFreqCacheName="getTopMostFreq";

  public PagedResult<TermInfo> getTopMostFreq(XtrTopMostFreqConfig config, int maxPerPage,int pageNum,DescriptorFilter filter) throws StorageException{
    PagedResult<TermInfo>pagedResult=null ;
    // The manager is opened here, and every return path below closes it after adding category
    // flags to the returned terms.
    InCategoryFlagManager inCategoryFlagManager = new InCategoryFlagManager(parent.getStoragePath(),false);
    inCategoryFlagManager.open();
    if(config.getSearchKind()!= TopMostFreqConfig.SearchKind.TERM) {
      throw new UnsupportedOperationException("Require: SearchKind.TERM");
    }

    final InfoCacheManager<TermInfo> termInfoCacheManager=new InfoCacheManager<TermInfo>(parent.getStoragePath(),getTopMostFreqCacheName);

    // Cached pages are read and written only without a filter, since the cache is looked up by
    // config and page alone.
    pagedResult=(filter==null)?termInfoCacheManager.getCachedPage(config, maxPerPage, pageNum):null;
    if(pagedResult!=null) {
      for (TermInfo termInfo : pagedResult.getList()) {
        inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
      }
      inCategoryFlagManager.close();
      return pagedResult ;
    }
    boolean doSort = true;
    Comparator<TermInfo> comparator=null ;
    // A sort kind not listed leaves the comparator null and turns sorting off;
    // BY_IN_CATEGORY_OR_RULE is rejected.
    switch(config.getSortKind()) {
    case BY_GLOBAL_FREQ:
      comparator=TermInfo.TermFreqComparator;
      break;
    case BY_DOC_FREQ:
      comparator=TermInfo.DocFreqComparator;
      break;
    case BY_CONCEPT:
      comparator=TermInfo.ConceptComparator;
      break;
    case BY_TYPE:
      comparator=TermInfo.TypeComparator;
      break;
    case BY_IN_CATEGORY_OR_RULE:
      throw new UnsupportedOperationException() ;
    default:
      doSort=false;
      break;
    }
    switch(config.getSortOrder()) {
    case DESCENDING:
      // DESCENDING reverses the chosen comparator, while NONE disables sorting whatever the kind.
      comparator=Collections.reverseOrder(comparator);
      break;
    case NONE:
      doSort=false ;
      break;
    default:
      break; 
    }
    boolean doInMemorySort = false ;
    ConcurrentSkipListSet<TermInfo>topTerms=null ;
    // Example: 200 live groups are sorted whole in memory, while 1,000 groups use a skip-list
    // bounded at maxPerPage*pageNum entries.
    if (doSort) {
      final int numberOfLeadTerms=getNbLiveDocs() ;
      if (numberOfLeadTerms > MAX_NB_LEADTERMS_FOR_IN_MEMORY_SORT) {
        topTerms=new ConcurrentSkipListSet<TermInfo>(comparator);
      } else {
        doInMemorySort=true ;
      }
    }

    Set<String> validTypes=null;
    // An empty type list means every type passes.
    if(!config.getTypes().isEmpty()) {
      validTypes=new HashSet<String>(config.getTypes());
    }
    
    List<TermInfo>result=new ArrayList<TermInfo>();
    List<TermInfo>unsorted=new ArrayList<TermInfo>();

    // count tracks entries held toward the page window, while total counts every group that passes
    // the filters and feeds the page count.
    int count=0  ;
    int total=0 ;

    try {
      Bits liveDocs=MultiBits.getLiveDocs(indexReader);
      for (int docId = 0; docId < indexReader.maxDoc(); docId++) {
        if (liveDocs!=null && !liveDocs.get(docId)) {
          continue ;
        }
        final Document doc = indexReader.document(docId);
        final String form=getLeadTermForm_fromDocument(doc);

        if(filter!=null && !filter.isValid(form)) {
          continue ;
        }
        
        final String type=getLeadTermType_fromDocument(doc);
        if(validTypes!=null && !validTypes.contains(type)) { continue; }
        
        final long nbOcc=getNbOcc_fromDocument(doc);

        final int nbDoc=getNbDocs_fromDocument(doc);

        // The candidate must also pass ExtractionIndexReaderLucene.isValidTerm with its document
        // and occurrence counts and the config.
        if(!ExtractionIndexReaderLucene.isValidTerm(form, nbDoc, nbOcc, config)){
          continue ;
        }

        final TermInfo termInfo=new TermInfo(form,type,nbDoc,nbOcc) ;
        if(config.getSortKind()==TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
          inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
        }
        final List<String>followTerms=getFollowTerms(form,docId);
        termInfo.setFollowTerms(followTerms);
        
        // After maxPerPage*pageNum entries, an unsorted scan stops, an in-memory sort keeps
        // collecting, and the skip-list swaps out its last entry when the new term ranks ahead of
        // it. Example: with maxPerPage 10 and pageNum 2, the set holds the best 20.
        if (count>=(maxPerPage*pageNum)) {
            if(!doSort) {
              break ;
            }
            if (doInMemorySort) {
              unsorted.add(termInfo);
            } else {
              final TermInfo lowestConcept=topTerms.last();
              if (comparator.compare(lowestConcept, termInfo)>0) {
                topTerms.remove(lowestConcept);
                topTerms.add(termInfo);
                count += 1 ;
              }
            }
        } else {
          if(doSort) {
            if (doInMemorySort) {
              unsorted.add(termInfo);
            } else {
              topTerms.add(termInfo);
            }
          } else {
            // Without sorting, only scan positions (pageNum-1)*maxPerPage up to
            // pageNum*maxPerPage-1 are kept. Example: pageNum 3 and maxPerPage 10 keep positions
            // 20 to 29.
            if (count>=(maxPerPage*(pageNum-1))) {
              unsorted.add(termInfo);
            }
          }
          count += 1;
        }
        // In an unsorted run the loop breaks once the window is full, so total then counts only
        // the groups seen up to that point.
        total += 1;
      }
    } catch (IOException e) {
      throw new StorageException("error while computing top most frequent concepts") ;
    }
    if(doSort) {
      if (doInMemorySort) {
        Collections.sort(unsorted,comparator);
      }
    }
    int i=0 ;
    // When sorting, the first (pageNum-1)*maxPerPage entries are skipped; the in-memory list also
    // stops after pageNum*maxPerPage, while the skip-list never holds more than that.
    for(TermInfo termInfo:(doSort&&!doInMemorySort)?topTerms:unsorted) {
      i+=1 ;
      if(doSort && i<=((pageNum-1)*maxPerPage)) { continue ; }
      if (i>(pageNum*maxPerPage) && doInMemorySort){
        break ;
      }
      if(config.getSortKind()!=TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
        inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
      }
      result.add(termInfo) ;
    }
    inCategoryFlagManager.close();
    // Page count is total/maxPerPage + 1 in integer division. Example: total 20 with maxPerPage 10
    // gives 3, and total 0 gives 0.
    pagedResult=new PagedResult<TermInfo>(total,maxPerPage,pageNum,(total==0)?0:(total/maxPerPage)+1);
    pagedResult.setList(result);

    if(filter==null) {
      termInfoCacheManager.updateCache(pagedResult);
    }
    return pagedResult ;
  }

  /**
   * Returns top most frequent terms, iterating over the lead term dictionary
   */
  public PagedResult<TermInfo> getTopMostFreq_V2(XtrTopMostFreqConfig config, int maxPerPage,int pageNum,DescriptorFilter filter) throws StorageException {
    // Same selection and paging as getTopMostFreq, but it walks the "leadterm" dictionary in byte
    // order and neither reads nor writes the page cache.
    InCategoryFlagManager inCategoryFlagManager = new InCategoryFlagManager(parent.getStoragePath(),false);
    if(config.getSearchKind()!= TopMostFreqConfig.SearchKind.TERM) {
      throw new UnsupportedOperationException("Require: SearchKind.TERM");
    }
    
    boolean doSort = true;
    Comparator<TermInfo> comparator=null ;
    switch(config.getSortKind()) {
    case BY_GLOBAL_FREQ:
      comparator=TermInfo.TermFreqComparator;
      break;
    case BY_DOC_FREQ:
      comparator=TermInfo.DocFreqComparator;
      break;
    case BY_CONCEPT:
      comparator=TermInfo.ConceptComparator;
      break;
    case BY_TYPE:
      comparator=TermInfo.TypeComparator;
      break;
    case BY_IN_CATEGORY_OR_RULE:
      throw new UnsupportedOperationException() ;
    default:
      doSort=false;
      break;
    }
    switch(config.getSortOrder()) {
    case DESCENDING:
      comparator=Collections.reverseOrder(comparator);
      break;
    case NONE:
      doSort=false ;
      break;
    default:
      break; 
    }
    boolean doInMemorySort = false ;
    ConcurrentSkipListSet<TermInfo>topTerms=null ;
    if (doSort) {
      final int numberOfLeadTerms=getNbLiveDocs() ;
      if (numberOfLeadTerms > MAX_NB_LEADTERMS_FOR_IN_MEMORY_SORT) {
        topTerms=new ConcurrentSkipListSet<TermInfo>(comparator);
      } else {
        doInMemorySort=true ;
      }
    }

    Set<String> validTypes=null;
    if(!config.getTypes().isEmpty()) {
      validTypes=new HashSet<String>(config.getTypes());
    }
    
    List<TermInfo>result=new ArrayList<TermInfo>();
    List<TermInfo>unsorted=new ArrayList<TermInfo>();

    int count=0  ;
    int total=0 ;

    try {
      Terms terms=MultiTerms.getTerms(indexReader, "leadterm");
      // Unlike getTopMostFreq, an index with no lead field is an error here rather than an empty
      // page.
      if (terms == null) {
        throw new StorageException("error while computing top most frequent concepts (terms is null)") ;
      }
      TermsEnum currentTermEnum = null ;
      currentTermEnum = terms.iterator();
      // Leads are visited in byte order, so an unsorted page lists lead forms alphabetically by
      // bytes instead of by document id.
      while (currentTermEnum.next() != null) {
        final String form=currentTermEnum.term().utf8ToString();
        if(filter!=null && !filter.isValid(form)) {
          continue ;
        }
        PostingsEnum docsEnum = null ;
        PostingsEnum mappingDocs = currentTermEnum.postings(docsEnum);
        int docId ;
        // Only the first document for each lead form is used.
        if ((docId = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
          final Document doc = indexReader.document(docId);
          if(filter!=null && !filter.isValid(form)) {
            continue ;
          }
          final String type=getLeadTermType_fromDocument(doc);
          if(validTypes!=null && !validTypes.contains(type)) { continue; }

          final long nbOcc=getNbOcc_fromDocument(doc);
          final int nbDoc=getNbDocs_fromDocument(doc);

          if(!ExtractionIndexReaderLucene.isValidTerm(form, nbDoc, nbOcc, config)){
            continue ;
          }

          final TermInfo termInfo=new TermInfo(form,type,nbDoc,nbOcc) ;
          if(config.getSortKind()==TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
            inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
          }
          final List<String>followTerms=getFollowTerms(form,docId);
          termInfo.setFollowTerms(followTerms);
          
          if (count>=(maxPerPage*pageNum)) {
              if(!doSort) {
                break ;
              }
              if (doInMemorySort) {
                unsorted.add(termInfo);
              } else {
                final TermInfo lowestConcept=topTerms.last();
                if (comparator.compare(lowestConcept, termInfo)>0) {
                  topTerms.remove(lowestConcept);
                  topTerms.add(termInfo);
                  count += 1 ;
                }
              }
          } else {
            if(doSort) {
              if (doInMemorySort) {
                unsorted.add(termInfo);
              } else {
                topTerms.add(termInfo);
              }
            } else {
              if (count>=(maxPerPage*(pageNum-1))) {
                unsorted.add(termInfo);
              }
            }
            count += 1;
          }
          total += 1;
        }
      }
    } catch (IOException e) {
      throw new StorageException("error while computing top most frequent concepts") ;
    }
    if(doSort) {
      if (doInMemorySort) {
        Collections.sort(unsorted,comparator);
      }
    }
    int i=0 ;
    for(TermInfo termInfo:(doSort&&!doInMemorySort)?topTerms:unsorted) {
      i+=1 ;
      if(doSort && i<=((pageNum-1)*maxPerPage)) { continue ; }
      if (i>(pageNum*maxPerPage) && doInMemorySort){
        break ;
      }
      log.debug("Set in descriptor/in catgroy rule information") ;
      if(config.getSortKind()!=TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
        inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
      }
      result.add(termInfo) ;
    }
    inCategoryFlagManager.close();
    PagedResult<TermInfo> pagedresult= new PagedResult<TermInfo>(total,maxPerPage,pageNum,(total==0)?0:(total/maxPerPage)+1);
    pagedresult.setList(result);
    return pagedresult ;
  }

  /**
   * Collects every matching group before paging, then sorts the whole list when sorting is
   * requested; no skip-list or page cache is used.
   */
  public PagedResult<TermInfo> getTopMostFreq_InMemory(ExtractionReaderLucene extractionReader, XtrTopMostFreqConfig config, int maxPerPage,int pageNum,DescriptorFilter filter) throws StorageException {
    InCategoryFlagManager inCategoryFlagManager = new InCategoryFlagManager(parent.getStoragePath(),false);
    if(config.getSearchKind()!= TopMostFreqConfig.SearchKind.TERM) {
      throw new UnsupportedOperationException("Require: SearchKind.TERM");
    }

    config.getMinNbD();
    
    boolean doSort = true;
    Comparator<TermInfo> comparator=null ;
    switch(config.getSortKind()) {
    case BY_GLOBAL_FREQ:
      comparator=TermInfo.TermFreqComparator;
      break;
    case BY_DOC_FREQ:
      comparator=TermInfo.DocFreqComparator;
      break;
    case BY_CONCEPT:
      comparator=TermInfo.ConceptComparator;
      break;
    case BY_TYPE:
      comparator=TermInfo.TypeComparator;
      break;
    case BY_IN_CATEGORY_OR_RULE:
      throw new UnsupportedOperationException() ;
    default:
      doSort=false;
      break;
    }
    switch(config.getSortOrder()) {
    case DESCENDING:
      comparator=Collections.reverseOrder(comparator);
      break;
    case NONE:
      doSort=false ;
      break;
    default:
      break; 
    }
    Set<String> validTypes=null;
    if(!config.getTypes().isEmpty()) {
      validTypes=new HashSet<String>(config.getTypes());
    }
    
    List<TermInfo>result=new ArrayList<TermInfo>();

    // Exactly one of these lists is non-null: tosort when sorting, unsorted otherwise.
    List<TermInfo>unsorted= (doSort)?null:new ArrayList<TermInfo>();
    List<TermInfo>tosort= (doSort)?new ArrayList<TermInfo>():null;
    

    int count=0  ;
    int total=0 ;

    try {
      Bits liveDocs=MultiBits.getLiveDocs(indexReader);
      for (int docId = 0; docId < indexReader.maxDoc(); docId++) {
        if (liveDocs!=null && !liveDocs.get(docId)) {
          continue ;
        }
        final Document doc = indexReader.document(docId);
        final String form=doc.get("leadterm");          
        if(filter!=null && !filter.isValid(form)) {
          continue ;
        }
        
        final String type=doc.get("leadtermType");
        if(validTypes!=null && !validTypes.contains(type)) { continue; }
        
        final long nbOcc=getNbOcc_fromDocument(doc);

        final int nbDoc=getNbDocs_fromDocument(doc);

        if(!ExtractionIndexReaderLucene.isValidTerm(form, nbDoc, nbOcc, config)){
          continue ;
        }

        final TermInfo termInfo=new TermInfo(form,type,nbDoc,nbOcc) ;
        // Category-flag sorting is rejected here too, because flags are only added to the final
        // page.
        if(config.getSortKind()==TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
          throw new UnsupportedOperationException() ;
        }
        final List<String>followTerms=getFollowTerms(form,docId);
        termInfo.setFollowTerms(followTerms);
        
        // Past the window, a sorted run keeps collecting every match, while an unsorted run stops.
        if (count>=(maxPerPage*pageNum)) {
            if(!doSort) {
              break ;
            }
            tosort.add(termInfo);
        } else {
          if(doSort) {
            tosort.add(termInfo);
          } else {
            if (count>=(maxPerPage*(pageNum-1))) {
              unsorted.add(termInfo);
            }
          }
          count += 1;
        }
        total += 1;
      }
    } catch (IOException e) {
      throw new StorageException("error while computing top most frequent concepts") ;
    }
    if(doSort) {
      Collections.sort(tosort,comparator);
    }
    int i=0 ;
    // Example: maxPerPage 10 and pageNum 2 skip sorted entries 1 to 10 and take 11 to 20. The
    // unsorted list already holds only the window, so nothing is skipped there.
    for(TermInfo termInfo:(doSort)?tosort:unsorted) {
      if(result.size()>=maxPerPage) {
        break ;
      }else {
        i+=1 ;
        if(doSort && i<=((pageNum-1)*maxPerPage)) { continue ; }
      }

      inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
      result.add(termInfo) ;
    }
    inCategoryFlagManager.close();
    PagedResult<TermInfo> pagedresult= new PagedResult<TermInfo>(total,maxPerPage,pageNum,(total==0)?0:(total/maxPerPage)+1);
    pagedresult.setList(result);
    return pagedresult ;
  }

  //---- lucene query stuff ----

  private QueryParser leadTermFieldQueryParser = null;
  
	private Query parseQueryString(String queryString) throws ParseException {
	  // The string passes through StringUtil.escape for '"' and then for '/' before parsing.
	  String escapedQueryString=StringUtil.escape(queryString, '"');
	  escapedQueryString=StringUtil.escape(escapedQueryString, '/');
	  // The parser is built once, with "leadterm" as default field and a whitespace analyzer, so
	  // forms are not lowercased or split on punctuation. Leading wildcards are allowed for the
	  // "*x" queries built above.
	  if(leadTermFieldQueryParser==null) {
	    leadTermFieldQueryParser=new QueryParser("leadterm",new WhitespaceAnalyzer());
	    leadTermFieldQueryParser.setAllowLeadingWildcard(true);
	  }
	  return leadTermFieldQueryParser.parse(escapedQueryString);
	}

	/**
	 * Mutable term and type; the type may be null when pseudo-term tagging is disabled, or
	 * "Unknown".
	 */
	public static class TermTypePair{
    String term ;
    String type ;
		public TermTypePair(String term, String type) {
      super();
      this.term = term;
      this.type = type;
    }
    public String getTerm() {
      return term;
    }
    public void setTerm(String term) {
      this.term = term;
    }
    public String getType() {
      return type;
    }
    public void setType(String type) {
      this.type = type;
    }
    @Override
    public String toString() {
      return "[term="+term+", type="+type+"]" ;
    }
	}
	

  public static class TermTypePairWithDocIndex extends TermTypePair{
    /**
     * Holds i+1 when produced by the getLeadTermTypePairs iterator, and the document id itself
     * when produced by getLeadTermTypePair(int).
     */
    int docIndex=-1 ;
    public TermTypePairWithDocIndex(String term, String type, int docIndex) {
      super(term, type);
      this.docIndex=docIndex ;
    }
    public int getDocIndex() {
      return docIndex;
    }
    public void setDocIndex(int docIndex) {
      this.docIndex = docIndex;
    }
  }
	
	/**
	 * parse query in the Lead Term field
	 * @param query
	 * @param maxResults
	 * @return the lead terms and types of the matching documents
	 * @throws IOException
	 */
	protected List<TermTypePair> getQueryResult(Query query, int maxResults) throws IOException {
		// Hits arrive in score order, and at most maxResults of them are converted.
		List<TermTypePair> leadTerms = null;
		ensureSearcher();
		final TopDocs topDocs = searcher.search(query, maxResults);
		final ScoreDoc[] hits = topDocs.scoreDocs;

		for (int i = 0; i < hits.length; i++) {
			final ScoreDoc scoreDoc = hits[i];
			final int docId = scoreDoc.doc;
			final Document doc = searcher.doc(docId);
			final String leadTerm=getLeadTermForm_fromDocument(doc);
			final String leadTermType=getLeadTermType_fromDocument(doc);
			if (leadTerms == null) {
				leadTerms = new ArrayList<TermTypePair>();
			}
			leadTerms.add(new TermTypePair(leadTerm,leadTermType));
		}

		return (leadTerms == null) ? Collections.emptyList() : leadTerms;
	}	
	
	private void ensureSearcher() {
		// Built once over the reader present at first use and reused afterwards.
		if (searcher == null) {
			searcher = new IndexSearcher(indexReader);
		}
	}

  private String makePrefixQueryFromWildCardDescriptor(DescriptorExpr wc) {
    // The assertion runs only when assertions are enabled in the JVM.
    assert (wc.isWildCard());
    String wildCardFreeForm = wc.getWildCardFreeForm();
    String exp = wildCardFreeForm;
    // Example: form "auto" with a star at the end gives "auto*", and with stars at both ends gives
    // "*auto*".
    if (wc.isWStarEND() || wc.isAStarEND()) {
      exp = exp + '*';
    }
    if (wc.isWStarSTART() || wc.isAStarSTART()) {
      exp = '*' + exp;
    }
    return exp;
  }

  private String getLeadTermForm_fromDocument(Document doc)
  {
    // Returns null when the document has no stored lead form.
    return doc.get("leadterm");
  }

  private String getLeadTermType_fromDocument(Document doc)
  {
    return doc.get("leadtermType");
  }

  private int getLeadTermOwnNbOcc_fromDocument(Document doc)
  {
    // -1 marks a missing stored field. A value that is not a decimal integer makes
    // Integer.parseInt throw NumberFormatException.
    int nbOcc = -1;
    final String nbOccStr = doc.get("leadtermOwnNboccs");
    if(nbOccStr!=null) {
      nbOcc = Integer.parseInt(nbOccStr);
    }
    return nbOcc;
  }

  private int getNbOcc_fromDocument(Document doc)
  {
    int nbOcc = -1;
    // The whole group's occurrence count, as opposed to the lead's own count read by
    // getLeadTermOwnNbOcc_fromDocument.
    final String nbOccStr = doc.get("leadtermNboccs");
    if(nbOccStr!=null) {
      nbOcc = Integer.parseInt(nbOccStr);
    }
    return nbOcc;
  }

  private int getNbDocs_fromDocument(Document doc)
  {
    int nbDocs = -1;
    // Number of documents for the group, -1 if the field is missing.
    final String nbDocsStr = doc.get("leadtermNbdocs");
    if(nbDocsStr!=null) {
      nbDocs = Integer.parseInt(nbDocsStr);
    }
    return nbDocs;
  }

}
