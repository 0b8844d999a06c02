/*
 * Writes dictionary text files for an extractor from an SPSSML bean. Each file's lines are the
 * values of defs whose name equals the file name, taken from "NTTDATA" def groups of the
 * "Extractor" text service. The combined entry point runs the keyword, emotion and stopword
 * generation first, then the synonym generation. Each step creates the output folder, deletes any
 * earlier file of that name, then writes it anew as Shift_JIS with CRLF line endings.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import com.qualara.rosetta.spssml.SPSSMLDefBean;
import com.qualara.rosetta.spssml.SPSSMLDefGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NttDataDicsGenerator {
	private static final Logger log = LogManager.getLogger(NttDataDicsGenerator.class.getName());

  /**
   * Appended after every written value, so the files get Windows line endings on any platform.
   */
  private String crlf = "\r\n";

  /**
   * Each file name is also the def name looked up in the SPSSML, so renaming one changes which
   * values are written.
   */
  private String m_KeywordFileName = "keyword_source_dic.txt";
	private String m_EmotionKeywordFileName = "emotion_keyword_source_dic.txt";
  private String m_SynonymFileName = "synonym_source_dic.txt";
  private String m_StopWordFileName = "stopword_source_dic.txt";

  /**
   * Both steps use the same folder, and each deletes and rewrites only its own files, so neither
   * removes the other's output.
   */
  public void generateNTTDataFilesFromSPSSML(SPSSMLRawBean bean,String outputFolderPath)
      throws IOException
  {
	  this.generateNTTXtrFilesFromSPSSML(bean,outputFolderPath) ;
	  this.generateNTTDataSynoFilesFromSPSSML(bean,outputFolderPath); ;
  }

  public void generateNTTXtrFilesFromSPSSML(SPSSMLRawBean bean,String outputFolderPath)
      throws IOException {
    log.debug("create output directory: " + outputFolderPath);
    File m_Folder = new File(outputFolderPath);
    // The mkdirs result is ignored because the folder may already exist; if it truly cannot be
    // created, opening the file for writing throws instead.
    m_Folder.mkdirs();

    log.debug("remove output Xtr dictionaries: " + m_KeywordFileName);
    removeFileFromDirectory(m_Folder, m_KeywordFileName);
		removeFileFromDirectory(m_Folder, m_EmotionKeywordFileName);
    removeFileFromDirectory(m_Folder, m_StopWordFileName);

    log.debug("generate Xtr output dictinaries: " + m_KeywordFileName);
    generateInputFile(bean,m_Folder, m_KeywordFileName);
		generateInputFile(bean,m_Folder, m_EmotionKeywordFileName);
    generateInputFile(bean,m_Folder, m_StopWordFileName);
    log.debug("Xtr generation completed");
  }

  public void generateNTTDataSynoFilesFromSPSSML(SPSSMLRawBean bean,String outputFolderPath)
      throws IOException {
    log.debug("create output directory: " + outputFolderPath);
    File m_Folder = new File(outputFolderPath);
    m_Folder.mkdirs();

    log.debug("remove Syno output dictionaries: " + m_SynonymFileName);
    removeFileFromDirectory(m_Folder, m_SynonymFileName);

    log.debug("generate Syno output dictinaries: " + m_SynonymFileName);
    generateInputFile(bean,m_Folder, m_SynonymFileName);

    log.debug("Syno generation completed");
  }


  /**
   * Opening with append set to false truncates any existing file. If no def matches, an empty file
   * is still created.
   */
  private void generateInputFile(SPSSMLRawBean bean,File folder, String name) throws IOException {
    PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(folder, name), false), "Shift_JIS"));
    List<String> inputs = getInputFromSPSSML(bean,name);
    for (String input : inputs) {
      // The escaped tab entity becomes a real tab, so one value can hold tab-separated columns.
      writer.print(input.replace("&#09;","\t") + crlf);
    }
    writer.flush();
    writer.close();
   }

  private void removeFileFromDirectory(File Folder,String fileName) {
    File rmFile = new File(Folder, fileName);
    // A missing file is skipped. A failed delete is ignored, and the later write truncates the
    // file anyway.
    if (rmFile.exists() && !rmFile.delete()) {
      // TODO: add logging...
    }
  }

  public static List<String> getInputFromSPSSML(SPSSMLRawBean bean,String inputName) {
    List<String> result = new ArrayList<String>();

    for (Object textServiceObj : bean.getTextServices()) {
      SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;

      // The service name and group role match case-insensitively, but the def name below must
      // match the file name exactly, case included.
      if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
        for (Object defGroupObj : textServiceBean.getDefGroups()) {
          SPSSMLDefGroupBean defGroupBean = (SPSSMLDefGroupBean) defGroupObj;
          if (defGroupBean.getRole().equalsIgnoreCase("NTTDATA")) {
            for (SPSSMLDefBean defBean : defGroupBean.getDefs()) {

              if (defBean.getName().equals(inputName))
                for (SPSSMLValBean val : defBean.getVals()) {
                  // Values keep document order and duplicates are kept, across every matching
                  // service, group and def.
                  result.add(val.getV());
                }
            }
          }
        }
      }
    }
    return result;
  }
}
