package com.ibm.spss.textanalytics.grouping.nttdata;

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

/**
 * Simple example of the ILU Java wrapper. It calls the ILU synonym
 * functions through the native library.
 */
public class JNIILUSynonym {
	
	// Declare an enumeration for the possible fields in the ILUSWUR option field.
	public enum ILUSWUR_SEARCH_OPTION {
		ILUSWUR_EXCLUDE_REP_WORD(0x00000001),
		ILUSWUR_EXCLUDE_SEARCH_WORD(0x00000002),			 /* Not use synonyms to search word */
		ILUSWUR_WORD_UNIQUE(0x00000004),					 /* Delete duplicated synonyms according to word */
		ILUSWUR_HINSHI_CONVERSION_A(0x00000008),			 /* Append Hinshi conversion mode */
		ILUSWUR_USE_HYOKI_ONLY(0x00000010),
		ILUSWUR_LOWER_CASE_ONLY(0x00000020),
		ILUSWUR_IGNORE_WORD_INFO(0x00000040);	
		
		  private int val;

		  private ILUSWUR_SEARCH_OPTION(int val) {//定数のコンストラクタはprivate

		    this.val = val;

		  }

		 

		  public int valueOf() {

		    return this.val;

		  }
	}
	
	public enum JP_GROUPER_STATUS {
		FAIL(0),
		ILUSWUR_SUCCESS(1);
		 
		  private int val;

		  private JP_GROUPER_STATUS(int val) {//定数のコンストラクタはprivate

		    this.val = val;

		  }

		 

		  public int valueOf() {
		    return this.val;
		  }
	}

	/**
	 * Load the needed library libNttDataEngine.so (on Unix) or NttDataEngine.dll (win32)
	 * The method 'System.loadLibrary' requires the presence of the library in
	 * the 'java.library.path' on Unix or in the global 'path' on Win32. You can also
	 * use 'System.load' and give the absolute path name of the library.
	 */
	static {
		try {
			System.loadLibrary("NttDataEngine");//拡張子不要
		} catch (UnsatisfiedLinkError e) {
			System.out.println(e);
		}
	}
	
	/**
	 * The class ILUEnvp simulates the structure ILUEnvp in ILUSWUR.H
	 */
	public class ILUEnvp {
		public long pointer; /* Pointer to implementation data */
	}

	/**
	 * The class ILUResult simulates the structure ILUResult in ILUSWUR.H
	 */
	public class ILUResult {
		long pointer; /* Pointer to implementation data */
	}

	/**
	 * The class ILUWordInfo simulates a part of the structure ILUWordInfo in
	 * ILUSWUR.H
	 */
	public class ILUWordInfo {
		public String hyoki; /*
							 * Wide character format in which hyoki (the word as it appears in the text)
							 * will be returned.
							 */
		public String yomi; /*
							 * Wide character format in which yomi (the reading of the word) will be
							 * returned
							 */
		int hinshi; /* Part of speech of the word, returned as an encoded value */
		int encoding; /*
					 * Character encoding used for hyoki and yomi. See API documentation for
					 * supported character encodings
					 */
		/*
		 * We do not want to use the following element
		 * ILUSoleword * soleData ; Pointer to the original data for this word
		 */
	}

	/**
	 * The class ILUStatus simulates the structure ILUStatus in ILUSWUR.H
	 */
	public class ILUStatus {
		public int status; /* Return status for this list of words */
	}

	/**
	 * The class ILUCount simulates the structure ILUCount in ILUSWUR.H
	 */
	public class ILUCount {
		public int count; /* Return a count of the requested object */
	}

	/**
	 * The class ILUConcept simulates the structure ILUConcept in ILUSWUR.H
	 */
	public class ILUConcept {
		String name; /* Concept name */
	}
	

	// ******************************************************************************
	// * Initialize the environment
	// * Access to the user dictionary
	// ******************************************************************************
	native public int newEnvironment(ILUEnvp theILUEnvp, String datadir);
	
	// ******************************************************************************
	// * Searching synonyms
	// ******************************************************************************
	native public int search(
			ILUEnvp envp, 
			ILUResult result,
			String input, 
			int iSenszoPos,
			int searchOption, 
			ILUStatus outStatus);

//	^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ Accessing the Result returned by searching ^^^^^^^^^^^^^
	native public int countGroups(ILUResult result, ILUCount outNgroups);
	native public int getRepWord(ILUResult result, int group, ILUWordInfo outWordInfo);
	native public int countWords(ILUResult result, int group, ILUCount outNwords);
	native public int getWord(ILUResult result, int group, int wordNo, ILUWordInfo outWordInfo);
	native public int countConceptNameInDictionary(ILUEnvp theILUEnvp, ILUCount ic);
	native public int getConceptNameInDictionary(ILUEnvp theILUEnvp, int cn, ILUConcept oc);
	// @@@@@@@@@@@@@@@@@@@@@@@@@@@@@ FreeILUResult @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
	native public int disposeResult(ILUResult result);
	native public int disposeEnvironment(ILUEnvp env);

	/**
	 * ファイルを読み込んでArrayListとして返す
	 * 
	 * @return
	 */
	private static ArrayList<String> readUTF8File(String path) {

		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader in;

		try {
			File fileDir = new File(path);
			in = new BufferedReader(new InputStreamReader(new FileInputStream(fileDir), "UTF8"));

			String str;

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
	
	public static void main(String[] args) {

		int err = 0;	
		JNIILUSynonym syno = new JNIILUSynonym();
		
		ILUEnvp envp = syno.new ILUEnvp();
		
		/*_____________________________ Load the synonym dictionary, initialize the API_____________________________ */
		String sfilename = "C:/ProgramData/IBM/SPSS/TextAnalytics/18.0/Session/SM_Japanese/ILUSWUR_USER.ini";
		
		/* _____________________________ Load dictionary file and set environment _____________________________ */
		err = syno.newEnvironment(envp, sfilename);
		
		System.out.println("newEnvironment: " + err);

		if (err != 0)
				return;

		/* _____________________________ List the total of concepts in dictionary file _____________________________ */
		ILUCount totalConceptNames = syno.new ILUCount();
		err = syno.countConceptNameInDictionary(envp, totalConceptNames);		
		System.out.println("totalConceptNames: " + err + " total: " + totalConceptNames.count);

		if (err != 0) {
			err = syno.disposeEnvironment(envp);
			return;
		}

		/* _____________________________ List the concepts in dictionary _____________________________ */

		Writer out = null; // 文字エンコーディングを指定して出力
		
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("c:/tmp/syno_concept.txt"), "UTF-8"));
			
			int totalConceptNum;
			for (totalConceptNum = 0; totalConceptNum < totalConceptNames.count; totalConceptNum++) {
				
				ILUConcept concept = syno.new ILUConcept();
				err = syno.getConceptNameInDictionary(envp, totalConceptNum, concept);
				System.out.println("getConceptNameInDictionary(" + totalConceptNum + ") : " + err + " name: " + concept.name);

				// ファイルへの書き込み
				out.write(concept.name + "\n");
				
				if (err != 0) {
					err = syno.disposeEnvironment(envp);
					return;
				}
			}
			
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}

		try{
		out.close();
		}catch(Exception e){
		}
		
			
		// 行ごとに同義語を取得
		String inputFileName = "c:/tmp/syno_concept.txt";
		
		ArrayList<String> lines = readUTF8File(inputFileName);

		System.out.println(lines.size());	
		
		
		// Candidate iSenszoPos values (not used below)
		int possibleiSenszoPos[] = {1, 3, 5, 6, 8, 12, 13, 18};
		
		try{
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("c:/tmp/syno_out.txt"), "UTF-8"));
			for (String term : lines) {
			

				out.write(term + "\n");
					
				/* _____________________________ Synonym search _____________________________ */
				ILUResult result = syno.new ILUResult();
				ILUStatus status = syno.new ILUStatus();

				// 代表語を除外する
				int searchOption = ILUSWUR_SEARCH_OPTION.ILUSWUR_EXCLUDE_REP_WORD.valueOf()
							// 同義語検索する項目を検索辞書に登録しない
							+ ILUSWUR_SEARCH_OPTION.ILUSWUR_EXCLUDE_SEARCH_WORD.valueOf()
							// ILUSWUR_WORD_UNIQUE 重複の同義語を削除する
							+ ILUSWUR_SEARCH_OPTION.ILUSWUR_WORD_UNIQUE.valueOf()
							// 品詞変換モード
							+ ILUSWUR_SEARCH_OPTION.ILUSWUR_HINSHI_CONVERSION_A.valueOf();
				int iSenszoPos = 1;
			
				 err = syno.search(envp, 
							result, 
							term, 
							iSenszoPos, 
							searchOption, 
							status);

				System.out.println("search: " + err + " status: " + status.status);
		
				if (err != 0) {
					err = syno.disposeEnvironment(envp);
					return;
				}
	
				if (status.status == JP_GROUPER_STATUS.ILUSWUR_SUCCESS.valueOf()) {
	
					out.write(term + "\n");
					
					// ＜検索結果の一括取得＞  -----------------------------------------
					/* _____________________________ List every words in result _____________________________ */
					ILUCount totalGroups = syno.new ILUCount();
					err = syno.countGroups(result, totalGroups);
					System.out.println("countGroups: " + err + " total: " + totalGroups.count);
		
					if (err != 0) {
						err = syno.disposeResult(result);
						err = syno.disposeEnvironment(envp);
						return;
					}
		
					// グループごとに同義語を取得
					int groupNum;
					for (groupNum = 0; groupNum < totalGroups.count; groupNum++) {
			
						ILUWordInfo wrdInfo = syno.new ILUWordInfo();
						err = syno.getRepWord(result, groupNum, wrdInfo);
			
						System.out.println("getRepWord(" + groupNum + ") : " + err + " hyoki: " + wrdInfo.hyoki);
			
						if (err != 0) {
							err = syno.disposeResult(result);
							err = syno.disposeEnvironment(envp);
							return;
						}

						out.write("\t" + wrdInfo.hyoki + "\n");
			
						// 同義語の数を取得
						ILUCount totalWords = syno.new ILUCount();
						err = syno.countWords(result, groupNum, totalWords);
			
						System.out.println("countWords(" + groupNum + ") : " + err + " total: " + totalWords.count);
			
						if (err != 0) {
							err = syno.disposeResult(result);
							err = syno.disposeEnvironment(envp);
							return;
						}
			
					// ＜代表語＋同義語の取得※代表語も取得する方法＞  -----------------------------------------
						
						// 同義語を取得
						int wordNum;
						for (wordNum = 0; wordNum < totalWords.count; wordNum++) {
							wrdInfo = syno.new ILUWordInfo();
							err = syno.getWord(result, groupNum, wordNum, wrdInfo);
				
							System.out.println("getWord(" + groupNum + "," + wordNum + ") : " + err + " hyoki: " + wrdInfo.hyoki);
				
							if (err != 0) {
								err = syno.disposeResult(result);
								err = syno.disposeEnvironment(envp);
								return;
							}
		
							out.write("\t\t" + wrdInfo.hyoki + "\n");
						}
					}
			
					/* _____________________________ Clear the result of synonym search _______________ */
					err = syno.disposeResult(result);
		
					System.out.println("disposeResult: " + err);
		
					if (err != 0) {
						err = syno.disposeEnvironment(envp);
						return;
					}
				}
			}
		
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}

		try{
		out.close();
		}catch(Exception e){
		}
		
		err = syno.disposeEnvironment(envp);
		System.out.println("disposeEnvironment: " + err);
	
	}
}
