package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.catbuilder.CoocModel;
import com.ibm.spss.textanalytics.catbuilder.lucene.BestCoocReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.BestCoocWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class for computing the most similar terms of a term
 * depending on the best coocs it took part in
 *
 */
public class CoocSimilarityBuilder {

    private CategoryBuilderContext context;

    private CategoryBuilderParams.CategoryParams params;

    private String STORAGE_DIR = null;

    private BestCoocWriterLucene bestCoocWriter;
    private BestCoocReaderLucene bestCoocReader;
    private ExtractionReaderLucene	extractionReader;

    private CoocModel	coocModel = null;

    public static final int N_BEST_COOCS_FOR_SIMILARITY = 12;

    /**
     * Constructor
     *
     * @throws StorageException
     * @throws CategoryBuilderException
     */
    public CoocSimilarityBuilder(CoocModel coocModel) throws StorageException, CategoryBuilderException {

        this.context = coocModel.getContext();
        STORAGE_DIR = context.getStorageDir();
        this.params = context.getCategoryParams();
    	this.coocModel = coocModel;

    	extractionReader = (ExtractionReaderLucene) context.getExtractionReader();

        if (STORAGE_DIR == null)
            throw new CategoryBuilderException("Missing storage directory name");

        bestCoocReader = new BestCoocReaderLucene(STORAGE_DIR);
    }

    /**
     * Build the list of similar terms for the lead terms of the extraction
     *
     *
     * @throws StorageException
     * @throws IOException
     */
    public CoocSimilarityModel build()
    throws StorageException, IOException {

    	bestCoocWriter = new BestCoocWriterLucene(STORAGE_DIR);
    	bestCoocWriter.open();
    	String PADDING = "xxxxx";

    	int nBestCoocs = N_BEST_COOCS_FOR_SIMILARITY;	// the best number of coocs that each lead term has
    	int minBestCoocs = 1;	// the minimum number of best-coocs that a term must have in order
    							//	to be included in the similarity list
    	int minCoocVal = 14;	// the minimum cooc value to be taken into account for building the similarity
    	int minSupport = 4;		// don't use coocs with support lower than this.

    	int maxBestCoocsFound = 0;

    	extractionReader.open();
		Iterator<TermInfo> leadTerms = extractionReader.getLeadTermInfos();

    	int nbLeads = 0;
    	int nbWritten = 0;

    	while (leadTerms.hasNext()) {
    		++nbLeads;
			if (nbLeads % 10000 == 0) System.out.println(nbLeads + " terms examined");

			TermInfo	vLeads = leadTerms.next();
			String leadTermForm = vLeads.getForm();

    		List<CoocLinkInfo> bestCoocLinks = coocModel.getNBestCoocLinks(leadTermForm, nBestCoocs);

    		int coocsAdded = 0;
    		if (bestCoocLinks.size() < minBestCoocs)
    			continue;
    		if (bestCoocLinks.size() > maxBestCoocsFound)
    			maxBestCoocsFound = bestCoocLinks.size();

    		++nbWritten;

	   		List<String> coocs = new ArrayList<String>();

			for (CoocLinkInfo bestLink : bestCoocLinks) {
				int linkValue = bestLink.getiValue();

	        	if (linkValue < minCoocVal)
	        		continue;

	            int support = bestLink.getNbLinks();	// number of occurrences of the cooc

	            // support has to be big enough, as we are interested in real coocs
	            if (support < minSupport)
	                continue;

	            String cooc = bestLink.getTargetTerm();

	            int nbTerms = 1;

	            for (int i = 0; i < nbTerms; i++) {
	            	coocs.add(cooc);
	            	++coocsAdded;
	            }
			}

			// We always want the same number of terms
			for (int j = coocsAdded; j <= nBestCoocs; j++) {
				coocs.add(PADDING);
			}
			bestCoocWriter.indexOneDoc(leadTermForm, coocs);
    	}

    	System.out.println(nbWritten + " terms written (Max best coocs = " + maxBestCoocsFound + ")");
    	bestCoocWriter.close();

        return new CoocSimilarityModel(this.coocModel);
    }

    private int linkValue2nbterms(int coWordScore) {

        if (coWordScore < 100)
            return 1;
        if (coWordScore < 200)
            return 2;
        if (coWordScore < 300)
            return 2;
        if (coWordScore < 400)
            return 4;
        if (coWordScore < 500)
            return 5;
        if (coWordScore < 600)
            return 6;
        if (coWordScore < 700)
            return 7;
        if (coWordScore < 800)
            return 8;
        if (coWordScore < 900)
            return 9;
        return 10;
    }

}
