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

/**
 * 
 * @brief Collects, for each term of the link graph, the specific terms recursively linked to it.
 * The function uses a simulated map reduce algorithm, repeated until nothing more is passed up.
 *
 */
public class CountRecursiveTermClosure_MR extends AbstractMRSimulator {

	private static final Logger log = LogManager.getLogger(CountRecursiveTermClosure_MR.class.getName());
	
	static String FS = "\t";
	static String VALUE_SEP = ",";
	

	/**
	 * 
	 * @brief Link record representation for the Map/Reduce algorithm.
	 * Two types of records are used: NODE records for terms and MESSAGE records passed up to generic terms.
	 * 
	 */
	static class RecordMR {
		static final int NB_FIELDS = 7;
		
		enum RecordType { NODE, MESSAGE };
		/**
		 * Terms must not contain a tab or a comma, since FS and VALUE_SEP split fields and values.
		 */
		protected String[] fields = new String[NB_FIELDS];

		//
		// Fields: key term parents specifics multiParentTerms recordType termType
		//
		RecordMR()
		{
			// Fields start empty so the append methods and isEmpty checks work, and a fresh record
			// still writes all seven fields.
			for (int i =0; i< NB_FIELDS; i++) {
				fields[i] = "";
			}
		}

		RecordMR(String record) {
			// The limit keeps trailing empty fields, so a record written by toRecordString always
			// splits back into seven entries. Without it, a record whose last fields are empty
			// would come back shorter, and the getters would index out of range. Any extra tabs
			// stay in the last field.
			this.fields = record.split(FS, NB_FIELDS);
		}

		String getKey() { return fields[0]; }

		void setKey(String key) { this.fields[0] = key; }

		String getTerm() { return fields[1]; }

		String setTerm(String word) { return fields[1] = word; }

		void addParent(String generic) { 
			if (!fields[2].isEmpty()) fields[2] += VALUE_SEP;
			fields[2] += generic;
		}

		String[] getParents() { 
			if (fields[2].isEmpty()) return new String[0];
			return fields[2].split(VALUE_SEP); 
		}

		String[] getSpecifics() {
			return fields[3].isEmpty() ? new String[0] : fields[3].split(VALUE_SEP);
		}

		/**
		 * Duplicates are checked only within this record. The field is re-split on each call, so
		 * adding n values costs O(n²).
		 */
		boolean addSpecific(String generic) { // return false if the generic is already present
			// check for multiple occurrence over multiple record fields 
			for (String existingGeneric: getSpecifics()) {
				if (existingGeneric.equals(generic)) return false;
			}
			if (!fields[3].isEmpty()) { fields[3] += VALUE_SEP; }
			fields[3] += generic;
			return true;
		}

		boolean addMultiParent(String generic) {
			for (String multiParent: getMultiParents()) {
				if (multiParent.equals(generic)) return false;
			}
			if (!fields[4].isEmpty()) { fields[4] += VALUE_SEP; }
			fields[4] += generic;
			return true;
		}

		String[] getMultiParents() { 
			if (fields[4].isEmpty()) return new String[0];
			return fields[4].split(VALUE_SEP); 
		}

		void setRecordType(RecordType type) { fields[5] = type.toString(); }

		/**
		 * valueOf throws IllegalArgumentException when field 5 is empty or not a type name, so
		 * every written record needs its type set.
		 */
		RecordType getRecordType() { return RecordType.valueOf(fields[5]); }

		void setTermType(String type) { fields[6] = type; }

		String getTermType() { return fields[6]; }

		public String toRecordString() {
			return StringUtil.join(fields, FS);
		}

		@Override
		public String toString() {
			if (getRecordType() == RecordType.NODE) {
				return "RecordMR [term=" + getTerm() + ", specifics=" + fields[3] + ", multiParentTerms=" + fields[4] + ", termType=" + getTermType() + "]";
			}
			return "RecordMR [fields=" + Arrays.toString(fields) + "]";
		}
	}
	
	private String storageDir = "";
	int nbCycles = 0;
	/**
	 * Each round moves specifics one link up, so a long enough chain of links makes runMR throw.
	 */
	public static final int MAX_NB_CYCLES = 20;


	public CountRecursiveTermClosure_MR(String storageDir) {
		this.storageDir = storageDir;
	}


	/**
	 * 
	 * @brief Builds input records from the stored links
	 * 
	 * @return the records.
	 * 
	 */
	@Override
	public List<String> buildInputRecords() {

		List<String> records = new ArrayList<String>();
		
		String[] linkDirs = {"link"};

		for (String linkDirName: linkDirs) {
			try {
				LinkReaderLucene linkReader = new LinkReaderLucene(storageDir, linkDirName);
				linkReader.open();

				Set<String> termTypes = null; // get all
				Iterator<LinkInfo> linkInfoIter = linkReader.getSpeLinks(termTypes, -1);

				while (linkInfoIter.hasNext()) {
					LinkInfo linkInfo = linkInfoIter.next();

					String genericTermForm = linkInfo.getSourceTerm();
					String genericType = linkInfo.getSourceType();
					String specificTermForm = linkInfo.getTargetTerm();
					String specificType = linkInfo.getTargetType();

					if (!genericType.equals(specificType)) {
						// could be an irrelevant or type conversion, so ignore
						continue;
					}

					buildInputRecords(specificTermForm, specificType, genericTermForm, genericType, records);
				}

				linkReader.close();
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
				
		return records;
	}

	
	private RecordMR buildNodeRecord(String specificTermForm, String genericTermForm) {
		RecordMR recordMR = new RecordMR();
		recordMR.setTerm(specificTermForm);
		recordMR.addParent(genericTermForm);
		recordMR.setRecordType(RecordMR.RecordType.NODE);
		return recordMR;
	}
	
	private RecordMR buildMessageRecord(String specificTermForm, String genericTermForm) {
		RecordMR recordMR = new RecordMR();
		recordMR.setTerm(genericTermForm);
		recordMR.addSpecific(specificTermForm);
		recordMR.setRecordType(RecordMR.RecordType.MESSAGE);
		return recordMR;
	}


	/**
	 * 
	 * @brief Builds input records for a link: spec->gen
	 * 
	 * @param specificTermForm - specific term form of the link
	 * @param specificType - specific term type of the link
	 * @param genericTermForm - generic term form of the link
	 * @param genericTermType - generic term type of the link
	 * @param records - output input records
	 * 
	 */
	private void buildInputRecords(String specificTermForm, String specificType, String genericTermForm, String genericTermType, List<String> records)  {
		// Each spec->gen link yields a NODE for the specific naming its parent, and a MESSAGE to
		// the generic carrying the specific. For example, apple->fruit gives NODE [apple,
		// parents=fruit] and MESSAGE [fruit, specifics=apple].
		RecordMR nodeRecord = buildNodeRecord(specificTermForm, genericTermForm);
		nodeRecord.setTermType(specificType);
		records.add(nodeRecord.toRecordString());
		
		RecordMR messageRecord = buildMessageRecord(specificTermForm, genericTermForm);
		messageRecord.setTermType(genericTermType);
		records.add(messageRecord.toRecordString());
	}

	
	/**
	 * @brief Builds unit test input records from the input links: specific->generic, given as successive pairs.
	 * 
	 * @return the records.
	 * 
	 */
	public List<String> buildInputRecords_UnitTest()  {
		String[] specGenLinks = {
				"factory food", "factory", 
				"factory dessert", "factory",
				"car factory", "factory",
				"european car factory", "car factory",
				"factory food", "factory",
				"factory food", "food",
				"factory dessert", "dessert",
				"fruit", "food",
				"apple", "fruit",
				"pear", "fruit",
				"apple pie", "apple",
				"apple pie", "dessert",
				"vegetable", "food",
				"cabbage", "vegetable",
				"dessert", "food",
		};

		List<String> records = new ArrayList<String>();
		
		for (int i = 0; i < specGenLinks.length-1; i += 2) {
			String specificTermForm = specGenLinks[i];
			String genericTermForm = specGenLinks[i+1];
			String specificTermType = "Unknown";
			String genericTermType = "Unknown";

			buildInputRecords(specificTermForm, specificTermType, genericTermForm, genericTermType, records);
		}

		return records;
	}

	@Override
	public List<String> map(List<String> inputRecords) {
		List<String> outputRecords = new ArrayList<String>();
		for (String record: inputRecords) {
			RecordMR r = new RecordMR(record);
			// Keying by term groups a term's NODE record with every MESSAGE addressed to it.
			r.setKey(r.getTerm());
			outputRecords.add(r.toRecordString());
		}
		return outputRecords;
	}

	/*
	 * 
	 * @brief For a term, merges its NODE record with the incoming MESSAGE records and passes
	 * the collected specifics and multi-parent terms up to its parents.
	 * 
	 * @param records - input MESSAGE/NODE formatted records
	 * @param outputRecords - output records
	 * 
	 * @return true if anything was passed up
	 * 
	 */
	@Override
	public boolean reduce(List<String> records, List<String> outputRecords) {
		boolean reduced = false;
		
		// NODE
		RecordMR link = null;
		Set<String> specifics = new HashSet<String>();
		Set<String> multiParentTerms = new HashSet<String>();

		String key = "";
		String termType = "";
		boolean isMultiParent = false;
		for (String record: records) {
			RecordMR r = new RecordMR(record);
			key = r.getKey();
			termType = r.getTermType();
			
			if (r.getRecordType() == RecordMR.RecordType.MESSAGE) {
				specifics.addAll(Arrays.asList(r.getSpecifics()));
				multiParentTerms.addAll(Arrays.asList(r.getMultiParents()));
				continue;
			}
			
			// A second NODE record for the same term means it has several parents; a repeated link
			// also produces one. The parents are merged into the first record and the term is
			// flagged as multi-parent.
			if (link == null) {
				link = r;
			} else {
				if (key.equals("grilled cheese")) {
					int iiii = 1;
				}
				// multiparent
				for (String generic: r.getParents()) {
					link.addParent(generic);
				}
				isMultiParent = true;
			}
			
		}

		// Only MESSAGE records arrived, so the term has no parent link of its own. A NODE is made
		// so its specifics still reach the output. The key and type come from the last record of
		// the group.
		if (link == null) {
			RecordMR top = new RecordMR();
			top.setTerm(key);
			top.setRecordType(RecordMR.RecordType.NODE);
			top.setTermType(termType);
			link = top;
		}

		// won't happen but for completeness
		if (specifics.contains(link.getTerm())) {
			return false;
		}

		for (String specific: specifics) {
			link.addSpecific(specific);
		}
		
		
		// check for intermediate nodes with multiple parents
		for (String incomingMultiParentTerm: multiParentTerms) {
			link.addMultiParent(incomingMultiParentTerm);
		}
		// check for current node with multiple parents
		if (isMultiParent) {
			link.addMultiParent(link.getTerm());
		}
		
		// true if anything is passed up
		if (specifics.size() > 0 || isMultiParent || multiParentTerms.size() > 0) {
			reduced = true;
			for (String generic: link.getParents()) {
				RecordMR genRecord = new RecordMR();
				genRecord.setTerm(generic);
				// Only the specifics received this round go up, not those already stored on the
				// node, so each round moves the closure one link. With apple
				// pie->apple->fruit->food, food gets fruit in round 1, apple in round 2 and apple
				// pie in round 3.
				for (String specific: specifics) {
					genRecord.addSpecific(specific);
				}
				// Multi-parent terms go up from the node's whole stored list, unlike specifics.
				for (String termWithMulipleParents: link.getMultiParents() ) {
					genRecord.addMultiParent(termWithMulipleParents);
				}
				genRecord.setRecordType(RecordMR.RecordType.MESSAGE);

				outputRecords.add(genRecord.toRecordString());
			}
		}
		

		// The NODE is written back every round so merged parents and collected specifics carry
		// into the next cycle.
		outputRecords.add(link.toRecordString());
		
		return reduced;
	}

	
	/**
	 * 
	 * @brief Runs map/reduce function calls for the batch of links.
	 * Implements a simple loop with a maximum number of cycles.
	 * 
	 * @return the last reduce output records.
	 * 
	 */
	public List<String> runMR()  {

		List<String> inputRecords = null;
		boolean unitTest = false;
		if (unitTest) {
			inputRecords = this.buildInputRecords_UnitTest();
		} else {
			inputRecords = this.buildInputRecords();
		}
		
		List<String> reduceOutputRecords = null;
		while (true) {
			nbCycles++;
			
			boolean reduced = false;
			if (nbCycles <= MAX_NB_CYCLES) {
				List<String> mapOutputRecords = this.map(inputRecords);
				reduceOutputRecords = new ArrayList<String>();
				reduced = shuffleAndReduce(mapOutputRecords, reduceOutputRecords);
				//log
				System.out.println();
			} else {
				System.err.println("Exceeded MAX_NB_CYCLES");
				throw new IllegalStateException("Exceeded MAX_NB_CYCLES");
			}
			
			if (!reduced) {
				
				boolean debug = false;
				if (debug) {
					for (String record: reduceOutputRecords) {
						RecordMR r = new RecordMR(record);
						if (r.getRecordType() == RecordMR.RecordType.NODE) {
							String term = r.getTerm();
						}
					}
					// log
					System.out.println(nbCycles);
				}
				// Reached once a round passes nothing up; the NODE records now hold each term's
				// specifics and multi-parent terms.
				return reduceOutputRecords;
			}
			inputRecords = reduceOutputRecords;
		}
		
	}
	

	public static void main(String[] args) {
		String storageDir = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/food4students";
		CountRecursiveTermClosure_MR ca = new CountRecursiveTermClosure_MR(storageDir);
		ca.runMR();

	} 
}
