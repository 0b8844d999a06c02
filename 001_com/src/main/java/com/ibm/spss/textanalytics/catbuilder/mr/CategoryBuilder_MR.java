/*
 * Runs category building as in-memory map and shuffle-and-reduce passes over tab-separated string
 * records, then writes the resulting categories through a SerializedCategoryWriter.
 * buildCategories first sets parameters on the shared context and builds links. When shared
 * descriptors are allowed, one BuildCategories_MR pass yields the final categories. Otherwise
 * descriptors are assigned to top terms, those assignments are written as term2top links in the
 * repository, and a second pass reads them back to build the final categories.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.grouping.GrouperException;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds categories through map/shuffle-and-reduce steps
 * and writes them as serialized categories to the repository.
 */
public class CategoryBuilder_MR extends CategoryBuildContextUser
{
    private static final Logger logger = LogManager.getLogger(CategoryBuilder_MR.class.getName());
    static Language language = Language.en;
    /**
     * Separates the fields of each top-term assignment record read in the term2top loop.
     */
    static final String RECORD_FIELD_SEPARATOR = "\t";

    public CategoryBuilder_MR() throws StorageException {
        context = new CategoryBuildContext();
    }

    public CategoryBuilder_MR(String repository) throws StorageException {
            context = new CategoryBuildContext(repository);
    }

    public int buildCategories(CategoryBuilderAPI.CategoryParams categoryParams, CategoryInfo parentCategory)
            throws StorageException, CategoryBuilderException {


        // Parameters are set and links built before the frequency check below, so an unsupported
        // request still builds links before it fails.
        context.setParams(categoryParams);
        context.buildLinks();

        int nbCategoriesSerialized = 0;

        // Frequency-based and concept-model creation are rejected; only the grouping passes below
        // are handled.
        if (categoryParams.createCategoriesByFrequency() || categoryParams.createCategoriesForConceptModel())
            throw new CategoryBuilderException("Frequency methods not handled - see CategoryBuilder_byFrequence");

        BuildCategories_MR ca = new BuildCategories_MR(context);
        // With shared descriptors allowed, the first pass output is already final; otherwise it
        // only gives initial categories for top-term assignment.
        ca.setBuildFinalCats(categoryParams.isAllowSharedDescriptors());

        List<String> finalSerializedCategoryRecords = null;

            // Each pass returns a list of records, and the map output feeds shuffleAndReduce.
            List<String> inputRecords = ca.buildInputRecords();

            List<String> outputFromMap = ca.map(inputRecords);

            List<String> intialCatRecords = ca.shuffleAndReduce(outputFromMap);

            if (ca.isBuildFinalCats()) {
                finalSerializedCategoryRecords = intialCatRecords;
            } else {


                //assign each descriptor to a top term
                AssignMPDescriptorToTopTerm_MR assign = new AssignMPDescriptorToTopTerm_MR(getRepository(),categoryParams);
                List<String> assignMapOutputRecords = assign.map(intialCatRecords);

                List<String> assignOutputRecords = assign.shuffleAndReduce(assignMapOutputRecords);

                //loop over term2top records to write links
                LinkWriter term2topWriter = new LinkWriterLucene(this.getRepository(), "term2top");
                term2topWriter.open();
                for (String assignOutputRecord : assignOutputRecords) {
                    // Each record needs at least four tab-separated fields: descriptor, top term,
                    // top term type and count. For example, "a\tb\tt\t3" gives descriptor a, top
                    // term b, type t and count 3. Fewer fields throw
                    // ArrayIndexOutOfBoundsException, and a non-numeric count throws
                    // NumberFormatException.
                    String[] fields = assignOutputRecord.split(RECORD_FIELD_SEPARATOR);
                    String mpDescriptor = fields[0];
                    String topTerm = fields[1];
                    String topTermType = fields[2];
                    int nbDescrR = Integer.parseInt(fields[3]);

                    // The top term type is passed both as the descriptor's type and as the
                    // target's type, and the count is stored with the HAS_PREF_TOP link.
                    term2topWriter.write(mpDescriptor, topTermType, LinkType.HAS_PREF_TOP, nbDescrR, -1, topTerm, topTermType);
                }
                term2topWriter.close();

                //temporary access to term2top
                LinkReader term2topReader = new LinkReaderLucene(getRepository(), "term2top");
                term2topReader.open();

                //second pass builds the final categories using the term2top links
                BuildCategories_MR buildCatsNoShare = new BuildCategories_MR(context, term2topReader);
                buildCatsNoShare.setBuildFinalCats(true);

                List<String> inputRecordsNoShare = buildCatsNoShare.buildInputRecords();
                List<String> outputFromMapNoShare = buildCatsNoShare.map(inputRecordsNoShare);
                List<String> noShareOutputRecords = buildCatsNoShare.shuffleAndReduce(outputFromMapNoShare);

                finalSerializedCategoryRecords = noShareOutputRecords;

                // Closed only after the second pass, because that pass reads from it.
                term2topReader.close();
            }

        //serialize categories
        SerializedCategoryWriter serializedCategoryWriter = new SerializedCategoryWriter(context.getRepository());
        serializedCategoryWriter.open();
        nbCategoriesSerialized = writeSerializedCategories(finalSerializedCategoryRecords, serializedCategoryWriter);
        serializedCategoryWriter.close();

        // Context resources are released only after every category has been written.
        context.close();

        return nbCategoriesSerialized;
    }

    private int writeSerializedCategories(List<String> serializedCatRecords, SerializedCategoryWriter serializedCategoryWriter) throws StorageException {
        int nbCategoriesSerialized = 0;
        int nbExistingTopLevelCats = context.getParams().getNbTopLevelCats();
        int maxTopLevelCats = context.getParams().getMaxTopLevelCats();
        // The cap doubles when top-level categories already exist. For example, with a maximum of
        // 20 and 5 existing, up to 40 records are written; with 0 existing, up to 20.
        int maxCategoriesToSerialize = nbExistingTopLevelCats <= 0 ? maxTopLevelCats : maxTopLevelCats * 2;
        for (String serializedCatRecord : serializedCatRecords) {
            // Records past the cap are dropped in list order, so earlier records are kept.
            if (nbCategoriesSerialized >= maxCategoriesToSerialize)
                break;
            // Each record string is parsed into the term, type, descriptor count and category tree
            // of one serialized category.
            BuildCategoriesRecord r = new BuildCategoriesRecord(serializedCatRecord);
            SerializedCategory serializedCat = new SerializedCategory(r.getTerm(), r.getType(), r.getNbDescR(), r.getCategoryTree());
            serializedCategoryWriter.write(serializedCat);
            nbCategoriesSerialized++;
        }
        return nbCategoriesSerialized;
    }

    /**
     * Only constructs a builder for a local storage directory; no build is run.
     */
    public static void main(String[] args) throws StorageException, IOException, GrouperException {
        String storageDir = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/food4students";
       new CategoryBuilder_MR(storageDir);
    }
}
