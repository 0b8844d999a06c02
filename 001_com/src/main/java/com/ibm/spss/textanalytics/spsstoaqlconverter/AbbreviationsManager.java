/*
 * Builds a per-language abbreviation dictionary file from a parsed SPSSML bean. Two collectors
 * walk the text services named "Extractor": one takes the terms of ABBREVIATION lex groups for the
 * requested language, and the other scans TYPE_TERM terms for space-delimited tokens that end in a
 * period. generateDictFromSPSSML merges both lists, drops exact duplicates and passes them to
 * generateDict, which writes one entry per line in UTF-8. isGenerateAqlRequired runs the same two
 * collectors only to learn whether a bean yields any abbreviation at all.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AbbreviationsManager {
  
  boolean  fisrt_time = true;
  
  public static void main( String[] args)
  {
    try {
	InputStream myIs  = new FileInputStream("C:\\Users\\jdoe\\Documents\\spss_dicts\\extract_input.xml");
	BufferedReader bfir = new BufferedReader(
	    new InputStreamReader(myIs, "UTF-8"));
	SPSSMLRawBean bean = new SPSSMLRawBean();   
	SPSSMLXercesReader xercesReader = new com.qualara.rosetta.spssml.SPSSMLXercesReader();
	xercesReader.readSPSSML(bfir, bean);
	AbbreviationsManager myAbbreviationsManager = new AbbreviationsManager();
	// The "aql" output directory is relative, so it resolves against the working directory.
	myAbbreviationsManager.generateDictFromSPSSML(bean,"en","aql");
    } catch (FileNotFoundException e) {
	e.printStackTrace();
    } catch (IOException e) {
	e.printStackTrace();
    } catch (SPSSMLHelperException e) {
	e.printStackTrace();
    }
  }
  
  public void generateDictFromSPSSML( SPSSMLRawBean bean, String lang, String outputDir ) throws IOException
  {
    // Example: outputDir "aql" and lang "en" give the file
    // aql/textAnalytics/externalDicts/core_en/abbreviations_en.dict.
    String dir = outputDir + "/textAnalytics/externalDicts/core_" + lang;
    File file = new File(dir);
    file.mkdirs();

    String path = dir + "/abbreviations_" + lang + ".dict";
    ArrayList<String> labbrev1 = getAbbreviationsFromSPSSML(bean,lang);
    ArrayList<String> labbrev2 = getAbbreviationsInUserTermsFromSPSSML(bean,lang);
    // Duplicates are removed by exact string only. A user-term match such as "Dr. " keeps its
    // trailing space, so it does not merge with "Dr." from an ABBREVIATION group. HashSet order is
    // not fixed, so the line order of the file can vary between runs.
    Set<String> setabbrev = new HashSet<String>(labbrev1);
    setabbrev.addAll(labbrev2);
    ArrayList<String> labbrev = new ArrayList<String>(setabbrev);
    // When both collectors find nothing, a single placeholder entry is written so the dictionary
    // is never empty.
    if (labbrev.isEmpty())
	labbrev.add("ibm.spss.copyright");
    // FileOutputStream truncates any existing dictionary at this path. The caller closes the
    // writer after generateDict returns.
    BufferedWriter dict = new BufferedWriter(new OutputStreamWriter(
	    new FileOutputStream(path), "UTF-8"));
    generateDict(dict, labbrev);
    
    dict.close();
    
  }

  /**
   * Returns the raw form (getF) of every term in each matching ABBREVIATION group, in document
   * order, with duplicates kept for the caller to remove.
   */
  private ArrayList<String> getAbbreviationsFromSPSSML( SPSSMLRawBean bean, String lang ){
    ArrayList<String> result = new ArrayList<String>(); 
    String mainLang = bean.getLang();
    for (Object textServiceObj : bean.getTextServices()) {
      SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
      if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
	for (Object lexGroupObj : textServiceBean.getLexGroups()) {
	  SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;
	  // && binds tighter than ||, so a group matches when its role is ABBREVIATION and either its
	  // own lang equals the requested one, or it has an empty lang and the document's main lang
	  // equals the requested one.
	  if ( lexGroupBean.getRole().equalsIgnoreCase("ABBREVIATION") && (lexGroupBean.getLang().equalsIgnoreCase(lang) || lexGroupBean.getLang().equalsIgnoreCase("") && mainLang.equalsIgnoreCase(lang ))) {
	    for (Object termObj : lexGroupBean.getTms()) {
	      SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;
	      result.add( termBean.getF());
	    }
	  }
	}
      }
    }
    return result;
  }
  
  public ArrayList<String> getAbbreviationsInUserTermsFromSPSSML( SPSSMLRawBean bean, String lang ){
    
    ArrayList<String> result = new ArrayList<String>(); 
    // Matches a run of non-space characters ending in a period that is followed by a space or the
    // end of the term. For "Dr. Smith Jr." find() yields "Dr. " (space included) and then "Jr.".
    Pattern pattern = Pattern.compile("[^ ]+\\.( |$)");
    Map <String,SPSSMLTypeBean> mapTypeIdToType = new HashMap<String,SPSSMLTypeBean>();
    
    for (Object typesObj : bean.getTypess()) {
	SPSSMLTypesBean typesBean = (SPSSMLTypesBean) typesObj;
	for (Object typeObj : typesBean.getTypes()) {
	    SPSSMLTypeBean typeBean = (SPSSMLTypeBean) typeObj;
	    mapTypeIdToType.put(typeBean.getId(), typeBean);
	}

    }
    for (Object textServiceObj : bean.getTextServices()) {
      SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
      if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
	for (Object lexGroupObj : textServiceBean.getLexGroups()) {
	  SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean) lexGroupObj;
	  if ( lexGroupBean.getRole().equalsIgnoreCase("TYPE_TERM")) {
	    for (Object termObj : lexGroupBean.getTms()) {
	      SPSSMLTermBean termBean = (SPSSMLTermBean) termObj;
	      String term = termBean.getF();
	      Matcher m = pattern.matcher(term);
	      // One term can contribute several matches. Each whole match, including any trailing
	      // space, is added as is.
	      while( m.find()){
		result.add(m.group(0));
	      }
	    }
	  }
	}
      }
    }
    return result;
  }
  /**
   * For each entry, writes the text and a CRLF, then passes the same writer and entry to
   * MorphoUtils.addUppercaseVariants. A final empty CRLF line ends the file. Flushing and closing
   * are left to the caller.
   */
  private void generateDict(BufferedWriter dict, ArrayList<String> labbreviations) throws IOException {
    for (String abbreviation : labbreviations) {
      dict.write(abbreviation);
      dict.write("\r\n");
      MorphoUtils.addUppercaseVariants(dict, abbreviation);
    }
    dict.write("\r\n");
  }
  /**
   * True when either collector returns at least one entry for deltaBean. The placeholder added by
   * generateDictFromSPSSML is not counted here.
   */
  public boolean isGenerateAqlRequired(SPSSMLRawBean deltaBean,String lang) {
    ArrayList<String> labbrev1 = getAbbreviationsFromSPSSML(deltaBean,lang);
    ArrayList<String> labbrev2 = getAbbreviationsInUserTermsFromSPSSML(deltaBean,lang);
    return (labbrev1.isEmpty() == false || labbrev2.isEmpty()== false);
  }

  

}
