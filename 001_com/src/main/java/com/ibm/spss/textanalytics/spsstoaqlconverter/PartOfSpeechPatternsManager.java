/*
 * Turns the part-of-speech patterns declared in an SPSSML resource into AQL views.
 * generateAqlFromSPSSML collects the pattern strings of the Extractor text service for one
 * language and drops those that use a letter outside the valid tag set given through
 * setValidPoses. It then writes one module file holding two views per pattern plus an exported
 * union view. Each pattern is a string of one-letter tags, and each tag stands for one token taken
 * from a view named pos_<tag>_<lang>. The valid set must be supplied before generating for any
 * language other than jpp, which instead copies bundled Japanese AQL files.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.textanalytics.utils.FileContentProvider;
import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartOfSpeechPatternsManager {
	
	private static final Logger log = LogManager.getLogger(PartOfSpeechPatternsManager.class.getName());
	/**
	 * Single-letter tags a pattern may use; it holds the caller's set itself, so generation adds
	 * m, u and z to that set.
	 */
	private Set<String> lValidPoses; 
	
	/**
	 * Runs the converter on a fixed local SPSSML file with language en and output folder aql,
	 * printing the stack trace of any read or parse failure.
	 */
	public static void main(String[] args) {
	
		try {
			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream("C:\\Users\\exampleuser\\Documents\\spss_dicts\\extract_input.xml"), "UTF-8"));
			
			SPSSMLRawBean bean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream, bean);
			
			PartOfSpeechPatternsManager myPoSPatternManager = new PartOfSpeechPatternsManager();
			ConverterSettings settings = new ConverterSettings();
			myPoSPatternManager.generateAqlFromSPSSML(bean, "en", "aql", settings);
		}
		catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		catch (IOException e1) {
			e1.printStackTrace();
		} catch (SPSSMLHelperException e1) {
			e1.printStackTrace();
		}

	}

	public boolean generateAqlFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir, ConverterSettings converterSettings) throws IOException
	{
		// For jpp the bean and the settings are not read: two bundled AQL files are copied into
		// their module folders, and an empty type_user_ja.txt is created under outputDir/temp.
		if(lang.equals("jpp")) {
			List<String> aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pospatterns_ja.aql");
			SPSSToAQLConverter.saveAqlInFile(aql, outputDir + "/textAnalytics/src/pos_ja/pospatterns_ja.aql");
			aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pseudoterms_ja.aql");
			SPSSToAQLConverter.saveAqlInFile(aql, outputDir + "/textAnalytics/src/pseudoterms/pseudoterms_ja.aql");
			String tempdir = outputDir +"/temp";
			File file = new File(tempdir);
			file.mkdirs();
			String spath = tempdir +"/type_user_ja.txt";
			file = new File (spath);
			// createNewFile returns false when the file already exists; that case is only logged,
			// and the method still returns true.
			if (!file.createNewFile()) {
				log.warn("file not created: " + file.getAbsolutePath());
			}
			return true;
		}
		// The set has already folded duplicate patterns, so each distinct pattern text is
		// validated once.
		Set<String> lpatterns = getPatternsFromSPSSML(bean, lang);
		
		// add pseudo poses that contains word in original sentence
		lValidPoses.add("m");
		// These tags are added after the SPSSML patterns are read, so patterns using m, u or z
		// pass isValidPattern even when the supplied set lacks them.
		lValidPoses.add("u");
		lValidPoses.add("z");
		List<String> lvalidPatterns = new ArrayList<String>();
		
		for (String pattern : lpatterns)
		{
			if (isValidPattern(pattern))
				lvalidPatterns.add(pattern);
			else
				log.warn("pattern '" + pattern + "' skipped (unknown Part Of Speech)");
		}
		
		// The folder name matches the module name that generateAql writes, e.g.
		// outputDir/textAnalytics/src/pos_en/pospatterns_en.aql for en.
		String dir = outputDir +"/textAnalytics/src/pos_"+lang;
		File file = new File(dir);
		file.mkdirs();
		
		String path = dir+"/pospatterns_" + lang +".aql";
		BufferedWriter aql = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		
		// Snapshot of the validated patterns only; the extra patterns appended below are checked
		// against it, not against one another.
		Set<String> setValidPatterns = new HashSet<String>();
		setValidPatterns.addAll(lvalidPatterns);
		// 'm' is appended before generateAql runs, so this unigram pattern gets its own views.
		if (converterSettings.isExtractUniterms()) { // add the unigram pos pattern when uniterms are extracted
			if (!setValidPatterns.contains("m")) {
				lvalidPatterns.add("m");
			}		
		}

		// Views are written for the list as it stands here; the all-Z patterns appended next
		// appear only in the union view.
		generateAql(aql, lang, lvalidPatterns);
		
		if (converterSettings.isUseUppercaseAlgo()) {
			// add the all-Z patterns used by the uppercase algo
			if (!setValidPatterns.contains("ZZZZZ")) {
				lvalidPatterns.add("ZZZZZ");
			}
			if (!setValidPatterns.contains("ZZZZ")) {
				lvalidPatterns.add("ZZZZ");
			}			
			if (!setValidPatterns.contains("ZZZ")) {
				lvalidPatterns.add("ZZZ");
			}
			if (!setValidPatterns.contains("ZZ")) {
				lvalidPatterns.add("ZZ");
			}
			if (!setValidPatterns.contains("Z")) {
				lvalidPatterns.add("Z");
			}
		}
		
		generateAqlUnion(lvalidPatterns, lang, aql);
		// Closing flushes the buffered writer; before this the file may be incomplete.
		aql.close();
		
		return true;
	}

	/**
	 * Checks one character at a time against lValidPoses; e.g. nz passes only if both n and z are
	 * in the set, and an empty pattern passes.
	 */
	private boolean isValidPattern(String pattern) {
		for (int i = 0; i<pattern.length(); i++) {
			String pos = pattern.substring(i,i+1);
			if (!lValidPoses.contains(pos))
				return false;
		}
		return true;
	}

	/**
	 * A def group counts when its role is DYNAMIC_POS_PATTERNS and its lang equals lang, or its
	 * lang is empty and the document's own lang equals lang; e.g. for en, a group without lang is
	 * read in an en document but not in a fr one. Only defs named pattern contribute, and each of
	 * their vals is one pattern.
	 */
	private Set<String> getPatternsFromSPSSML(SPSSMLRawBean bean, String lang) {
		
		Set<String> result = new HashSet<String>();
		String mainLang = bean.getLang();
		
		
		for (Object textServiceObj : bean.getTextServices())
		{
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean)textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor"))
			{
				for (Object defGroupObj : textServiceBean.getDefGroups())
				{
					SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean)defGroupObj;
					
					if (defGroupBean.getRole().equalsIgnoreCase("DYNAMIC_POS_PATTERNS") 
							&& (defGroupBean.getLang().equalsIgnoreCase(lang) || (defGroupBean.getLang().equalsIgnoreCase("") && mainLang.equalsIgnoreCase(lang))))
					{
						for (Object defsObj : defGroupBean.getDefs())
						{
							SPSSMLDefBean defBean = (SPSSMLDefBean)defsObj;
							if (defBean.getName().equalsIgnoreCase("pattern"))
							{
								for (Object valsObj : defBean.getVals())
								{
									SPSSMLValBean valBean = (SPSSMLValBean) valsObj;
									
									// A repeated value is logged, and add leaves the set
									// unchanged, so one copy is kept.
									if (result.contains(valBean.getV()))
									{
										log.warn("Pattern '" + valBean.getV() + "' skipped (duplicate)");
									}
									
									result.add(valBean.getV());
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Splits each pattern into its letters, e.g. patterns nn and an give {n, a}; tags are returned
	 * as written, so z is not mapped to m here.
	 */
	public Set<String> getPosesUsedByPatterns(SPSSMLRawBean bean, String lang) {
		
		Set<String> posPatterns = getPatternsFromSPSSML(bean, lang);
		
		Set<String> result = new HashSet<String>();
		
		for (String pattern : posPatterns)
		{
			for (char pos : pattern.toCharArray())
			{
				result.add(pos + "");
			}
		}
		return result;
	}

	/**
	 * Reads one pattern per line, skipping lines that start with # before trimming and lines that
	 * are blank after it; on a read error it prints the trace and returns the patterns gathered so
	 * far.
	 */
	private List<String> getPatternsFromFile(String path)
	{
		List<String> lpatterns = new ArrayList<String>();
		
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String strLine;
			
			while ((strLine = br.readLine()) != null)   {
				if (strLine.startsWith("#"))
					continue;
				
				String pattern = strLine.trim();
				if (!pattern.isEmpty())
					lpatterns.add(pattern);
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return lpatterns;
	}
	
	/**
	 * Writes the module header, then the views of each pattern in list order; any exception stops
	 * the remaining patterns and is only logged.
	 */
	private void generateAql(BufferedWriter aql, String lang, List<String> lpatterns) 
	{
		String spattern;
		try {
			aql.write("-- ---------------------------------------------------------");
			aql.newLine();
			aql.write("-- auto generated by PartOfSpeechPatternManager::generateAql");
			aql.newLine();
			aql.write("-- ---------------------------------------------------------");
			aql.newLine();
			aql.newLine();
			aql.write("module pos_"+lang+";");
			aql.newLine();
			aql.newLine();
			aql.write("--");
			aql.newLine();
			aql.write("-- we want to be hyphen insensitive but only if it's a real hyphen (stick to words) ");
			aql.newLine();
			aql.write("-- ");
			aql.newLine();
			aql.newLine();
			for(Iterator<String> it = lpatterns.iterator(); it.hasNext(); ) {
				spattern = it.next();
				generateAql(aql, lang, spattern);
			}
		}
		catch(Exception e)
		{
			log.error("error", e);
		}
	}

	/**
	 * Emits PosPattern_<pattern>_unclean_<lang>, a sequence match over one token view per letter,
	 * and PosPattern_<pattern>_<lang>, which keeps only matches lying inside a sentence.
	 */
	private void generateAql(BufferedWriter aql, String lang, String pattern) 
	{
		try {
			aql.write("create view PosPattern_");
			aql.write(pattern + "_unclean_" + lang + " as");
			aql.newLine();
			aql.write("extract ");
			aql.newLine();
			String pos = null;
			
			for (int i = 0; i < pattern.length(); i++)
			{
				int j = i+1;
				// A z tag reuses the m token view and differs only by the literal hyphen written
				// after it in the pattern clause.
				if (pattern.charAt(i) == 'z')
					pos = "m";
				else
					pos = Character.toString(pattern.charAt(i));
				
				// Variable names join the tag and its 1-based position, e.g. pn1, pm2, so a
				// repeated tag still gets distinct names.
				aql.write("p"+pos+""+ j +".partOfSpeech as token"+ j + ",");
				aql.newLine();
			}
			aql.write("pattern ");

			String previous_pos = null;
			for (int i = 0; i < pattern.length(); i++)
			{
				int j = i+1;
				
				if (pattern.charAt(i) == 'z')
					pos = "m";
				else
					pos = Character.toString(pattern.charAt(i));
				
				// For en and nl, a token following an m, u, n or f token may be preceded by an
				// optional apostrophe or 's; previous_pos is already mapped, so a preceding z
				// counts as m. E.g. pattern nm gives <pn1.partOfSpeech> ('\''|'\'s')?
				// <pm2.partOfSpeech>.
				if (i >0 && (lang.equals("en")|| lang.equals("nl")) && (previous_pos.charAt(0) == 'm' || previous_pos.charAt(0) == 'u' ||  previous_pos.charAt(0) == 'n'||  previous_pos.charAt(0) == 'f')) {
					aql.write(" ('\\''|'\\'s')? ");
				}
				else
					aql.write(" ");
				
				aql.write("<p"+ pos + j +".partOfSpeech>");
				// E.g. pattern az writes <pa1.partOfSpeech> <pm2.partOfSpeech> '-', requiring a
				// hyphen right after the second token.
				if (pattern.charAt(i) == 'z')
					aql.write(" '-'");
				previous_pos = pos; 
			}
			aql.newLine();
			aql.write("return group 0 as concept");
			aql.newLine();
			aql.write("-- inline_match is required now we use SystmemT detagging otherwise we miss mathing of simple text like ('Mr''|Miss')");
			aql.newLine();
			aql.write("with inline_match on Doc_"+lang+".text");
			aql.newLine();
			aql.write("from ");
			
			for (int i = 0; i < pattern.length(); i++)
			{
				int j = i+1;
				String modulePrefix = "pos_";
				
				if (pattern.charAt(i) == 'z')
					pos = "m";
				else
					pos = Character.toString(pattern.charAt(i));
				
				if (i > 0)
					aql.write(",");
				
				// Each token comes from its own pos_<tag>_<lang> module view, e.g. pos_m_en pm2.
				aql.write(modulePrefix + pos + "_" + lang +" p" + pos +  j);
			}
			aql.write(";");
			aql.newLine();
			aql.newLine();

			aql.write("create view PosPattern_" + pattern + "_" + lang + " as");
			aql.newLine();
			aql.write("select P.concept as concept");
			aql.newLine();
			aql.write("from PosPattern_" + pattern + "_unclean_" + lang + " P,");
			aql.newLine();
			aql.write("Sentences_"+lang+" S");
			aql.newLine();
			aql.write("where Contains(S.sentence, P.concept);");
			aql.newLine();
			aql.newLine();
			aql.write("-- output view PosPattern_");
			aql.write(pattern + "_" + lang + ";");
			aql.newLine();
			aql.newLine();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// generates the PosPattern_All_<lang> view as a union of all pattern views
	private void generateAqlUnion(List<String> lpatterns, String lang, BufferedWriter aql) 
	{
		String spattern;
		int imax = 0;
		for(Iterator<String> it = lpatterns.iterator(); it.hasNext(); )
		{
			spattern = (String) it.next();
			if (imax < spattern.length())
				imax = spattern.length();
		}
		try {
			aql.write("-- Pos Pattern");
			aql.newLine();
			aql.newLine();
			aql.write("-- Step 1: Union all pattern matches");
			aql.newLine();
			aql.write("-- Note 1: Pad any missing extra attributes with an empty value,");
			aql.newLine();
			aql.write("--         or a null value, to ensure the schemas are union compatible");
			aql.newLine();
			aql.write("-- Note 2: Carry an extra attribute ruleId to ensure the output of each pattern ");
			aql.newLine();
			aql.write("--         can be reconstructed after consolidation");
			aql.newLine();
			aql.newLine();
			aql.write("create view PosPattern_All_"+lang+" as");
			aql.newLine();
			
			boolean first_time = true;
			for(Iterator<String> it = lpatterns.iterator(); it.hasNext(); )
			{
				spattern = it.next();
				
				if (!first_time)
				{
					aql.write("union all");
					aql.newLine();
				}
				
				String prefix = "";
				
				// A single pattern is written without parentheses; with several, each select is
				// wrapped and joined to the previous one by union all.
				if (lpatterns.size() != 1)
					aql.write("(");
				// ruleId carries the source view name, so each match in the union can be traced
				// back to its pattern.
				aql.write("select 'Unknown' as typeName, 'PosPattern_" + spattern + "_" + lang + "' as ruleId, ");
				aql.write("P.concept from "+ prefix +"PosPattern_" + spattern + "_" + lang + " P");
				if (lpatterns.size() != 1)
					aql.write(")");
				aql.newLine();
				first_time = false;
			}
			aql.write(";");
			aql.newLine();
			aql.newLine();
			aql.write("export view PosPattern_All_"+lang+";");
			aql.newLine();
			aql.newLine();
			aql.write("-- output view PosPattern_All_"+lang+";");
			aql.newLine();
			aql.newLine();

			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setValidPoses(Set<String> lPoses) 
	{
		// Stores the reference, not a copy; generateAqlFromSPSSML later adds m, u and z to this
		// same set.
		lValidPoses = lPoses;
	}

	/**
	 * True when the delta bean holds at least one pattern for lang, whether or not those patterns
	 * would pass validation.
	 */
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) 
	{
		Set<String> posPatterns = getPatternsFromSPSSML(deltaBean, lang);
		return !posPatterns.isEmpty();
	}
}
