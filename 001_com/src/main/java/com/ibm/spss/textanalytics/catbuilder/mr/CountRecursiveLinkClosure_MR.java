/*
 * Counts, for each term in a graph of specific-to-generic term links, how many terms lie below it,
 * by repeated map/reduce passes over tab-separated text records. Each link becomes a NODE record
 * for the specific term, naming its parent, and a MESSAGE record giving the generic term one more
 * term. map keys each record by its term, and reduce merges one term's records into a single NODE.
 * reduce then sends the newly received count and the multi-parent terms up to each parent as
 * MESSAGE records. main repeats the passes until no reduce reports a change, or until
 * MAX_NB_CYCLES passes have run.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CountRecursiveLinkClosure_MR extends AbstractMRSimulator {

    private static final Logger log = LogManager.getLogger(CountRecursiveLinkClosure_MR.class.getName());

	/**
	 * Separates the fields of a record; VALUE_SEP separates the values inside the parent and
	 * multi-parent fields, so a term holding a tab or comma would split wrongly.
	 */
	static String FS = "\t";
	static String VALUE_SEP = ",";
	
	private String storageDir = "";

	private static class RecordMR {
		
		static final int NB_FIELDS = 7;
		enum RecordType {
			NODE, MESSAGE
		}
		/**
		 * Field layout: 0 key, 1 term, 2 parents, 3 total term count, 4 last increment, 5 terms
		 * with several parents, 6 record type.
		 */
		protected String[] fields = new String[NB_FIELDS];

		RecordMR() {
			for ( int i = 0; i < NB_FIELDS; i++) {
				fields[i] = "";
			}
		}
		RecordMR(String record) {
			// The limit of seven keeps trailing empty fields, so any string made by toRecordString
			// comes back with all seven entries.
			fields = record.split(FS, NB_FIELDS);
		}
		
		// The key
		String getKey() {
			return fields[0];
		}
		void setKey(String key) {
			fields[0] = key;
		}
		// The term
		String getTerm() {
			return fields[1];
		}
		String setTerm(String word) {
			return fields[1] = word;
		}
		// The potential parents of this node
		void addParent(String generic) {
			if (!fields[2].isEmpty()) {
				fields[2] = fields[2] + VALUE_SEP;
			}
			fields[2] = fields[2] + generic;
		}
		String[] getParents() {
			if (fields[2].isEmpty()) {
				return new String[0];
			}
			return fields[2].split(VALUE_SEP);
		}
		
		/**
		 * Get the number of terms represented
		 */
		int getNbTermsR() {
			// An empty count field reads as zero.
			return fields[3].isEmpty()?0:Integer.parseInt(fields[3]);
		}
		private String setNbTermsR(int nbSpeR) {
			return fields[3] = Integer.toString(nbSpeR);
		}
		
		// The incremental contribution to ancestors
		void incrementNbTerms(int incr) {
			// Field 4 is overwritten with this increment only, while field 3 keeps the running
			// total.
			fields[4] = Integer.toString(incr);
			setNbTermsR(getNbTermsR() + incr);
		}
		
		// The terms having multiple parents
		void addMultiParent(String generic) {
			if (!fields[5].isEmpty()) {
				fields[5] = fields[5] + VALUE_SEP;
			}
			fields[5] = fields[5] + generic;
		}
		String[] getMultiParents() {
			if (fields[5].isEmpty()) {
				return new String[0];
			}
			return fields[5].split(VALUE_SEP);
		}
		
		// The record type
		void setRecordType(RecordType type) {
			fields[6] = type.toString();
		}
		RecordType getRecordType() {
			// valueOf throws on empty or unknown text, so every record that reaches map or reduce
			// needs its type set.
			return RecordType.valueOf(fields[6]);
		}
						
		public String toRecordString() {
			return StringUtil.join(fields, FS);
		}

		@Override
		public String toString() {
			return "RecordMR [fields=" + Arrays.toString(fields) + "]";
		}
		
	}

	/**
	 * Counts the map/reduce passes that main has started.
	 */
	int nbCycles = 0;
	
	public static final int MAX_NB_CYCLES = 10;
	
	public CountRecursiveLinkClosure_MR(String storageDir) {
		this.storageDir = storageDir;
	}
	
	
	@Override
	public List<String> buildInputRecords() {
		List<String> records = new ArrayList<String>();

		// Read the specific-to-generic links.
		String linkDirName = "link";
		LinkReaderLucene linkReader;
		try {
			linkReader = new LinkReaderLucene(this.storageDir, linkDirName);
			linkReader.open();
			Set<String> termTypes = null;
			Iterator<LinkInfo> linkInfoIter = linkReader.getSpeLinks(termTypes,-1);
			while (linkInfoIter.hasNext()) {
				LinkInfo linkInfo = linkInfoIter.next();
				String genericTermForm = linkInfo.getSourceTerm();
				String specificTermForm = linkInfo.getTargetTerm();
			 	buildInputRecords(specificTermForm, genericTermForm, records);
			}
			linkReader.close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
		return records;
	}
	
	private RecordMR buildNodeRecord(String specificTermForm, String genericTermForm) {
		RecordMR recordMR = new RecordMR();
		recordMR.setTerm(specificTermForm);
		recordMR.addParent(genericTermForm);
		// Writes "0" into both count fields so they parse as numbers later.
		recordMR.incrementNbTerms(0);
		recordMR.setRecordType(RecordMR.RecordType.NODE);
		return recordMR;
	}
	
	private RecordMR buildMessageRecord(String genericTermForm) {
		RecordMR recordMR = new RecordMR();
		recordMR.setTerm(genericTermForm);
		// Each link adds one term to its generic term.
		recordMR.incrementNbTerms(1);
		recordMR.setRecordType(RecordMR.RecordType.MESSAGE);
		return recordMR;
	}
	
	public List<String> buildInputRecords_UnitTest() {
		String[] specGenLinks = new String[] { "apple pie",	 	"dessert"
											  ,"apple pie",		"apple"
											  ,"dessert",		"food"
											  ,"apple",			"food"
											};
		
		List<String> records = new ArrayList<String>();
		// Entries are read as pairs (specific, generic); the length-1 bound drops any odd trailing
		// entry.
		for (int i=0; i<specGenLinks.length-1; i+=2) {
			String specificTermForm = specGenLinks[i];
			String genericTermForm = specGenLinks[i+1];
		 	buildInputRecords(specificTermForm, genericTermForm, records);
		}
		return records;
	}
		
	private void buildInputRecords(String specificTermForm, String genericTermForm, List<String> records) {
			String nodeRecord = buildNodeRecord(specificTermForm, genericTermForm).toRecordString();
			records.add(nodeRecord);
			String messageRecord = buildMessageRecord(genericTermForm).toRecordString();
			records.add(messageRecord);
	}

	@Override
	public List<String> map(List<String> inputRecords) {
		List<String> outputRecords = new ArrayList<String>();
		for ( String record : inputRecords) {
			RecordMR r =  new RecordMR(record);
			// Keying by term brings a term's NODE record and its incoming MESSAGE records into the
			// same reduce call.
			r.setKey(r.getTerm());
			outputRecords.add(r.toRecordString());
		}
	
		return outputRecords;
	}

	/**
	 * Standard reduce method called for a single key (term string). 
	 * MESSAGE records add their term counts and multi-parent terms to the node.
	 * The first NODE record is the node; parents of further NODE records are merged
	 * into it and the term is marked as having multiple parents.
	 * If there is no NODE record, a root node is created for the key.
	 * 
	 * If anything changed, a MESSAGE record is written for each parent, then
	 * the NODE record itself is written.

	 * @param records
	 * @param outputRecords is an outparam returning records
	 * @return true if changes occurred
	 */
	@Override
	public boolean reduce(List<String> records, List<String> outputRecords) {
		boolean reduced = false;
		
		RecordMR link = null;
		int nbIncrements = 0;
		Set<String> multiParentTerms = new HashSet<>();
		String key = "";
		boolean isMultiParent = false;
		
		for ( String record : records) {
			RecordMR r =  new RecordMR(record);
			// Every record in one call shares a key; if records is empty, key stays empty and a
			// root record with an empty term is written.
			key=r.getKey();
			if ( r.getRecordType() ==  RecordMR.RecordType.MESSAGE ) {
				nbIncrements += r.getNbTermsR();
				multiParentTerms.addAll(Arrays.asList(r.getMultiParents()));
			}
			else { // NODE
				if (link==null) {
					link = r;
				}
				else {
					for ( String generic : r.getParents() ) {
						link.addParent(generic);
					}
					// A second NODE for the same key means the term has more than one parent.
					isMultiParent = true;
				}
			}
		}

		// A generic term that is never the specific side of a link has no NODE record.
		if (link==null) {
			// no NODE record for this key: the term is a root
			RecordMR top = new RecordMR();
			top.setTerm(key);
			top.incrementNbTerms(0);
			top.setRecordType(RecordMR.RecordType.NODE);
			link = top;
		}
		// Adds only this pass's incoming count. With the links apple pie to dessert and to apple,
		// and both of those to food, food ends at 4, because apple pie arrives through each path;
		// food's multi-parent list then names apple pie.
		link.incrementNbTerms(nbIncrements);
		
		for ( String incomingMultiParentTerm : multiParentTerms) {
			link.addMultiParent(incomingMultiParentTerm);
		}
		if (isMultiParent) {
			link.addMultiParent(link.getTerm());
		}

		// A node with nothing new only writes itself back and returns false, which lets main stop.
		if ((nbIncrements > 0) || isMultiParent || (multiParentTerms.size() > 0)) {
			reduced = true;
			// write the incremental contribution to ancestors (the incoming number of terms)
			for ( String generic : link.getParents() ) {
				RecordMR genRecord =  new RecordMR();
				genRecord.setTerm(generic);
				genRecord.incrementNbTerms(nbIncrements);
				for ( String termWithMulipleParents : link.getMultiParents() ) {
					genRecord.addMultiParent(termWithMulipleParents);
				}
				genRecord.setRecordType(RecordMR.RecordType.MESSAGE);
				outputRecords.add(genRecord.toRecordString());
			}

		}
		
		// The node is always written, so it is carried into the next pass.
		outputRecords.add(link.toRecordString());
		return reduced;
	}
	
	public static void main(String[] args) {
		
		String storageDir = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/food4students";
		CountRecursiveLinkClosure_MR ca  = new CountRecursiveLinkClosure_MR(storageDir);
		List<String> inputRecords = null;
        boolean unitTest = false;
        if (unitTest)  {
        	inputRecords = ca.buildInputRecords_UnitTest();
        }
        else {
        	inputRecords = ca.buildInputRecords();
        }

		// **************
		// * Map/Reduce *
		// **************
		while (true) {
			// The counter rises before the check, so at most MAX_NB_CYCLES passes run before the
			// process exits.
			ca.nbCycles++;
			
	        boolean reduced = false;
	        List<String> reduceOutputRecords = null;
			if (ca.nbCycles <= MAX_NB_CYCLES) {
		        List<String> mapOutputRecords = ca.map(inputRecords);
		        reduceOutputRecords = new ArrayList<String>();
		        reduced = ca.shuffleAndReduce(mapOutputRecords, reduceOutputRecords);
		        System.out.println();
 			}
			else {
				System.err.println("Exceeded MAX_NB_CYCLES");
				System.exit(0);
			}
			
	        // A pass with no change is final; its NODE records hold the counts.
	        if (!reduced) {
				for ( String record : reduceOutputRecords) {
					RecordMR r =  new RecordMR(record);

					if (r.getRecordType() == RecordMR.RecordType.NODE) {
						System.out.println(r);
					}
				}
				System.out.println(ca.nbCycles);
	        	break;
	        }
	        // The output of one pass is the input to the next.
	        inputRecords = reduceOutputRecords;
		}	
	}

}
