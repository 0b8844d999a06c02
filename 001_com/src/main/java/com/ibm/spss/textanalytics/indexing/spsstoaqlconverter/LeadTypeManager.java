package com.ibm.spss.textanalytics.indexing.spsstoaqlconverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class exports the lead to type mapping into a CSV file.<br>
 */
public class LeadTypeManager {
    private static final Logger log = LogManager.getLogger(LeadTypeManager.class.getName());

    /**
     * Create a Lead -> Type mapping. This mapping is used to flag pseudoterms with their type.
     * 
     * @param mapLeadToType hash : ("lead" -> "type")
     * @throws IOException
     */
    public void createLeadToTypeTable(HashMap<String, String> mapLeadToType, String lang, String outputDir)
            throws IOException {
        File OutputDirIndexing = new File(outputDir + File.separator + "core_" + lang);
        OutputDirIndexing.mkdirs();

        // Write result
        String dictpath = OutputDirIndexing + File.separator + "leadtype_mapping_table_" + lang + ".csv";
        BufferedWriter table = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dictpath), "UTF-8"));
        table.write("lead,type");
        table.write("\r\n");
        for (Map.Entry<String, String> entry : mapLeadToType.entrySet()) {
            String lead = entry.getKey().replace("\"", "\"\"").replace("\\", "\\\\");
            String type = entry.getValue().replace("\"", "\"\"").replace("\\", "\\\\");
            table.write("\"" + lead + "\",\"" + type + "\"");
            table.write("\r\n");
        }
        table.close();
    }
}
