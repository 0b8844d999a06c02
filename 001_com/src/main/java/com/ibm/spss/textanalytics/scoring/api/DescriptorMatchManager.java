package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.scoring.DescriptorMatchReaderLucene;
import com.ibm.spss.textanalytics.scoring.DescriptorMatchWriterLucene;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexWriterConfig;

/**
 * API for using the "backing" index to retrieve descriptor information -
 * ie to answer questions like "What documents match the descriptor Noun:product"
 *
 */
public class DescriptorMatchManager {

    private Map<String, Set<String> > descriptor2docIdsMap = null;
    
    private int nbDocs = -1;  // number of docIds, yet unknown
    private Map<String, BitSet> descriptor2bitSet = new HashMap<String, BitSet>();
    List<String> docIds = new ArrayList<String>();
    
    private String storageDir;
    private DescriptorMatchWriterLucene descriptorMatchWriter;
    private DescriptorMatchReaderLucene descriptorMatchReader;
    
    public DescriptorMatchManager(String storageDir) {
        this.storageDir = storageDir;
    }
    
    /**
     * @return True if an index already exists at this location
     */
    public boolean indexExists () throws StorageException {
        return StorageManagerLucene.indexExists (storageDir, "descriptorMatch");
    }
    
    public void setNbDocs(int nbDocs) {
    	this.nbDocs = nbDocs;
    }
    
    /** Closes all open connections to Lucene */
    public void close() throws StorageException {
        if (descriptorMatchWriter != null) {
            descriptorMatchWriter.close();
            descriptorMatchWriter = null;
        }
        if (descriptorMatchReader != null) {
        	descriptorMatchReader.close();
        	descriptorMatchReader = null;
        }
    }
    
    /** 
     * Creates or loads a descriptor to docId manager instance.
     * The actual open Lucene writer is set into the class attribute
     */
    private void createDescriptorMatchWriter (IndexWriterConfig.OpenMode openMode) throws StorageException {
    	if (descriptorMatchWriter == null) 
    		descriptorMatchWriter = new DescriptorMatchWriterLucene (storageDir);
    	descriptorMatchWriter.open (openMode);
    }
    
    /**
     * Creates a descriptor to docId reader instance.
     * The actual open Lucene reader is set into the class attribute
     */
    private void createDescriptorMatchReader() throws StorageException {
    	if (descriptorMatchReader == null)
    		descriptorMatchReader = new DescriptorMatchReaderLucene(storageDir);
    	descriptorMatchReader.open();
    }
    
    private int docIdsAdded = 0;

    /**
     * Marks the descriptor as matching the last known docId in the in-memory bitset buffer
     * @throws StorageException 
     */
    public boolean addDocId(String descriptor, String docId) throws StorageException {
    		int nbDocIdsSoFar = docIds.size();
    		
    		BitSet vector = descriptor2bitSet.get(descriptor);
    		if (vector == null) {
    			vector = new BitSet(nbDocs);
    			descriptor2bitSet.put(descriptor, vector);
    		}
    		vector.set(nbDocIdsSoFar-1);
    		
        return true;
    }
    
    /**
     * return the list of docIds corresponding to the Descriptor
     */
    public List<String> getDocIdsForDescriptor (String descriptor) throws StorageException {
    	if (descriptorMatchReader == null)
    		createDescriptorMatchReader();
    	
    	return descriptorMatchReader.getDocIdsForDescriptor(descriptor);
    }
    
    /**
     * Decode the bitset vector to return the corresponding list of docIds 
     */
    private List<String> bitSet2docIds(BitSet vector) {
    	
    	int nbDocIds = vector.cardinality();
    	List<String> docIdsInVector = new ArrayList<String>(nbDocIds);
    	
    	for (int i=0; i<vector.size(); i++) {
    		if (vector.get(i)) {
    			String docId = docIds.get(i);
    			docIdsInVector.add(docId);
    		}
    	}
    	
    	return docIdsInVector;
    }
    
    void writeBufferToLucene() throws StorageException {
    	if (! descriptor2bitSet.isEmpty()) {
    		if (descriptorMatchWriter == null)
    			createDescriptorMatchWriter(IndexWriterConfig.OpenMode.CREATE);
    		
    		for (String descriptor : descriptor2bitSet.keySet()) {
    			BitSet docVector = descriptor2bitSet.get(descriptor);
    			if (docVector != null) {
    				List<String> matchedDocIds = bitSet2docIds(docVector);
    				this.descriptorMatchWriter.writeDesc(descriptor, matchedDocIds);
    			}
    		}
    	}
    }
}
