/*
 * Looks up, in a Lucene index in the "descriptorMatch" folder under the storage path, which
 * document ids are stored for a descriptor. A caller opens the reader, calls
 * getDocIdsForDescriptor any number of times, then closes it. Each lookup seeks the descriptor's
 * key in the "desc" field and reads the "docIds" term vector of every index document that holds
 * it. A terms iterator and a postings iterator are kept in fields between lookups and reused.
 * Small static helpers wrap a pattern in brackets and convert between "+" and "_+_".
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Reader/Accessor for the index referencing all descriptors
 * and the ids of the documents matching each descriptor.
 * 
 * <p>The information accessed by this class can be written using {@link DescriptorMatchWriterLucene}.
 */
public class DescriptorMatchReaderLucene extends StorageManagerLucene {
    private IndexReader indexReader = null;
    private String dirname = "descriptorMatch";
    /**
     * Refetched on every lookup, but termsEnum below is built from it only once and then reused
     * for all later seeks.
     */
    private Terms terms = null;
    private TermsEnum termsEnum = null;
    /**
     * Passed back to Lucene as the reuse argument of the next postings call, so the iterator
     * object can be recycled.
     */
    private PostingsEnum previousDocsEnum = null;

	public DescriptorMatchReaderLucene(String storagePath) throws StorageException {
		setStoragePath(storagePath);
	}

	/**
	 * Returns true if the index directory "descriptorMatch" exists in repository 
	 * @param repository path to data directory
	 * @return true if an index exists in the directory "descriptorMatch"
	 * @throws StorageException
	 */
	public static boolean storeExists(String repository) throws StorageException {
		// When the folder is missing the answer is false without asking Lucene; otherwise Lucene
		// decides by looking for a commit in it.
		Path dirPath = Paths.get(repository, "descriptorMatch");
		if (! dirPath.toFile().exists()) {
			return false;
		}
		try {
			Directory directory = FSDirectory.open(dirPath);
			return DirectoryReader.indexExists(directory);
		} catch (IOException e) {
			throw new StorageException("error while looking for index at " + dirPath + " : " + e);
		}
	}
    public void close() throws StorageException {
        try {
            if (indexReader != null) {
                indexReader.close();
            }
        } catch (IOException e) {
            throw new StorageException("error while closing " + dirname);
        }
    }

    public void open() throws StorageException {
        Path dirPath = Paths.get(getStoragePath(), dirname);
        try {
            Directory directory = FSDirectory.open(dirPath);
            indexReader = DirectoryReader.open(directory);
        } catch (IOException e) {
            throw new StorageException("error while opening " + dirPath);
        }
    }
    
    private List<String> getMatches(int docId, String fieldName) throws IOException {
        List<String> result = new ArrayList<String>();
        // Null when the document stored no term vector for this field, which yields an empty list;
        // otherwise terms come back in sorted byte order.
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

    public List<String> getDocIdsForDescriptor(String descriptor) throws StorageException {
        List<String> results = new ArrayList<String>();
        try {
	        terms = MultiTerms.getTerms(indexReader, "desc");
	        if (termsEnum == null) {
	        	termsEnum = terms.iterator();
	        }
	        // The key is the descriptor after DocumentMatchReaderLucene.toScoredDescriptor; a key
	        // not in the index leaves the result empty.
	        if (termsEnum.seekExact(new BytesRef(DocumentMatchReaderLucene.toScoredDescriptor(descriptor)))) {
	            PostingsEnum docsEnum = termsEnum.postings(previousDocsEnum);
	            previousDocsEnum = docsEnum;
	            int docNum = -1;
	            while ((docNum = docsEnum.nextDoc()) != PostingsEnum.NO_MORE_DOCS) {
	                // Ids from every matching index document are appended in turn, so the same id
	                // can appear more than once.
	                results.addAll(getMatches(docNum, "docIds"));
	            }
	        }
	        return results;
        } catch (IOException e) {
        	throw new StorageException(e);
        }
    }
        
	
    public static String wrapConceptPatterninBrackets(String tl) {
		return '[' + tl + ']';
    }

	public static boolean isConceptPatternWrappedInBrackets(String tl) {
		// For example "[a+b]" gives true and "a+b" false; an empty string makes charAt throw.
		return tl.charAt(0) == '[' && tl.charAt(tl.length() - 1) == ']';
	}
	public static String stripUnderscoresFromTL(String tl) {
		// For example "x_+_y" becomes "x+y", and addUnderscoresToTL turns it back into "x_+_y".
		return tl.replaceAll("_\\+_", "+");
	}
	public static String addUnderscoresToTL(String tl) {
		return tl.replaceAll("\\+", "_+_");
	}
}
