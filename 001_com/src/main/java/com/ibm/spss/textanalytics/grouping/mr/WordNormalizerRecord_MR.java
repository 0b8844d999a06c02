/*
 * Holds one record of the map-reduce word normalizer: a source word, its occurrence count, a path
 * of words joined by "->", target words joined by ",", a term flag, a record type and a status.
 * toRecordString writes the eight fields as a tab-separated line, and the String constructor
 * parses that line back in the same field order. The path is stored only as a string, so
 * pushToPath, popFromPath and peekFromPath split and rebuild it on each call. The three
 * comparators rank records by path length, occurrence count, term flag and last path word.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WordNormalizerRecord_MR {
	
	public enum RecordStatus  { 
		WORD, 
		ACTIVE_PATH,
		COMPLETE_PATH,
		INIT
	};

	public enum RecordType  { 
		COMPOUND_ANALYSER_SPLIT, 
		COMPOUND_ANALYSER_JOIN, 
		SPELL_CORRECTOR, 
		SUFFIX_STRIPPER
	};
	
	// comparator to sort records in descending order of path length
	static Comparator<WordNormalizerRecord_MR> BY_DECREASING_PATH_LENGTH = new Comparator<WordNormalizerRecord_MR>() {
		@Override
		public int compare(WordNormalizerRecord_MR object1, WordNormalizerRecord_MR object2) {
			// A positive result puts object2 first, so longer paths sort earlier.
			int val = object2.getPathLength() - object1.getPathLength();
			if (val == 0) {
				String flaggedWord1  = object1.peekFromPath();  
				String flaggedWord2  = object2.peekFromPath();  
				if (val == 0) {
					if (flaggedWord1.endsWith("L") && flaggedWord2.endsWith("L")) {

						// words ending with 'L' carry their rank in the penultimate char: compare these ranks
						int rankWord1 = Character.getNumericValue(flaggedWord1.charAt(flaggedWord1.length()-2));
						int rankWord2 = Character.getNumericValue(flaggedWord2.charAt(flaggedWord2.length()-2));
						val = rankWord1 - rankWord2;
					}
					if (val == 0) {
						// favor shortest last path words 
						val = flaggedWord1.length() - flaggedWord2.length();
					}
				}
			}
			return val;
		}
	};
	
	//	 comparator to sort records in descending order of source term occurrences 
	static Comparator<WordNormalizerRecord_MR> BY_DESCENDING_NB_OCC = new Comparator<WordNormalizerRecord_MR>() {
		@Override
		public int compare(WordNormalizerRecord_MR object1, WordNormalizerRecord_MR object2) {
			// Larger counts sort first; e.g. counts 5 and 3 give -2 when object1 holds 5, so
			// object1 comes first.
			long val = object2.getNbOcc() - object1.getNbOcc();
			if (val == 0) {	// if same occurrences, then if one is a term favor it
				// If only object2 is a term, val is 1 and object2 sorts first, so terms come
				// before non-terms at equal counts.
				val = (object2.isTerm() ?  1 : 0) - (object1.isTerm() ? 1 : 0);
				if (val == 0) {
					//	If same number of occurrences and the same status (i.e. term vs non term) then order by reverse alphabetical order
					val = object2.getSourceWord().compareTo(object1.getSourceWord());
				}
			}
			return (int)val;
		}
	};
	
	// comparator to sort records in descending order of path length and occurrences 
	static Comparator<WordNormalizerRecord_MR> BY_DECREASING_PATH_LENGTH_AND_NBOCC = new Comparator<WordNormalizerRecord_MR>() {
		@Override
		public int compare(WordNormalizerRecord_MR object1, WordNormalizerRecord_MR object2) {
			// favor longest paths
			long val = object2.getPathLength() - object1.getPathLength();
			if (val == 0) {	
				// then order by descending occurrences
				val = object2.getNbOcc() - object1.getNbOcc();
				if (val == 0) {
					// favor shortest last path words 
					val = object1.peekFromPath().length() - object2.peekFromPath().length();
				}
			}
			return (int)val;
		}
	};

	// record related data
	static String FS= "\t";				// field separator for a record string 
	static String PATH_SEP = "->";			// path separator for a path string	
	static String TARGETS_SEP = ",";		// target words separator

	/**
	 * Default values that the short constructors leave in place; nbOcc stays -1 until it is set.
	 */
	private String key = ""; 
	private String sourceWord = "";
	private long nbOcc = -1;
	private String pathString = "";
	private String targetsString = "";
	private boolean isTerm = false;
	private RecordType recordType;
	private RecordStatus recordStatus;
	
	/**
	 * Must equal the number of fields toRecordString writes; it is also the split limit in the
	 * String constructor.
	 */
	static final int NB_FIELDS = 8;

	public WordNormalizerRecord_MR () {	}
	
	public WordNormalizerRecord_MR (	String key, String sourceWord, long nbOcc, String pathString, String targetsString, boolean isTerm, RecordType recordType, RecordStatus recordStatus) {
		this.key = key;
		this.sourceWord = sourceWord;
		this.nbOcc = nbOcc;
		this.pathString = pathString;
		this.targetsString = targetsString;
		this.isTerm = isTerm;
		this.recordType = recordType;
		this.recordStatus = recordStatus;
	}

	public WordNormalizerRecord_MR (	String sourceWord, long nbOcc, boolean isTerm, RecordStatus recordStatus) {
		this.sourceWord = sourceWord;
		this.nbOcc = nbOcc;
		this.isTerm = isTerm;
		this.recordStatus = recordStatus;
	}
	
	/**
	 * Constructor from a string record
	 * @param record string record
	 */
	WordNormalizerRecord_MR (String record) {
		// With a positive limit, split keeps trailing empty fields, so an empty path or empty
		// targets field still yields all eight entries; a line with fewer fields throws
		// ArrayIndexOutOfBoundsException.
		String[] fields = record.split(FS, NB_FIELDS);
		this.key =  fields[0];
		this.sourceWord =  fields[1];
		this.nbOcc =  Long.parseLong(fields[2]);
		this.pathString = fields[3];
		this.targetsString = fields[4];
		// Boolean.valueOf gives true only for "true", ignoring case, and false for any other text.
		this.isTerm = Boolean.valueOf(fields[5]);
		// Enum valueOf throws IllegalArgumentException for an unknown name, including the text
		// "null" that toRecordString writes when the type or status is null.
		this.recordType = RecordType.valueOf(fields[6]);
		this.recordStatus = RecordStatus.valueOf(fields[7]);
	}
	
	/**
	 * Constructor 
	 * @param word source word
	 * @param nbOcc number of occurrences of the word
	 * @param targets list of target words
	 */
	WordNormalizerRecord_MR (String word, int nbOcc, List<String> targets) {
		// Key stays "", the path stays empty, isTerm stays false and the type stays null.
		setSourceWord(word);
		setNbOcc(nbOcc);
		setTargetsList(targets);
		setRecordStatus(RecordStatus.WORD);
	}
	
	/**
	 * Constructor 
	 * @param word source word
	 * @param nbOcc number of occurrences of the word
	 * @param targets list of target words
	 */
	WordNormalizerRecord_MR (String word, long nbOcc, List<String> targets) {
		setSourceWord(word);
		setNbOcc(nbOcc);
		setTargetsList(targets);
		setRecordStatus(RecordStatus.WORD);
	}
	
	/**
	 * Constructor 
	 * @param prevRecordWord source word
	 * @param nextRecordWord first word of the path
	 * @param status current status of the record (e.g. ACTIVE_PATH or COMPLETE_PATH)
	 */
	WordNormalizerRecord_MR (String prevRecordWord, String nextRecordWord, RecordStatus status) {
		// Starts a path that holds only nextRecordWord; nbOcc stays -1 and targets stay empty.
		setSourceWord(prevRecordWord);
		pushToPath(nextRecordWord);
		setRecordStatus(status);
	}
		
	// Copy constructor
	WordNormalizerRecord_MR (WordNormalizerRecord_MR original) {
		// The path and targets are copied by splitting them into lists and joining them again with
		// the same separators.
		setKey(original.getKey());
		setSourceWord(original.getSourceWord());
		setIsTerm(original.isTerm());
		setNbOcc(original.getNbOcc());
		setPath(original.getPath());
		setTargetsList(original.getTargets());
		setRecordStatus(original.getRecordStatus());
		setRecordType(original.getRecordType());
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public String getSourceWord() {
		return sourceWord;
	}

	public void setSourceWord(String word) {
		this.sourceWord = word;
	}

	public long getNbOcc() {
		return nbOcc;
	}

	public void setNbOcc(long nbOcc) {
		this.nbOcc = nbOcc;
	}

	public void setPathString(String path) {
		this.pathString = path;
	}
	
	public String getPathString() {
		return pathString;
	}

	public String getTargetsString() {
		return targetsString;
	}
	
	public void setTargetsString(String targets) {
		this.targetsString = targets;
	}
	
	public void setTargetsList(List<String> targets) {
		setTargetsString(StringUtil.join(targets, TARGETS_SEP));
	}
	
	public boolean isTerm() {
		return isTerm;
	}

	public void setIsTerm(boolean term) {
		this.isTerm = term;
	}

	public void setRecordType(RecordType type) {
		this.recordType = type;
	}

	public RecordType getRecordType() {
		return recordType;
	}

	public void setRecordStatus(RecordStatus status) {
		this.recordStatus  = status;
	}

	public RecordStatus getRecordStatus() {
		return recordStatus;
	}
		
	public List<String> getTargets() {
		// An empty string would split to [""], so it is mapped to an empty list; otherwise the
		// list is fixed-size and backed by the split array.
		if (getTargetsString().isEmpty()) return Collections.emptyList();
		return Arrays.asList(getTargetsString().split(TARGETS_SEP));
	}
	
	public void setPath(List<String> path) {
		setPathString(StringUtil.join(path, PATH_SEP));
	}
		
	public List<String> getPath() {
		String pathStr = getPathString();
		// Same empty-string guard as getTargets; the result here is a fresh modifiable list.
		if (pathStr.isEmpty()) return Collections.emptyList();
		List<String> path = new ArrayList<String>();
		for (String word : pathStr.split(PATH_SEP)) {
			path.add(word);
		}
		return path;
	}

	/**
	 * 
	 * @param otherPath 
	 * @return	true if this path is sub path of otherPath 
	 */
	public boolean isSubPathOf(WordNormalizerRecord_MR otherPath) {
		// The type check runs only when assertions are enabled with -ea.
		assert(this.getRecordType()  == otherPath.getRecordType());
		List<String> myPath = getPath();
		List<String> oPath = otherPath.getPath();
		// containsAll ignores order and repeats: [a, b] counts as a sub path of [b, c, a].
		if (oPath.size() < myPath.size() ) return false;
		return oPath.containsAll(myPath);		
	}
	
	
	public String pushToPath(String word) {
		// An empty path takes the word alone, so the stored path never starts with a separator.
		String path1 = getPathString().isEmpty() ?  
				word :
				getPathString() + PATH_SEP +  word;
		setPathString(path1);
		return path1;
	}
	
	public int getPathLength() {
		// An empty path string splits to [""], so it reports length 1, the same as a one-word
		// path.
		return getPathString().split(PATH_SEP).length;
	}
	
	public String popFromPath() {
		String path = getPathString();
		// An empty path is left unchanged and "" is returned.
		if (path.isEmpty()) return "";
		String[] words = getPathString().split(PATH_SEP);
		String lastWord = words[words.length-1];
		String newPath = "";
		// Rejoins every word but the last: "a->b->c" becomes "a->b" and returns "c", and a
		// one-word path becomes "".
		for (int i=0; i< words.length-1; i++) {
			if (i>0) newPath += PATH_SEP;
			newPath += words[i];
		}
		setPathString(newPath);
		return lastWord;
	}	

	public String peekFromPath() {
		String path = getPathString();
		if (path.isEmpty()) return "";
		String[] words = getPathString().split(PATH_SEP);
		String lastWord = words[words.length-1];
		return lastWord;
	}	

	public String toRecordString() {
		// Field order must match the indices read in the String constructor: key, word, count,
		// path, targets, term flag, type, status.
		return  key + FS + 
				sourceWord + FS + 
				nbOcc + FS +  
				pathString + FS + 
				targetsString + FS + 
				isTerm + FS + 
				recordType + FS + 
				recordStatus ;
	}
	@Override
	public String toString() {
		return "RecordMRG [key=" + getKey() + ", word=" + getSourceWord() + ", nbOcc=" + getNbOcc() + ", targets=" + getTargets() + ", path=" + getPathString() + ", isTerm=" + isTerm() + ", type=" + getRecordType() + ", status=" + getRecordStatus() + 
								"]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same eight fields as equals, so records that are equal always have equal hash
		// codes.
		result = prime * result + (isTerm ? 1231 : 1237);
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + (int) (nbOcc ^ (nbOcc >>> 32));
		result = prime * result + ((pathString == null) ? 0 : pathString.hashCode());
		result = prime * result + ((recordStatus == null) ? 0 : recordStatus.hashCode());
		result = prime * result + ((recordType == null) ? 0 : recordType.hashCode());
		result = prime * result + ((sourceWord == null) ? 0 : sourceWord.hashCode());
		result = prime * result + ((targetsString == null) ? 0 : targetsString.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares all eight fields; the path and targets are compared as whole strings, so the
		// same words in another order are not equal.
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		WordNormalizerRecord_MR other = (WordNormalizerRecord_MR) obj;
		if (isTerm != other.isTerm) return false;
		if (key == null) {
			if (other.key != null) return false;
		} else if (!key.equals(other.key)) return false;
		if (nbOcc != other.nbOcc) return false;
		if (pathString == null) {
			if (other.pathString != null) return false;
		} else if (!pathString.equals(other.pathString)) return false;
		if (recordStatus == null) {
			if (other.recordStatus != null) return false;
		} else if (!recordStatus.equals(other.recordStatus)) return false;
		if (recordType == null) {
			if (other.recordType != null) return false;
		} else if (!recordType.equals(other.recordType)) return false;
		if (sourceWord == null) {
			if (other.sourceWord != null) return false;
		} else if (!sourceWord.equals(other.sourceWord)) return false;
		if (targetsString == null) {
			if (other.targetsString != null) return false;
		} else if (!targetsString.equals(other.targetsString)) return false;
		return true;
	}


}
