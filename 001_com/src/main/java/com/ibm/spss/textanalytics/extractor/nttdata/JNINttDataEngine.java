/*
 * Wraps a native text-analysis library loaded at class initialization and exposes three analyzers:
 * keyword, dependency and sense. Each analyzer follows the same call sequence. It is initialized
 * with a base directory, opened with an ILUEnvp and an ini file, and then for each input it
 * analyzes one string, reads a count into an ILUCount, fetches each result by index into a
 * caller-supplied object, and frees the results. It is closed at the end. KeyWordResult can copy
 * the span of a sense, dependency or object result onto itself, and main runs all three analyzers
 * over the lines of a UTF-8 file, writing display strings to one shared output file.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Direct access to NttData JNI API - mainly used for testing the API
 * Refer to XtrExtractNttData for the production version of this API
 * 
 * 
 */
public class JNINttDataEngine {

	/**
	 * This mode provides sense as long as an analytical expression
	 */
	public static final int SENSE_MODE_HATSUGEN = 0x0001;

	/**
	 * This mode provide sense as long as an analysis document
	 */
	public static final int SENSE_MODE_TANBUN   = 0x0002;

	/**
	 * This mode both of the sense can be obtained
	 */
	public static final int SENSE_MODE_ALL = (SENSE_MODE_HATSUGEN|SENSE_MODE_TANBUN);

	static {
		// A failed library load is only printed, so the class still initializes; any later native
		// method call would then throw UnsatisfiedLinkError instead.
		try {
			System.loadLibrary("NttDataEngine");
		} catch (UnsatisfiedLinkError e) {
			System.out.println(e);
		}
	}
	
	/**
	 * The inner classes are non-static, so each instance needs an enclosing engine, which is why
	 * main creates them with engine.new. This one holds a single long; main makes one per analyzer
	 * and passes that same instance from open through analyze, fetch, free and close.
	 */
	public class ILUEnvp {
		long pointer;
	}

	/**
	 * Output argument of the count calls; main reads count after the call and uses it as the
	 * exclusive upper bound of its fetch loop, so a count of zero fetches nothing.
	 */
	public class ILUCount { 
		int count;
	}

	/**
	 * Keyword fields are filled through getKeywordResult; the update overloads can later overwrite
	 * the display text and span with those of another analyzer's result and then set isupdate.
	 */
	public class KeyWordResult {
		public int keyword_type;
		public String keyword_disp;
		public String keyword_read;
		public int keyword_part_of_speech;
		public int keyword_morpheme_num;
		public int keyword_offset;
		public int keyword_length;
		public int keyword_textcut_index;
		/**
		 * Set only by update(SenseResult); it stays null when the keyword was never updated or was
		 * updated from another result type.
		 */
		String sensetypePoses = null;
		public boolean isupdate = false;
		
		@Override
		public String toString() {
			return "KeyWordResult [keyword_type=" + keyword_type + ", keyword_disp=" + keyword_disp + ", keyword_read=" + keyword_read
					+ ", keyword_part_of_speech=" + keyword_part_of_speech + ", keyword_morpheme_num=" + keyword_morpheme_num + ", keyword_offset="
					+ keyword_offset + ", keyword_length=" + keyword_length + ", keyword_textcut_index=" + keyword_textcut_index + "]";
		}
		
		/**
		 * Dispatches on the runtime type to the matching overload; null or any other type matches
		 * no branch, so nothing changes and isupdate keeps its value.
		 */
		public void update(Object object) {
			if (object instanceof SenseResult) {
				update((SenseResult)object);
			} else if (object instanceof SenseObjectResult) {
				update((SenseObjectResult)object);
			} else if (object instanceof DependResult) {
				update((DependResult)object);
			} else if (object instanceof DependRelativeResult) {
				update((DependRelativeResult)object);
			}
		}
		/**
		 * Copies text, offset and length; unlike the other overloads it leaves
		 * keyword_part_of_speech as it was.
		 */
		public void update(SenseResult sense) {
			this.keyword_disp = sense.sense_disp;
			this.keyword_offset = sense.sense_offset;
			this.keyword_length = sense.sense_length;
			// Joins estimation type and sensibility type with a plus sign; for example estimation
			// 2 and sensibility 5 give "2+5".
			this.sensetypePoses = sense.sense_estimation_type+"+"+sense.sense_sensibility_type;
			this.isupdate = true;
		}
		/**
		 * Copies text, offset, length and part of speech; keyword_type, keyword_read and the
		 * remaining keyword fields keep their earlier values, as in the two overloads below.
		 */
		public void update(SenseObjectResult object) {
			this.keyword_disp = object.object_disp;
			this.keyword_offset = object.object_offset;
			this.keyword_length = object.object_length;
			this.keyword_part_of_speech = object.object_part_of_speech;
			this.isupdate = true;
		}
		public void update(DependResult depend) {
			this.keyword_disp = depend.predicate_disp;
			this.keyword_offset = depend.predicate_offset;
			this.keyword_length = depend.predicate_length;
			this.keyword_part_of_speech = depend.predicate_part_of_speech;
			this.isupdate = true;
		}
		public void update(DependRelativeResult relative) {
			this.keyword_disp = relative.relative_disp;
			this.keyword_offset = relative.relative_offset;
			this.keyword_length = relative.relative_length;
			this.keyword_part_of_speech = relative.relative_part_of_speech;
			this.isupdate = true;
		}
	}
	
	/**
	 * Predicate-centred dependency result filled through getDependResult; its related items are
	 * fetched separately with getDependRelativeCount and getDependRelativeResult using the same
	 * predicate index.
	 */
	public class DependResult {
		public int predicate_type;
		public String predicate_disp;
		public String predicate_read;
		public int predicate_part_of_speech;
		public int predicate_morpheme_num;
		public int predicate_offset;
		public int predicate_length;
		public int predicate_textcut_index;
		/**
		 * main never calls addRelative, so in main this list stays empty and toString prints it as
		 * [].
		 */
		List<DependRelativeResult> lRelatives = new ArrayList<DependRelativeResult>();
		
		public void addRelative(DependRelativeResult senseObjectResult) {
			this.lRelatives.add(senseObjectResult);
		}
		/**
		 * Returns the list itself, so changes a caller makes to it change this result.
		 */
		public List<DependRelativeResult> getRelatives() {
			return this.lRelatives;
		}
		
		@Override
		public String toString() {
			return "DependResult [predicate_type=" + predicate_type + ", predicate_disp=" + predicate_disp + ", predicate_read=" + predicate_read
					+ ", predicate_part_of_speech=" + predicate_part_of_speech + ", predicate_morpheme_num=" + predicate_morpheme_num + ", predicate_offset="
					+ predicate_offset + ", predicate_length=" + predicate_length + ", predicate_textcut_index=" + predicate_textcut_index + ", lRelatives="
					+ lRelatives + "]";
		}
	}

	/**
	 * One item related to a predicate, fetched by predicate index plus relative index; it adds
	 * certainty and relation type to the span fields shared with the other result classes.
	 */
	public class DependRelativeResult {
		public int relative_type;
		public String relative_disp;
		public String relative_read;
		public int relative_part_of_speech;
		public int relative_morpheme_num;
		public int relative_offset;
		public int relative_length;
		public int relative_textcut_index;
		public int relative_certainty;
		public int relative_relation_type;
		
		@Override
		public String toString() {
			return "DependRelativeResult [relative_type=" + relative_type + ", relative_disp=" + relative_disp + ", relative_read=" + relative_read
					+ ", relative_part_of_speech=" + relative_part_of_speech + ", relative_morpheme_num=" + relative_morpheme_num + ", relative_offset="
					+ relative_offset + ", relative_length=" + relative_length + ", relative_textcut_index=" + relative_textcut_index + ", relative_certainty="
					+ relative_certainty + ", relative_relation_type=" + relative_relation_type + "]";
		}
	}

	/**
	 * Filled through getSenseResult, holding both the sense span and its predicate span; its
	 * objects come from getSenseObjectCount and getSenseObjectResult using the same sense index.
	 */
	public class SenseResult {
		int sense_rule_type;
		String sense_rule_id;
		int sense_sensibility_type;
		int sense_feeling_type;
		int sense_estimation_type;
		int sense_level;
		String sense_disp;
		String sense_read;
		int sense_part_of_speech;
		int sense_morpheme_num;
		int sense_offset;
		int sense_length;
		int sense_textcut_index;
		String predicate_disp;
		String predicate_read;
		int predicate_part_of_speech;
		int predicate_morpheme_num;
		int predicate_offset;
		int predicate_length;
		int predicate_textcut_index;
		/**
		 * Like the relatives list of DependResult, filled only through addObject, which main never
		 * calls.
		 */
		List<SenseObjectResult> lObjects = new ArrayList<SenseObjectResult>();
		
		public void addObject(SenseObjectResult senseObjectResult) {
			this.lObjects.add(senseObjectResult);
		}
		public List<SenseObjectResult> getObjects() {
			return this.lObjects;
		}
		
		@Override
		public String toString() {
			return "SenseResult [sense_rule_type=" + sense_rule_type + ", sense_rule_id=" + sense_rule_id + ", sense_sensibility_type=" + sense_sensibility_type
					+ ", sense_feeling_type=" + sense_feeling_type + ", sense_estimation_type=" + sense_estimation_type + ", sense_level=" + sense_level
					+ ", sense_disp=" + sense_disp + ", sense_read=" + sense_read + ", sense_part_of_speech=" + sense_part_of_speech + ", sense_morpheme_num="
					+ sense_morpheme_num + ", sense_offset=" + sense_offset + ", sense_length=" + sense_length + ", sense_textcut_index=" + sense_textcut_index
					+ ", predicate_disp=" + predicate_disp + ", predicate_read=" + predicate_read + ", predicate_part_of_speech=" + predicate_part_of_speech
					+ ", predicate_morpheme_num=" + predicate_morpheme_num + ", predicate_offset=" + predicate_offset + ", predicate_length=" + predicate_length
					+ ", predicate_textcut_index=" + predicate_textcut_index + ", lObjects=" + lObjects + "]";
		}
	}

	/**
	 * One object of a sense, fetched by sense index and object index; its span fields mirror those
	 * of DependRelativeResult.
	 */
	public class SenseObjectResult {
		int object_type;
		String object_disp;
		String object_read;
		int object_part_of_speech;
		int object_morpheme_num;
		int object_offset;
		int object_length;
		int object_textcut_index;
		int  object_certainty;
		int  object_relation_type;

		public String toString() {
			return "SenseObjectResult [object_type=" + object_type + ", object_disp=" + object_disp + ", object_read=" + object_read + ", object_part_of_speech="
					+ object_part_of_speech + ", object_morpheme_num=" + object_morpheme_num + ", object_offset=" + object_offset + ", object_length=" + object_length
					+ ", object_textcut_index=" + object_textcut_index + ", object_certainty=" + object_certainty + ", object_relation_type=" + object_relation_type + "]";
		}
	}

	/**
	 * Each call returns an int status that main only prints, while results come back through the
	 * object arguments. main calls these in declaration order: initialize, open, then per input
	 * analyze, count, fetch each index below the count, free, and finally close once.
	 */
	public native int initializeKeywordWithParameters(String basedir, int debugmode, String logfilepath);
	public native int openKeyword(ILUEnvp envp, String inifile);
	public native int analyzeKeyword(ILUEnvp envp, String input);
	public native int getKeywordCount(ILUEnvp envp, ILUCount count);
	public native int getKeywordResult(ILUEnvp envp, int index, KeyWordResult result);
	public native int freeKeywordResult(ILUEnvp envp);
	public native int closeKeyword(ILUEnvp envp);

	/**
	 * Same sequence as the keyword calls, with an extra count-and-fetch level for the relatives of
	 * each predicate index.
	 */
	public native int initializeDependWithParameters(String basedir, int debugmode, String logfilepath);
	public native int openDepend(ILUEnvp envp, String inifile);
	public native int  analyzeDepend(ILUEnvp envp, String input);
	public native int  getDependCount(ILUEnvp envp, ILUCount count);
	public native int getDependResult(ILUEnvp envp, int index, DependResult result);
	public native int getDependRelativeCount(ILUEnvp envp, int index, ILUCount count);
	public native int getDependRelativeResult(ILUEnvp envp, int index, int relindex, DependRelativeResult result);
	public native int freeDependResult(ILUEnvp envp);
	public native int closeDepend(ILUEnvp envp);

	/**
	 * Same sequence again with a per-sense object level; analyzeSense also takes a mode built from
	 * the SENSE_MODE bit flags.
	 */
	public native int initializeSenseWithParameters(String basedir, int debugmode, String logfilepath);
	public native int  openSense(ILUEnvp envp, String inifile);
	public native int  analyzeSense(ILUEnvp envp, String input, int sense_mode);
	public native int  getSenseCount(ILUEnvp envp, ILUCount count);
	public native int  getSenseResult(ILUEnvp envp, int index, SenseResult result);
	public native int  getSenseObjectCount(ILUEnvp envp, int index, ILUCount count);
	public native int  getSenseObjectResult(ILUEnvp envp, int index, int relindex, SenseObjectResult result);
	public native int  freeSenseResult(ILUEnvp envp);
	public native int  closeSense(ILUEnvp envp);

	/**
	 * Orders by ascending sense_offset through subtraction: offsets 10 and 4 give 6, so the first
	 * sorts after the second, and equal offsets give 0. main does not use it.
	 */
	static final Comparator<SenseResult> SENSERESULT_BY_INCREASING_OFFSET = new Comparator<SenseResult>() {
		public int compare(SenseResult o1, SenseResult o2) {
			return o1.sense_offset - o2.sense_offset;
		}
	};


	// Test routine
	private static ArrayList<String> readUTF8File(String path) {
		// On any exception the message is printed and the lines read so far are returned, so a
		// missing file yields an empty list and main then analyzes nothing.
		ArrayList<String> lines = new ArrayList<String>();
		try {
			File fileDir = new File(path);
	
			BufferedReader in = new BufferedReader(
			   new InputStreamReader(
	                       new FileInputStream(fileDir), "UTF8"));
	
			String str;
	
			// readLine strips line terminators, so each element is the text of one line without
			// its end-of-line characters.
			while ((str = in.readLine()) != null) {
				lines.add(str);
			}
	
			in.close();
		} catch (UnsupportedEncodingException e) { 
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return lines;
	}

	/**
	 * Runs the keyword, dependency and sense analyzers one after another over the same input
	 * lines. Each stage is closed before the next is initialized, and the writer opened in the
	 * keyword stage stays open for the later stages until the very end.
	 */
	public static void main(String[] args) {
		int err = 0;
		JNINttDataEngine engine = new JNINttDataEngine();

		// All three initialize calls receive this same base directory, debug mode and log file
		// path.
		String basedir = "c:/Program Files/IBM/SPSS/Modeler/18.0/ext/bin/spss.TMWBServer";
		int debugmode = 1;
		String logfilepath = "c:/tmp/nttdata.log";
		// Keywords
		err = engine.initializeKeywordWithParameters(basedir, debugmode, logfilepath);
		System.out.println("initializeKeywordWithParameters: " + err);
		// This one handle object is used for open, every analyze, count, fetch and free, and close
		// of the keyword analyzer.
		ILUEnvp kwEnvp = engine.new ILUEnvp();
		String kwInifile = "c:/Program Files/IBM/SPSS/Modeler/18.0/ext/bin/spss.TMWBServer/ilukywd.ini";
		err = engine.openKeyword(kwEnvp, kwInifile);
		System.out.println("openKeyword: " + err);

		ArrayList<String> lines = readUTF8File("c:/Users/column1.csv");
		Writer out = null;
		try {
			// Shared UTF-8 writer for all three stages; each stage appends one line per result,
			// prefixed with the kind of result.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("c:/tmp/music_survey_out.txt"), "UTF-8"));

			for (String input : lines) {
				err = engine.analyzeKeyword(kwEnvp, input);
				System.out.println("analyzeKeyword: " + input + " : " + err);
				ILUCount kwCount = engine.new ILUCount();
				err = engine.getKeywordCount(kwEnvp, kwCount);
				System.out.println("getKeywordCount: " + err + " count: " + kwCount.count);

				// One result object per input line, reused for every index, so each fetch
				// overwrites the previous fields and only the display text written right after it
				// is kept.
				KeyWordResult keyWordResult = engine.new KeyWordResult();

				for (int index = 0; index < kwCount.count; index++) {
					err = engine.getKeywordResult(kwEnvp, index, keyWordResult);
					System.out.println("getKeywordResult(" + index + "): " + err + " : " + keyWordResult.toString());
					out.write("Keyword: " + keyWordResult.keyword_disp + "\n");
				}
				// Results are released after each line's fetches and before the next analyze call.
				err = engine.freeKeywordResult(kwEnvp);
				System.out.println("freeKeywordResult: " + err);
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		// Runs after the loop and outside the try, so the keyword analyzer is closed even when
		// writing fails.
		err = engine.closeKeyword(kwEnvp);
		System.out.println("closeKeyword: " + err);

		// Depend
		err = engine.initializeDependWithParameters(basedir, debugmode, logfilepath);
		// The dependency stage repeats the keyword pattern with its own handle and ini file,
		// reusing the lines already read.
		System.out.println("initializeDependWithParameters: " + err);
		ILUEnvp dpndEnvp = engine.new ILUEnvp();
		String dpndInifile = "c:/Program Files/IBM/SPSS/Modeler/18.0/ext/bin/spss.TMWBServer/iludpnd.ini";
		err = engine.openDepend(dpndEnvp, dpndInifile);
		System.out.println("openDepend: " + err);

		try {
			for (String input : lines) {
				err = engine.analyzeDepend(dpndEnvp, input);
				System.out.println("analyzeDepend: " + input + " : " + err);
				ILUCount dpndCount = engine.new ILUCount();
				err = engine.getDependCount(dpndEnvp, dpndCount);
				System.out.println("getDependCount: " + err + " count: " + dpndCount.count);

				DependResult dpndResult = engine.new DependResult();

				// For each predicate index, its relatives are counted and fetched with that same
				// index before the loop moves to the next predicate.
				for (int index = 0; index < dpndCount.count; index++) {
					err = engine.getDependResult(dpndEnvp, index, dpndResult);
					System.out.println("getDependResult(" + index + "): " + dpndResult.toString());
					out.write("Depend: " + dpndResult.predicate_disp + "\n");
					ILUCount relativeCount = engine.new ILUCount();
					err = engine.getDependRelativeCount(dpndEnvp, index, relativeCount);
					System.out.println("getRelativeDependCount: " + err + " count: " + relativeCount.count);

					DependRelativeResult relativeResult = engine.new DependRelativeResult();

					// relativeResult is reused across relindex values; only its display text is
					// written for each relative.
					for (int relindex = 0; relindex < relativeCount.count; relindex++) {
						err = engine.getDependRelativeResult(dpndEnvp, index, relindex, relativeResult);
						System.out.println("getDependResult(" + index + "): " + dpndResult.toString());
						out.write("DependRelative: " + relativeResult.relative_disp + "\n");
					}
				}
				err = engine.freeDependResult(dpndEnvp);
				System.out.println("freeDependResult: " + err);
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		err = engine.closeDepend(dpndEnvp);
		System.out.println("closeDepend: " + err);

		// Sense
		err = engine.initializeSenseWithParameters(basedir, debugmode, logfilepath);
		System.out.println("initializeSenseWithParameters: " + err);
		ILUEnvp senseEnvp = engine.new ILUEnvp();
		String senseInifile = "c:/Program Files/IBM/SPSS/Modeler/18.0/ext/bin/spss.TMWBServer/ilusens.ini";
		err = engine.openSense(senseEnvp, senseInifile);
		System.out.println("openSense: " + err);
		try {
			for (String input : lines) {
				// Sets both flag bits, 0x0002|0x0001 = 3, the same value as SENSE_MODE_ALL.
				int iSenseMode = JNINttDataEngine.SENSE_MODE_TANBUN|JNINttDataEngine.SENSE_MODE_HATSUGEN;
				err = engine.analyzeSense(senseEnvp, input, iSenseMode);
				System.out.println("analyzeSense: " + input + " : " + err);
				ILUCount senseCount = engine.new ILUCount();
				err = engine.getSenseCount(senseEnvp, senseCount);
				System.out.println("getSenseCount: " + err + " count: " + senseCount.count);

				SenseResult senseResult = engine.new SenseResult();

				for (int index = 0; index < senseCount.count; index++) {
					err = engine.getSenseResult(senseEnvp, index, senseResult);
					System.out.println("getSenseResult(" + index + "): " + senseResult.toString());
					out.write("Sense: " + senseResult.sense_disp + "\n");
					ILUCount objectCount = engine.new ILUCount();
					err = engine.getSenseObjectCount(senseEnvp, index, objectCount);
					System.out.println("getRelativeSenseCount: " + err + " count: " + objectCount.count);

					SenseObjectResult objectResult = engine.new SenseObjectResult();

					// Objects of the current sense are fetched by the pair (index, relindex) into
					// one reused object.
					for (int relindex = 0; relindex < objectCount.count; relindex++) {
						err = engine.getSenseObjectResult(senseEnvp, index, relindex, objectResult);
						System.out.println("getSenseObjectResult(" + index + "): " + senseResult.toString());
						out.write("SenseRelative: " + objectResult.object_disp + "\n");
					}
				}
				err = engine.freeSenseResult(senseEnvp);
				System.out.println("freeSenseResult: " + err);
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		// The sense analyzer is closed after the loop whichever exception was caught.
		err = engine.closeSense(senseEnvp);
		System.out.println("closeSense: " + err);
		// The writer is closed once, after all three stages, and any exception from closing is
		// ignored.
		try {
			out.close();
		} catch (Exception e) {
		}
	}
}
