/*
 * Builds categories as a map/reduce pass over the simulator base class. buildInputRecords makes
 * one record per candidate root: slot terms from the TL link reader in pattern mode, otherwise top
 * source terms of the chosen specialization links. map opens the matching link reader and the
 * optional preferred-top reader. It turns each record into a category record through
 * CategoryBuildTools and then closes the readers. reduce passes records through unchanged; shuffle
 * order comes from the comparator installed by the constructor.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BuildCategories_MR extends AbstractMRSimulator {
	
	static String VALUE_SEP = ",";
	/**
	 * Field separator that BuildCategoriesRecord.toRecordString uses, so it must match the "\t"
	 * split in that class.
	 */
	static String FS = "\t";
	static boolean DEBUG = false;
	
	private String repository;
	
	private CategoryBuildTools categoryBuildTools = null;
	
	private CategoryBuilderAPI.CategoryParams params = null;
	
	private boolean buildFinalCats = false;
	
	private EnumSet<LinkType> linkTypes = null;
	
	/**
	 * Set only by the two-argument constructor; when null, map neither opens nor closes it and
	 * passes null on to buildCategories_MR_Map.
	 */
	private LinkReader hasPrefTopReader = null;

	// Sort by descending numeric record key.
	public static final Comparator<String> BY_DESCENDING_SIZE = new Comparator<String>() {					 
		@Override
		public int compare(String object1,
                String object2) {
			// Each comparison re-parses both lines, and both keys must be integer strings. For
			// example, keys 12 and 30 give 30-12=18 > 0, so the 30 record comes first.
			BuildCategoriesRecord r1 = new BuildCategoriesRecord(object1);
			BuildCategoriesRecord r2 = new BuildCategoriesRecord(object2);
			int size1 = Integer.parseInt(r1.getKey());					
			int size2 = Integer.parseInt(r2.getKey());					
			return size2-size1;
		}
    };
    

	public static final boolean TL_TL_LINKS_INCLUDE_CONCEPT_TL_LINKS = true;
    

	public BuildCategories_MR( CategoryBuildContext context ) throws StorageException {
		this.categoryBuildTools = new CategoryBuildTools( context );
		this.repository = context.getRepository();
		params = categoryBuildTools.getContext().getParams();
		// Installed here so that every shuffle of map output is ordered by descending key.
		setSortComparator( BY_DESCENDING_SIZE );
		setLinkTypes( params );
	}
	

	public BuildCategories_MR( CategoryBuildContext context, LinkReader hasPrefTopReader ) throws StorageException {
		this( context );
		// Only checked when assertions are enabled; the preferred-top reader is meant for runs
		// that do not allow shared descriptors.
		assert( !params.isAllowSharedDescriptors() );
		this.hasPrefTopReader = hasPrefTopReader;
	}
	
	public boolean isBuildFinalCats() {
		return buildFinalCats;
	}

	public void setBuildFinalCats(boolean buildFinalCats) {
		this.buildFinalCats = buildFinalCats;
	}
	
	private void setLinkTypes(CategoryBuilderAPI.CategoryParams params) {
		// Inclusion alone gives {HAS_SPE}, and inclusion plus semantics gives {HAS_SPE,
		// HAS_SPE_SEM}. Without inclusion the set is {HAS_SPE_SEM}, whatever the semantics flag
		// says.
		if (params.inclusionAlgorithm()) {
			linkTypes = EnumSet.of(LinkType.HAS_SPE);
			if (params.semanticsAlgorithm()) {
				linkTypes.add(LinkType.HAS_SPE_SEM);
			}
		}
		else {
			linkTypes = EnumSet.of(LinkType.HAS_SPE_SEM);
		}
	}

	@Override
	public List<String> buildInputRecords() {
		// Input records carry only term and type; key, count and tree stay empty for map to fill.
		if (params.usePatterns()) {
			return buildInputRecordsTLs();
		}
		else {
			return buildInputRecordsTerms();
		}
	}
	
	private List<String> buildInputRecordsTLs_newStyle() {
		
		List<String> records = new ArrayList<>();
		
		categoryBuildTools.getContext().openTLLinkReader();	
		// In this branch every most-generic term becomes a record typed "SLOT_TERM", with no type
		// or user-descriptor filtering.
		Iterator<String> mostGenericIter = categoryBuildTools.getContext().getTLLinkReader().getMostGenericTerms();
		while (mostGenericIter.hasNext()) {
			String slotTerm = mostGenericIter.next();
			BuildCategoriesRecord r = new BuildCategoriesRecord();
			r.setTerm( slotTerm );
			r.setType( "SLOT_TERM" );
			records.add( r.toRecordString() );
		}

		categoryBuildTools.getContext().closeTLLinkReader();
		return records;
	}
	
	private List<String> buildInputRecordsTLs_oldStyle() {
		
		List<String> records = new ArrayList<>();
		
		CategoryBuildContext context = categoryBuildTools.getContext();
		
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		config.setSortKind(TopMostFreqConfig.SortKind.NONE); // We just want them all.

		int maxPerPage = (int) 1e7; // Enough to get them all in one page.
		int pageNum = 1; // Only get 1st page.
		boolean filterTypesByConfig = true; // Types are filtered through the config's type patterns.
		
		for ( String typePattern : params.getAllowedTypeNames() ) {
			assert( typePattern.matches("[^<]+_\\+_[^<]+") );
			config.addTypePattern( typePattern );
		}
		
		context.openTLLinkReader();
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		try {
			tlaReader.setStoragePath( repository );
			tlaReader.open();
			PagedResult<TLAInfo> tlas = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
			Iterator<TLAInfo> it = tlas.getList().iterator();
			while (it.hasNext()) {
				TLAInfo info = it.next();
				String fancyTermPattern = info.getFancyTermPattern();
				String typePattern = info.getTypePattern();
				if (filterTypesByConfig || params.isAllowedTypeName( typePattern )) { // Normally they should already be excluded.
					if ( params.isAllowSharedDescriptors() || !context.getUserDescriptorManager().isUserDescriptor( fancyTermPattern ) ) { // User descriptors cannot be slot-terms if params.isAllowSharedDescriptors() is false.
						boolean isTopTerm = context.getTLLinkReader().isTop(fancyTermPattern, linkTypes);
						if (isTopTerm) {
							BuildCategoriesRecord r = new BuildCategoriesRecord();
							r.setTerm( fancyTermPattern );
							r.setType( typePattern );
							records.add( r.toRecordString() );
						}
					}
				}
			}
			
			tlaReader.close();
			context.close();
		} 
		catch (StorageException e) {
			e.printStackTrace();
		}
		
		return records;
	}


	private List<String> buildInputRecordsTLs() {
		return buildInputRecordsTLs_newStyle();
	}
	
	private List<String> buildInputRecordsTermsFromHAS_SIMILAR() {
		
		List<String> records = new ArrayList<>();
		
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		try {
			extractionReader.setStoragePath(repository);
			extractionReader.open();
			
			List<String> topTermsForSimilarity = categoryBuildTools.getContext().getTopConceptsForSimilars( params.getMinSimilarity() );
			for (String term : topTermsForSimilarity) {
				String type = extractionReader.getLeadTermType( term );
				if (params.isAllowedTypeName(type)) {
					if (params.isAllowSharedDescriptors() || !categoryBuildTools.getContext().getUserDescriptorManager().isUserDescriptor( term )) {
						BuildCategoriesRecord r = new BuildCategoriesRecord();
						r.setTerm( term );
						r.setType( type );
						records.add( r.toRecordString() );
					}
				}
			}
		} 
		catch (StorageException e) {
			e.printStackTrace();
		}	

		return records;
	}
	
	private long getLeadTermNbOcc(String leadTerm) throws StorageException {
		
		return categoryBuildTools.getContext().getExtractionReader().getLeadTermNbOcc( leadTerm );
	}


	private List<String> buildInputRecordsTerms() {
		return buildInputRecordsTermsFromHAS_SPEC();
	}

	/**
	 * Emits at most one record per source term, typed by the source type of the link that admitted
	 * it, iterating the link types in EnumSet order.
	 */
	private List<String> buildInputRecordsTermsFromHAS_SPEC() {

		List<String> records = new ArrayList<>();

		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		try {
			extractionReader.setStoragePath(repository);
			extractionReader.open();

			categoryBuildTools.getContext().openTermLinkReader();

			LinkReader linkReader = categoryBuildTools.getContext().getTermLinkReader();
			
			// A term enters this set once it is emitted or found not to be top, and later links
			// from it are then skipped. A top term rejected by a type or descriptor check is not
			// added, so its next link is tested again against that link's target.
			Set<String> sourceTermsSeen = new HashSet<>();
			for (LinkType linkType : linkTypes) {
				Set<String> allowedTypeNames = null;
				Iterator<LinkInfo> linkIter = linkReader.getLinks(linkType, allowedTypeNames, -1);
				while (linkIter.hasNext()) {
					LinkInfo linkInfo = linkIter.next();
					String term = linkInfo.getSourceTerm(); 
					String trgTerm = linkInfo.getTargetTerm();
					if (!sourceTermsSeen.contains(term)) {
						String srcType = linkInfo.getSourceType();
						String trgType = linkInfo.getTargetType();
						// Top-ness is judged against all configured link types together, not only
						// the link type being scanned.
						boolean isTopTerm = linkReader.isTop(term, linkTypes);
						if (isTopTerm) {
							// A disallowed type still passes when the term has zero lead-term
							// occurrences in the extraction store. So a source of disallowed type
							// with count 0 is kept, while the same type with count 5 is rejected.
							// The target is checked in the same way.
							boolean srcTermOk = params.isAllowedTypeName(srcType) || extractionReader.getLeadTermNbOcc(term) == 0;
							if (srcTermOk) {
								boolean trgTermOk = params.isAllowedTypeName(trgType) || extractionReader.getLeadTermNbOcc(trgTerm) == 0;
								if (trgTermOk) {
									// User descriptors may become roots only when shared
									// descriptors are allowed.
									if (params.isAllowSharedDescriptors() || !categoryBuildTools.getContext().getUserDescriptorManager().isUserDescriptor(term)) {
										sourceTermsSeen.add( term );
										BuildCategoriesRecord r = new BuildCategoriesRecord();
										r.setTerm( term );
										r.setType( srcType );
										records.add( r.toRecordString() );
									}
								}
							}
						}
						else {
							sourceTermsSeen.add( term );
						}
					}
				}
			}

			categoryBuildTools.getContext().closeTermLinkReader();

			extractionReader.close();
		} 
		catch (StorageException e) {
			e.printStackTrace();
		}	

		return records;
	}

	@Override
	public List<String> map(List<String> inputRecords) {
		List<String> outputRecords = new ArrayList<>();
		
		// Opens the reader that matches how buildInputRecords chose the roots, TL links in pattern
		// mode and term links otherwise, because buildCategories_MR_Map reads through this
		// context.
		if (params.usePatterns()) {
			categoryBuildTools.getContext().openTLLinkReader();
		}
		else {
			categoryBuildTools.getContext().openTermLinkReader();
		}

		if (hasPrefTopReader != null) {
			try {
				// A failure to open is printed and the batch continues with the reader as it is.
				hasPrefTopReader.open();
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		
		int cnt = 0;
		int maxNbDesc = 0;
		// A StorageException or CategoryBuilderException stops the loop; it is printed, and the
		// records built before it are returned.
		try {
			for (String record : inputRecords) {
				BuildCategoriesRecord r = new BuildCategoriesRecord(record);
				BuildCategoriesRecord outputRecord = categoryBuildTools.buildCategories_MR_Map( r, buildFinalCats, hasPrefTopReader );
				// A null result drops that record, so the output can be shorter than the input.
				if (outputRecord != null) {
					outputRecords.add(outputRecord.toRecordString());
				}
			}
	
			if (params.usePatterns()) {
				categoryBuildTools.getContext().closeTLLinkReader();
			}
			else {
				categoryBuildTools.getContext().closeTermLinkReader();
			}
			
			if (hasPrefTopReader != null) {
				hasPrefTopReader.close();
			}
		} 
		catch (StorageException e) {
			e.printStackTrace();
		} catch (CategoryBuilderException e) {
			e.printStackTrace();
		}

		return outputRecords;
	}


	@Override
	public boolean reduce(List<String> records, List<String> outputRecords) {
		boolean reduced = false;

		outputRecords.addAll(records);
		return reduced;
	}

	public static void main(String[] args) throws StorageException, CategoryBuilderException {
		
		String storageDir = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/enron";
		CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams();
		params.setInclusionAlgorithm(true);
		params.setSemanticsAlgorithm(false);
		CategoryBuildContext context = new CategoryBuildContext(storageDir);
		context.setParams(params);
		BuildCategories_MR ca = new BuildCategories_MR(context);
		List<String> inputRecords = ca.buildInputRecords();
		List<String> outputFromMap = ca.map(inputRecords);

		System.out.println("BUILT "+outputFromMap.size()+" mapped records");
		List<String> reducedRecords = ca.shuffleAndReduce(outputFromMap);
		for (String reducedRecord : reducedRecords) {
			System.out.println(reducedRecord);
		}
	}
}
