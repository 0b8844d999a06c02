package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams;
import com.ibm.spss.textanalytics.catbuilder.CoocModel;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.BestCoocReaderLucene;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for computing the most similar terms of a term
 * depending on the best coocs it took part in
 *
 */
public class CoocSimilarityModel {

    private CategoryBuilderContext context;
    private ExtractionReaderLucene extractionReader;

    private String STORAGE_DIR = null;

    private BestCoocReaderLucene bestCoocReader;

    private CategoryBuilderParams params;

    private CoocModel	coocModel = null;

    /**
     * Constructor
     */
    CoocSimilarityModel(CoocModel coocModel) {

        this.coocModel = coocModel;
        this.context = coocModel.getContext();
        STORAGE_DIR = context.getStorageDir();
        this.params = context.getParams();

        extractionReader = (ExtractionReaderLucene) context.getExtractionReader();
    }

    public List<LinkInfo> getSimilarTerms()
    throws StorageException, IOException {

    	boolean requireSameType = true;		// Default: true
    	float minScore = 0.01F;

    	// The number of best results required from similarity search for each term.
    	//	The best term could be the original term itself, so more than one is asked for
    	int nBestResults = 4;

        List<LinkInfo> similarTerms = new ArrayList<LinkInfo>();
        Set<String> seen = new HashSet<String>();

        bestCoocReader = new BestCoocReaderLucene(STORAGE_DIR);

        for (String testTerm : getTerms()) {
            if (seen.contains(testTerm))
                continue;

	            for (BestCoocReaderLucene.ScoreTerm similarTerm : findSimilarTerms(testTerm, minScore, nBestResults, requireSameType)) {
	            	int iValue = (int)(similarTerm.getScore() * 1000); // class LinkInfo doesn't like fractional numbers.
	                LinkInfo linkInfo = new LinkInfo(testTerm, null, LinkType.HAS_SIMILAR, iValue, 1, similarTerm.getTerm(), null);
	                similarTerms.add(linkInfo);

	                seen.add(similarTerm.getTerm());
	            }
        }

        Collections.sort(similarTerms, LinkInfo.BY_DESCENDING_VALUE);
        return similarTerms;
    }

    class SimilarTermGroup {
    	String term;
    	List<LinkInfo> similarTerms = new ArrayList<LinkInfo>();
    	int value;

    	public SimilarTermGroup(String term) {
    		this.term = term;
    	}

    	public void add(LinkInfo link) {
    		if (link.getiValue() > this.value) {
    			this.value = link.getiValue();
    		}
   	        similarTerms.add(link);
    	}

    	@Override
    	public String toString() {

    		StringBuilder sb = new StringBuilder();
    		sb.append(term);
    		sb.append("\t");
    		sb.append('[');

    		int i=0;
    		for (LinkInfo g : similarTerms) {
    			if (i++ != 0) sb.append(",");
    			sb.append(g.getTargetTerm());
    			sb.append('[');
    			sb.append(g.getiValue()+"]");
    		}
    		sb.append(']');
    		return sb.toString();
    	}
    }
    List<SimilarTermGroup> getGroupedSimilarTerms() throws StorageException, IOException {

        Map<String,SimilarTermGroup> term2info = new HashMap<String,SimilarTermGroup>();

        // Get the similarinfo for each term
		for (LinkInfo link : getSimilarTerms()) {
			String sourceTerm = link.getSourceTerm();
			String targetTerm = link.getTargetTerm();
			SimilarTermGroup sourceSimTerms = term2info.get(sourceTerm);
			SimilarTermGroup targetSimTerms = term2info.get(targetTerm);

			if (targetSimTerms != null && (sourceSimTerms == null || sourceSimTerms.value < targetSimTerms.value)) {
				// inverse link
				LinkInfo reverse = new LinkInfo(targetTerm, link.getLinkType(), link.getiValue(), link.getNbLinks(), sourceTerm);
				targetSimTerms.add(reverse);
			}
			else {
				if (sourceSimTerms == null) {
					sourceSimTerms = new SimilarTermGroup(sourceTerm);
					term2info.put(sourceTerm, sourceSimTerms);
				}
				sourceSimTerms.add(link);
			}
		}

        List<SimilarTermGroup> groups = new ArrayList<SimilarTermGroup>(term2info.values());

        // Sort by descending order of the termInfo.value
		Collections.sort(groups, new Comparator<SimilarTermGroup>() {
			@Override
			public int compare(SimilarTermGroup o1, SimilarTermGroup o2) {
				return o2.value - o1.value;
			}} );
		return groups;
    }

    /**
     * Cluster the similars terms pairs
     * @return
     * @throws StorageException
     * @throws IOException
     */
    Clusters clusterSimilarTerms() throws StorageException, IOException {

    	ClusterBuilderAPI.ClusterParams params = new ClusterBuilderAPI.ClusterParams();
    	params.setMaxExternalLinks(4);
    	params.setMaxExternalLinks(4);
    	params.setMaxClusterElements(10);
    	params.setMinClusterElements(2); // We may keep 1 here, so that we can then merge with others ...

        ClusterBuilder clusterer = new ClusterBuilder();

        Clusters clusters =
        		clusterer.createClusters(getSimilarTerms(), params);
        return clusters;
    }

    /**
     * Find similar terms of a term
     *
     * @param leadTermForm
     *            the lead term of the extracted term
     * @param minScore
     * @param nBestResults
     * @param requireSameType
     *
     * @throws StorageException
     * @throws IOException
     *
     */
    private List<BestCoocReaderLucene.ScoreTerm> findSimilarTerms(String leadTermForm,
            float minScore, int nBestResults, boolean requireSameType) throws StorageException, IOException {

    	int nBestCoocs = CoocSimilarityBuilder.N_BEST_COOCS_FOR_SIMILARITY;

    	List<String> bestCoocTerms = coocModel.getNBestCoocTerms(leadTermForm, nBestCoocs);

    	if (!requireSameType)
    		return bestCoocReader.search(bestCoocTerms, nBestResults);

    	// return the most similar term that has the same type as the testTerm
        List<BestCoocReaderLucene.ScoreTerm> result = new ArrayList<BestCoocReaderLucene.ScoreTerm>();

        String type1 = extractionReader.getLeadTermType(leadTermForm);	// get the PoS of testTerm

    	for (BestCoocReaderLucene.ScoreTerm scoreTerm : bestCoocReader.search(bestCoocTerms, nBestResults)) {

    		String term = scoreTerm.getTerm();
    		if (term.equals(leadTermForm)) continue; // exclude yourself

    		float score = scoreTerm.getScore();
    		if (score < minScore)	// not similar enough
    			continue;
            String type2 = extractionReader.getLeadTermType(term);

            // The PoS should be available for both the testTerm and the cooc term
            if (type1==null || type2==null) {
            	continue;	// don't add
            }
            // If the type is wrong, don't add to the result list
        	if (!type1.equals(type2))
        		continue;

    	    result.add(scoreTerm);
    	}

        return result;
    }

    /**
     * Returns the list of terms whose best coocs are indexed in bestCoocsIndex
     * This is a way to retrieve the terms that we can search on (in the best coocs index)
     *
     * @throws StorageException
     * @throws IOException
     */
    public List<String> getTerms() throws StorageException, IOException {
    	bestCoocReader.open();
    	return bestCoocReader.getTerms();
    }

}
