/*
 * Pulls user-defined excluded terms and synonym groups out of a parsed SPSSML bean, keeping only
 * lexical groups of the "Extractor" text service, and writes or converts them. Excluded terms for
 * one language come from getExcludesFromSPSSML; the other methods reuse that list to write a
 * backslash-escaped .dict file, a quoted CSV under a temp folder, or one alternation regex. The
 * regex path joins the wildcard excludes with the source terms of synonym rules whose target
 * matches those excludes. No state is shared between calls, so the methods can run in any order.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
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

/**
 * Instance methods only build files or regexes from the bean they are given; the static extractors
 * can be called without an instance.
 */
public class ExcludeDictsManager {
	
	boolean first_time = true;
	
	/**
	 * One synonym mapping: source is a term that is folded into target, the first term of its
	 * synonym group.
	 */
	class SynoRule {
		
		private String source;
		private String target;
		
		public SynoRule(String source, String target) {
			this.source = source;
			this.target = target;
		}
		public String getSource() {
			return source;
		}
		public void setSource(String source) {
			this.source = source;
		}
		public String getTarget() {
			return target;
		}
		public void setTarget(String target) {
			this.target = target;
		}
	}

	/**
	 * Reads a fixed SPSSML file as UTF-8, parses it into a raw bean and writes the English
	 * excludes as CSV under ./temp; any failure only prints a stack trace.
	 */
	public static void main(String[] args) {
		try {
			
			BufferedReader stream = new BufferedReader(                  
					   new InputStreamReader(
							   new FileInputStream("C:\\Users\\jdoe\\Documents\\spss_dicts\\extract_input.xml"), 
							   					"UTF-8")); 
			
			SPSSMLRawBean bean = new SPSSMLRawBean();

			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream, bean);
			
			ExcludeDictsManager myExcludeDictsManager = new ExcludeDictsManager();
			
			myExcludeDictsManager.generateCsvFromSPSSML(bean, "en", ".");
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes excludes_<lang>.dict in outputDir as UTF-8, one term per line.
	 */
	public void generateDictFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir) throws IOException {
		
		ArrayList<String> lexcludes = getExcludesFromSPSSML(bean, lang);
		
		String path = outputDir + "/excludes_" + lang + ".dict";
		// The file is opened before the emptiness check, so an empty but existing .dict is left
		// when there are no excludes.
		BufferedWriter dict = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		
		if (!lexcludes.isEmpty()) {
			generateDict(dict, lexcludes);
		}
		
		dict.close();
		
	}
	
	
	/**
	 * Unlike the .dict writer, this creates no file at all when the language has no excludes.
	 */
	public void generateCsvFromSPSSML(SPSSMLRawBean bean, String lang, String outputDir) throws IOException {
		
		ArrayList<String> lexcludes = getExcludesFromSPSSML(bean, lang);
		
		if (lexcludes.isEmpty()) {
			return;
		}
		
		String dir = outputDir + "/temp";
		File file = new File(dir);
		// Creates outputDir/temp and any missing parents; an existing folder is fine.
		file.mkdirs();
		
		String path = dir + "/exclude.csv";
		BufferedWriter dict = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
		
		for(Iterator<String> iStr = lexcludes.iterator();iStr.hasNext();)
		{
			String exclude = iStr.next();
			// Each term goes in double quotes with CRLF, so a term a,b is written as "a,b" on its
			// own line.
			dict.write("\"" + exclude + "\"");
			dict.write("\r\n");
		}
		
		// A final empty line closes the list, as in generateDict.
		dict.write("\r\n");
		dict.close();
		
	}
	
	/**
	 * Walks text services, then lexical groups, then terms, and returns term forms in document
	 * order, duplicates kept; an empty list means nothing matched.
	 */
	public static ArrayList<String> getExcludesFromSPSSML(SPSSMLRawBean bean, String lang) {
		
		ArrayList<String> result = new ArrayList<String>();
		
		String mainLang = bean.getLang();
		
		for(Iterator<?> iTextServices = bean.getTextServices().iterator(); iTextServices.hasNext();)
		{
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean)iTextServices.next();
			
			// Case-insensitive name test; services other than "Extractor" are skipped whole.
			if (!textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				continue;
			}
			
			for(Iterator<?> iLexGroups = textServiceBean.getLexGroups().iterator(); iLexGroups.hasNext();)
			{
				 SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean)iLexGroups.next();

				 if (!lexGroupBean.getRole().equalsIgnoreCase("EXCLUDED_EXTRACT_TERM")) {
					 continue;
				 }
				 
				 // A group is kept if its own language equals lang, or if it has no language and
				 // the bean's main language equals lang; for example, a group with lang "" in an
				 // "en" bean is used for lang "en" but not for "fr".
				 if (!lexGroupBean.getLang().equalsIgnoreCase(lang) && !( lexGroupBean.getLang().equalsIgnoreCase("") && mainLang.equalsIgnoreCase(lang)) )
				 {
					 continue;
				 }

				 for(Iterator<?> iTerms = lexGroupBean.getTms().iterator(); iTerms.hasNext();)
				 {
					 SPSSMLTermBean termBean = (SPSSMLTermBean)iTerms.next();
					 // Stores the term's surface form as returned by getF.
					 result.add(termBean.getF());
				 } 
					 
			} 
		}
		
		return result;
		
	}
	
	private ArrayList<String> getExcludesRegexpFromSPSSML(SPSSMLRawBean bean, String lang) {
		
		ArrayList<String> result = new ArrayList<String>();
		
		ArrayList<String> excludes = getExcludesFromSPSSML(bean, lang);
		
		for(Iterator<String> iExcludes = excludes.iterator(); iExcludes.hasNext();) {
			String exclude = (String)iExcludes.next();
			// Only rules with a * wildcard are kept; plain terms are dropped here.
			if (exclude.indexOf('*') != -1) {
				result.add(exclude);
			}
		}
		
		return result;
		
	}
	
	/**
	 * Builds the regex in two passes: the wildcard excludes first form a pattern used to test
	 * synonym targets, then the sources that hit it are added and the pattern is rebuilt.
	 */
	public String getExcludesForMatchRegexFromSPSSML(SPSSMLRawBean bean, String lang) {
		
		ArrayList<String> excludes = getExcludesRegexpFromSPSSML(bean, lang);
		// With no wildcard excludes this is the empty string, which only matches an empty target
		// below.
		String regexp = convertBusinessRulesToRegExp(excludes);
		
		List<SynoRule> lsynoRules = getSynoRulesFromSPSSML(bean);
		Set<String> excludesBySynoRules = new HashSet<String>();
		for(Iterator<SynoRule> iSynoRules = lsynoRules.iterator(); iSynoRules.hasNext();) {
			SynoRule rule = (SynoRule)iSynoRules.next();
			String target = rule.getTarget();
			
			// String.matches needs the whole target to match, not a substring.
			if (target.matches(regexp)) {
				excludesBySynoRules.add(rule.getSource());
			}
		}
		
		for(Iterator<String> iExcludes = excludes.iterator(); iExcludes.hasNext();) {
			excludesBySynoRules.add((String) iExcludes.next());
		}
		
		// The set removes duplicates but has no defined order, so the order of alternatives in the
		// result can differ between runs.
		ArrayList<String> lexcludesBySynoRules = new ArrayList<String>(excludesBySynoRules);
		
		String result = convertBusinessRulesToRegExp(lexcludesBySynoRules);
	    return result;
	    
	}
	
	/**
	 * Joins each converted rule with |; an empty list gives an empty string.
	 */
	public static String convertBusinessRulesToRegExp(ArrayList<String> excludes) {
	    
		String result = "";
		
		for (Iterator<String> iExcludes = excludes.iterator(); iExcludes.hasNext();) {
			String exclude = (String) iExcludes.next();
			String exp = ExcludeDictsManager.convertBusinessRuleToRegExp(exclude);
			if (result.length() > 0) {
				result += "|";
			}
			result += exp;
		}
		
		return result;

	}

	/**
	 * Backslashes are doubled first so that the escapes added by the following replacements are
	 * not doubled again. Worked example: a*b becomes a[^ ]?b and then a[^ ]*b; * foo becomes ([^
	 * ]+ )?foo and then ([^ ]+ )*foo.
	 */
	public static String convertBusinessRuleToRegExp(String exclude) {
		
		String exp = exclude;
	    
		// escape all special characters except *
	    exp = exp.replace("\\", "\\\\");
	    exp = exp.replace("?", "\\?");
	    exp = exp.replace("/", "\\/");
	    exp = exp.replace("$", "\\$");
	    exp = exp.replace("[", "\\[");
	    exp = exp.replace("]", "\\]");
	    exp = exp.replace("(", "\\(");
	    exp = exp.replace(")", "\\)");
	    exp = exp.replace("{", "\\{");
	    exp = exp.replace("}", "\\}");
	    exp = exp.replace("-", "\\-");
	    exp = exp.replace("+", "\\+");
	    exp = exp.replace("|", "\\|");
	    exp = exp.replace("^", "\\^");
	    exp = exp.replace(".", "\\.");
	    
	    // replace syntax of * at beginning or end of rule
	    exp = exp.replaceAll("^\\* ", "([^ ]+ )?");
	    // A * that follows a space anywhere in the rule, not only at the end, becomes an optional
	    // trailing word.
	    exp = exp.replaceAll(" \\*", "( [^ ]+)?");
	    
	    // replace internal * syntax
	    exp = exp.replaceAll("\\*", "[^ ]?");
	    
	    // replace syntax of () and [] patterns followed by ? (for optional atoms)
	    exp = exp.replaceAll("\\)\\?", ")*");
	    // This also rewrites the ( … )? and [^ ]? groups added above, turning them into *
	    // repetitions.
	    exp = exp.replaceAll("\\]\\?", "]*");
	    
	    return exp;
	    
	}

	/**
	 * Writes terms without quotes, doubling backslashes; the caller closes the writer.
	 */
	private void generateDict(BufferedWriter dict, ArrayList<String> lexcludes) throws IOException {
		
		for(Iterator<String> iStr = lexcludes.iterator();iStr.hasNext();)
		{
			String exclude = iStr.next();
				dict.write(exclude.replace("\\", "\\\\"));
			dict.write("\r\n");
		}
		
		// A blank line ends the file.
		dict.write("\r\n");
		
	}
	
	/**
	 * Builds rules from every "Extractor" group with role SYNONYM_TERMS; a group with a single
	 * term yields no rule.
	 */
	public List<SynoRule> getSynoRulesFromSPSSML(SPSSMLRawBean bean) {
		List<SynoRule> lSynoRules = new ArrayList<SynoRule>();
		
		for(Iterator<?> iTextServices = bean.getTextServices().iterator(); iTextServices.hasNext();)
		{
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean)iTextServices.next();
			
			if (!textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				continue;
			}
			
			for(Iterator<?> iLexGroups = textServiceBean.getLexGroups().iterator(); iLexGroups.hasNext();)
			{
				 SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean)iLexGroups.next();

				 if (!lexGroupBean.getRole().equalsIgnoreCase("SYNONYM_TERMS")) {
					 continue;
				 }
				 
				 // the first term of the group is the target, the following ones are sources
				 boolean first = true;
				 String target = null;
				 String source = null;
				 for(Iterator<?> iTerms = lexGroupBean.getTms().iterator(); iTerms.hasNext();)
				 {
					 SPSSMLTermBean termBean = (SPSSMLTermBean)iTerms.next();
					 if (first) {
						 // The first term becomes the target shared by all later terms of this
						 // group.
						 target = termBean.getF();
						 first = false;
					 } else {
						 // Each later term yields its own rule pointing at that target.
						 source = termBean.getF();
						 SynoRule newSynoRule = new SynoRule(source, target);
						 lSynoRules.add(newSynoRule);
					 }
					 
				 } 
					 
			} 
		}
		return lSynoRules;
	}
	
	/**
	 * True exactly when the bean has at least one exclude for lang, using the same group filter as
	 * getExcludesFromSPSSML.
	 */
	public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean, String lang) {
		
		ArrayList<String> lexcludes = getExcludesFromSPSSML(deltaBean, lang);
		
		return !lexcludes.isEmpty();
		
	}

}
